import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Sheet sprites, paletted sprites, the image cache, frames and parts.
 */
public final class SpriteTest
{
	private static final int W = 0xFFFFFFFF;
	private static final int R = 0xFFFF0000;
	private static final int B = 0xFF0000FF;
	private static final int G = 0xFF00FF00;
	private static final int K = 0xFF000000;

	@BeforeClass
	public static void setUpClass()
	{
		Host.start( null );
	}

	/**
	 * Glyph 0 is empty and glyph 1 is the 2x2 rectangle at (1, 1) of a 3x3 sheet. Part 0 draws
	 * glyph 1 at (1, 0) and, mirrored, at (0, 2); part 1 nests part 0 at (3, 1); frame 0 draws
	 * part 1 at (2, 1), mirrored.
	 */
	private static TextRenderer sheetFont()
	{
		Data data = new Data().u16( 0, 0x0103, 0x0001, 2 ).u8( 0, 0, 0, 0, 1, 1, 2, 2 );
		data.u16( 3 ).u8( 1, 1, 0, 0, 1, 0, 2, 1, 0, 3, 1, 16 );
		data.u16( 2 ).u8( 2, 0 ).u16( 0 ).u8( 1, 0 ).u16( 2 ).u8( 0, 0, 0, 0, 0, 0, 0, 0 );
		data.u16( 1 ).u8( 1, 5, 2, 1, 1 ).u16( 1 ).u8( 1, 0 ).u16( 0 );
		TextRenderer font = new TextRenderer();
		font.loadFontData( data.bytes() );
		Image sheet = Image.createImage( 3, 3 );
		Graphics g = sheet.getGraphics();
		int[] colours = { R, B, G, K };
		for ( int i = 0; i < 4; i++ )
		{
			g.setColor( colours[ i ] );
			// The 2x2 rectangle at (1, 1) gets R, B on its top row and G, K below.
			g.fillRect( 1 + i % 2, 1 + i / 2, 1, 1 );
		}
		font.setImage( sheet );
		return font;
	}

	/**
	 * A white square image's pixels with the given x, y, colour triples set.
	 */
	private static int[] white( int size, int... pixels )
	{
		int[] expected = new int[ size * size ];
		Arrays.fill( expected, W );
		for ( int i = 0; i < pixels.length; i += 3 )
		{
			// Triples are x, y, colour, each stored at y * size + x.
			expected[ pixels[ i + 1 ] * size + pixels[ i ] ] = pixels[ i + 2 ];
		}
		return expected;
	}

	@Test
	public final void sheetGlyphsCopyTheirRectangle()
	{
		TextRenderer font = sheetFont();
		// 65795 is 0x10103: the words 0x0103 and 0x0001 read as one little-endian int.
		assertEquals( 65795, font.flags );
		Image screen = Image.createImage( 6, 6 );
		Graphics g = screen.getGraphics();
		font.drawGlyph( g, 0, 0, 0, 0 );
		font.drawGlyph( g, 1, 0, 0, 0 );
		// Last argument 1 mirrors, so the copy at (3, 0) reads B, R over K, G.
		font.drawGlyph( g, 1, 3, 0, 1 );
		// The empty glyph draws nothing; in the clip, one glyph lies outside and one half inside.
		g.setClip( 0, 3, 3, 3 );
		font.drawGlyph( g, 1, 3, 3, 0 );
		// Only column 2 of this glyph lies in the clip, giving R at (2, 4) and G at (2, 5). The
		// glyph at (3, 3) falls wholly outside.
		font.drawGlyph( g, 1, 2, 4, 0 );
		assertArrayEquals( white( 6, 0, 0, R, 1, 0, B, 0, 1, G, 1, 1, K, 3, 0, B, 4, 0, R, 3, 1, K, 4, 1, G, 2, 4, R, 2, 5, G ), Data.pixels( screen ) );
	}

	private static void decodes( int compression, int[] stream, int... indices )
	{
		int[] palette = new int[ 16 ];
		for ( int i = 0; i < 16; i++ )
		{
			// Entry i is opaque black plus i, so each decoded pixel shows its index in its low
			// bits.
			palette[ i ] = K | i;
		}
		int[] pixels = Data.font( indices.length, 1, -30584, palette, compression, stream ).decodeGlyph( 0, 0 );
		for ( int i = 0; i < indices.length; i++ )
		{
			assertEquals( "compression " + compression + " pixel " + i, K | indices[ i ], pixels[ i ] );
		}
	}

	@Test
	public final void palettedGlyphsDecodeEachCompression()
	{
		decodes( 25840, new int[] { 0x2A }, 10, 10, 10 );
		decodes( 10225, new int[] { 0x85, 0x03, 0x02 }, 3, 3, 3, 3, 3, 2 );
		decodes( 22258, new int[] { 0x04, 0x07, 0x82, 0x01, 0x02 }, 7, 7, 7, 7, 1, 2 );
		// Four bits per pixel, high nibble first: 0x12, 0x34 give 1, 2, 3, 4.
		decodes( 5632, new int[] { 0x12, 0x34 }, 1, 2, 3, 4 );
		// Two bits per pixel from the top: 0x1B is 00 01 10 11.
		decodes( 1024, new int[] { 0x1B }, 0, 1, 2, 3 );
		// One bit per pixel, most significant first: 0xA5 is 10100101.
		decodes( 512, new int[] { 0xA5 }, 1, 0, 1, 0, 0, 1, 0, 1 );
		// One byte per pixel, taken as the index.
		decodes( 22018, new int[] { 5, 9 }, 5, 9 );
		// After the buffer grew for 5200 pixels, 5202 one-bit pixels are written 8 at a time.
		Data.font( 52, 100, -30584, new int[] { K }, 512, new int[ 650 ] ).decodeGlyph( 0, 0 );
		// 51 x 102 = 5202 pixels come from 651 bytes, which is 5208 bits, so the last byte runs 6
		// bits past the glyph. Pixel 5201 is the last one.
		assertEquals( K, Data.font( 51, 102, -30584, new int[] { K }, 512, new int[ 651 ] ).decodeGlyph( 0, 0 )[ 5201 ] );
	}

	@Test
	public final void palettesDecodeEachFormat()
	{
		// Format, stored entry, colour, and whether the palette has alpha.
		int[][] cases = {
			{ -30584, 0x80112233, 0x80112233, 1 },
			{ 17476, 0xF8C4, 0xFF88CC44, 0 },
			{ 21781, 0x7FFF, 0x00F8F8F8, 1 },
			{ 25861, 0xF81F, 0x00F800F8, 1 },
			{ 25861, 0xFFFF, 0xFFF8FCF8, 0 },
		};
		// In 4444, 0xF8C4 widens each nibble to a byte, giving 0xFF88CC44. 1555 0x7FFF, with its
		// top bit clear, and 565 0xF81F both come out with alpha 0, and that sets hasAlpha.
		for ( int[] c : cases )
		{
			TextRenderer font = Data.font( 1, 1, c[ 0 ], new int[] { c[ 1 ] }, 22018, 0 );
			assertEquals( c[ 2 ], font.palettes[ 0 ][ 0 ] );
			assertEquals( c[ 3 ] == 1, font.hasAlpha );
		}
	}

	@Test
	public final void releasedFontDrawsOnlyCachedGlyphs()
	{
		// Two 1x1 glyphs and two palettes of one 565 entry, red and blue, in raw pixels.
		TextRenderer font = new TextRenderer();
		font.loadPaletteData( new Data().u8( 9 ).u16( 0, 0, 0x100, 2 ).u8( 1, 1, 1, 1 ).u16( 0, 0, 0, 0 )
			.u16( 25861 ).u8( 2, 1 ).u16( 0xF800, 0x001F, 22018, 1 ).u8( 0 ).u16( 1 ).u8( 0 ).bytes(), 1 );
		font.cacheImages( 0, 0, 0, -1 );
		font.cacheImages( 1, 0, 0, 0 );
		// With last argument 0, palette 1 takes palette 0's image for glyph 0, so after release it
		// draws red. Glyph 1 was never cached and draws nothing.
		assertSame( font.imageCache[ 0 ][ 0 ], font.imageCache[ 1 ][ 0 ] );
		font.release();
		font.setPalette( 1 );
		Image screen = Image.createImage( 2, 1 );
		font.drawGlyph( screen.getGraphics(), 0, 0, 0, 0 );
		font.drawGlyph( screen.getGraphics(), 1, 1, 0, 0 );
		assertArrayEquals( new int[] { 0xFFF80000, W }, Data.pixels( screen ) );
	}

	@Test
	public final void framesComposeFlipsThroughNestedParts()
	{
		TextRenderer font = sheetFont();
		Image screen = Image.createImage( 10, 10 );
		// The frame's own mirror and the vertical flip of transform 2: the mirrored entry comes out
		// flipped vertically only, the other one turned by 180 degrees.
		font.drawFrame( screen.getGraphics(), 0, 0, 8, 8, 2 );
		assertArrayEquals( white( 10, 4, 4, K, 5, 4, G, 4, 5, B, 5, 5, R, 5, 2, G, 6, 2, K, 5, 3, R, 6, 3, B ), Data.pixels( screen ) );
	}

	@Test
	public final void boundsUniteEntriesAndNestedParts()
	{
		TextRenderer font = sheetFont();
		// Part 0's entries cover x 0 to 3 and y 0 to 4: the 2x2 glyph at (1, 0) and at (0, 2).
		assertEquals( 3, font.measureWidth( 0 ) );
		assertEquals( 4, font.measureHeight( 0 ) );
		int[] bounds = new int[ 4 ];
		font.computeBounds( bounds, 1, 10, 20, 0, 0, 0 );
		assertArrayEquals( new int[] { 10, 20, 16, 25 }, bounds );
		font.computeBounds( bounds, 1, 10, 20, 1, 0, 0 );
		// Mirroring reflects the box about x = 10, so 10..16 becomes 4..10.
		assertArrayEquals( new int[] { 4, 20, 10, 25 }, bounds );
		// Part 0's second entry moved left of the first: the box still reaches the first's right edge.
		font.partEntries[ 5 ] = -3;
		font.computeBounds( bounds, 0, 10, 20, 0, 0, 0 );
		assertArrayEquals( new int[] { 7, 20, 13, 24 }, bounds );
	}
}
