/*
 * Each test loads the game font through GameEngine.loadFont, draws on a cleared black 60x60 image
 * and reads pixels back with at and firstBlock. With spacing 1 a character advances 6, so "AB" is
 * 11 wide, and a line break moves down 15. Some tests assign statics of GameCanvas and
 * TextRenderer and do not restore them.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Text with the game font as GameEngine loads it: every printable byte draws part 1, a
 * 5x8 block, the space (glyph 0) is 4x10, the spacing 1 and the leading 5; palette 0 is white
 * and palette 1 yellow.
 */
public final class TextTest
{
	private static final int WHITE = 0xFFF8FCF8;
	private static final int YELLOW = 0xFFF8FC00;
	private static final int BLACK = 0xFF000000;

	private TextRenderer font;
	private Image screen;
	private Graphics g;

	@BeforeClass
	public static void setUpClass()
	{
		Host.start( null );
	}

	@Before
	public final void setUp() throws Exception
	{
		font = new GameEngine().loadFont();
		screen = Image.createImage( 60, 60 );
		g = screen.getGraphics();
		clear();
	}

	private void clear()
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, 60, 60 );
	}

	private int at( int x, int y )
	{
		int[] pixel = new int[ 1 ];
		screen.getRGB( pixel, 0, 1, x, y, 1, 1 );
		return pixel[ 0 ];
	}

	/**
	 * The top left corner of the first block, rows first.
	 */
	private int[] firstBlock()
	{
		int[] pixels = Data.pixels( screen );
		for ( int i = 0; i < pixels.length; i++ )
		{
			if ( pixels[ i ] != BLACK )
			{
				// Turns the row-major index back into coordinates on the 60-wide image: index 1215
				// gives (15, 20).
				return new int[] { i % 60, i / 60 };
			}
		}
		return null;
	}

	@Test
	public final void alignmentPlacesTheFirstBlock()
	{
		// "AB" is 11 wide and 10 high; anchor, then where its first block starts.
		int[][] cases = { { 0, 20, 20 }, { 1, 15, 20 }, { 8, 9, 20 }, { 2, 20, 15 }, { 32, 20, 10 } };
		// With width 11 and height 10: anchor 1 gives 20 - 11 / 2 = 15, anchor 8 gives 20 - 11 =
		// 9, anchor 2 gives 20 - 5 = 15, and anchor 32 gives 20 - 10 = 10.
		for ( int[] c : cases )
		{
			clear();
			font.drawString( g, "AB", 20, 20, c[ 0 ] );
			assertArrayEquals( "anchor " + c[ 0 ], new int[] { c[ 1 ], c[ 2 ] }, firstBlock() );
		}
		clear();
		// labels2 stays replaced after this test; "ABC" is 17 wide, so right-aligned at 20 it
		// starts at 3.
		GameCanvas.labels2 = new String[] { "ABC" };
		font.drawResourceString( g, 0, 20, 20, 8 );
		assertArrayEquals( new int[] { 3, 20 }, firstBlock() );
	}

	@Test
	public final void lineBreaksStartTheNextLineCentredOnItsOwnWidth()
	{
		font.drawString( g, "AB^A\nA", 20, 20, 1 );
		assertEquals( WHITE, at( 15, 20 ) );
		// Both ^ and \n break the line: the second "A" is centred on its own width 5, at 20 - 2 =
		// 18, and 15 lower, at y 35.
		assertEquals( BLACK, at( 18, 34 ) );
		assertEquals( BLACK, at( 17, 35 ) );
		assertEquals( WHITE, at( 18, 35 ) );
		assertEquals( WHITE, at( 18, 50 ) );
	}

	@Test
	public final void controlCodesSwitchPaletteAndDrawParts()
	{
		// By the assertions, 1 then 1 makes A yellow, 1 then 255 leaves B white, and 2 then 1
		// draws part 1 at x 12.
		font.drawTextBytes( g, new byte[] { 1, 1, 'A', 1, (byte) 255, 'B', 2, 1 }, 0, 0, 0 );
		assertEquals( YELLOW, at( 0, 0 ) );
		assertEquals( WHITE, at( 6, 0 ) );
		assertEquals( WHITE, at( 12, 0 ) );
	}

	@Test
	public final void spacingWidensTheAdvance()
	{
		font.setSpacing( 3 );
		// A takes 5 + 3 and the space 4 + 3, so B starts at 15.
		font.drawString( g, "A B", 0, 0, 0 );
		assertEquals( BLACK, at( 14, 0 ) );
		assertEquals( WHITE, at( 15, 0 ) );
	}

	@Test
	public final void measureFillsLineWidthsAndHeight()
	{
		// The first line is 5 + 1 + 4 + 1 + 5 = 16 wide; two 10-high lines with leading 5 make 25.
		font.measureString( "A B^A" );
		assertEquals( 16, TextRenderer.lineWidths[ 0 ] );
		assertEquals( 5, TextRenderer.lineWidths[ 1 ] );
		assertEquals( 16, TextRenderer.maxLineWidth );
		assertEquals( 25, TextRenderer.currentY );
	}

	@Test
	public final void fullStringMovesTheBlockUpAndResetsTheRange()
	{
		// Anchor 32 puts the bottom of the 25-high text at 40, so it starts at 15; anchor 2
		// centres it at 40 - 12 = 28.
		font.drawFullString( g, "A^B", 20, 40, 32 );
		assertArrayEquals( new int[] { 20, 15 }, firstBlock() );
		assertEquals( WHITE, at( 20, 30 ) );
		clear();
		font.drawFullString( g, "A^B", 20, 40, 2 );
		assertArrayEquals( new int[] { 20, 28 }, firstBlock() );
		assertEquals( WHITE, at( 20, 43 ) );
		assertEquals( -1, TextRenderer.rangeStart );
		assertEquals( -1, TextRenderer.rangeEnd );
	}

	@Test
	public final void wrapBreaksAtTheLastSpaceThatFits()
	{
		// "AA BB" is 28 wide and fits 30, but " CC" would not; currentY counts 15 per line here.
		assertEquals( "AA BB\nCC", new String( font.wrapText( "AA BB CC", 30 ), 0, 8 ) );
		assertEquals( 30, TextRenderer.currentY );
		assertEquals( "AA\nBB CC", new String( font.wrapText( "AA^BB CC", 30 ), 0, 8 ) );
		assertEquals( "BB\nAAAAAAAA", new String( font.wrapText( "BB AAAAAAAA", 20 ), 0, 11 ) );
		// An empty line is a break of its own, and the rest is still wrapped.
		assertEquals( "A\n\nBB\nCC", new String( font.wrapText( "A\n\nBB CC", 20 ), 0, 8 ) );
		assertEquals( 60, TextRenderer.currentY );
	}

	@Test
	public final void scaledStringIsResampledAndCentred()
	{
		GameCanvas.screenWidth = 60;
		font.drawScaledString( g, "A", 0, 0, 100, 0 );
		assertEquals( WHITE, at( 0, 0 ) );
		clear();
		font.drawScaledString( g, "A", 25, 0, 200, 0 );
		assertEquals( BLACK, at( 19, 0 ) );
		assertEquals( WHITE, at( 20, 0 ) );
		assertEquals( WHITE, at( 29, 15 ) );
		assertEquals( BLACK, at( 30, 0 ) );
		assertEquals( BLACK, at( 20, 16 ) );
	}
}
