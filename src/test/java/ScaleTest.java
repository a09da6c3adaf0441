/*
 * Each test sets the static screen size to twice the art size, turns smoothing off and builds a
 * fresh 4x3 one-glyph font. It then checks the 8x6 result of drawing, of decoding with blending
 * and of the image cache.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * fontMode 1 and 2 on a screen twice the art's size scale a 4x3 glyph to 8x6.
 */
public final class ScaleTest
{
	private static final int B = 0xFF000000;
	private static final int W = 0xFFF8FCF8;

	private TextRenderer font;

	@BeforeClass
	public static void setUpClass()
	{
		Host.start( null );
	}

	@Before
	public final void setUp()
	{
		GameCanvas.screenWidth = 2 * GameCanvas.ART_WIDTH;
		GameCanvas.screenHeight = 2 * GameCanvas.ART_HEIGHT;
		// smoothScaling is static and one test turns it on, so it is reset before every test.
		TextRenderer.smoothScaling = false;
		// Raw indices in palette 565: the columns alternate black and white.
		font = Data.font( 4, 3, 25861, new int[] { 0, 0xFFFF }, 22018, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1, 0, 1 );
	}

	private static int[] doubled()
	{
		int[] pixels = new int[ 48 ];
		for ( int i = 0; i < 48; i++ )
		{
			// i % 8 is the column in the 8-wide image, and halving it gives the source column: i =
			// 10 is column 2, source column 1, so white.
			pixels[ i ] = ( i % 8 ) / 2 % 2 == 0 ? B : W;
		}
		return pixels;
	}

	@Test
	public final void decodedScaledDrawsEightBySix()
	{
		font.fontMode = 1;
		Image screen = Image.createImage( 8, 6 );
		font.drawGlyph( screen.getGraphics(), 0, 0, 0, 0 );
		assertEquals( 8, font.getGlyphWidth( 0 ) );
		assertEquals( 6, font.getGlyphHeight( 0 ) );
		assertArrayEquals( doubled(), Data.pixels( screen ) );
	}

	@Test
	public final void smoothScalingBlendsNeighbours()
	{
		font.fontMode = 1;
		TextRenderer.smoothScaling = true;
		int[] pixels = font.decodeGlyph( 0, 0 );
		assertEquals( B, pixels[ 0 ] );
		// This pixel lies between a black and a white column and gets half of each channel: 0xF8 /
		// 2 = 0x7C and 0xFC / 2 = 0x7E.
		assertEquals( 0xFF7C7E7C, pixels[ 1 ] );
		assertEquals( W, pixels[ 2 ] );
		assertEquals( W, pixels[ 7 ] );
	}

	@Test
	public final void cachedScaledFillsAMutableImage()
	{
		font.fontMode = 2;
		font.cacheImages( 0, 0, -1, -1 );
		Image image = font.imageCache[ 0 ][ 0 ];
		assertTrue( image.isMutable() );
		assertEquals( 8, image.getWidth() );
		assertEquals( 6, image.getHeight() );
		assertArrayEquals( doubled(), Data.pixels( image ) );
	}
}
