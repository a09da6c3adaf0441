import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public final class StartTest
{
	@Test
	public final void startsOneEngineThatShowsTheLabels() throws Exception
	{
		Host.start( "GloftTJS3" );
		GloftTJS3 midlet = GloftTJS3.midlet;
		assertNotNull( midlet );
		GameEngine engine = midlet.engine;
		assertSame( engine, GameEngine.instance );
		// Display.getDisplay makes the Display on its first call without a lock, so the test asks
		// for it only after the engine has shown its canvas.
		for ( int i = 0; i < 100 && ( engine.canvas == null || !engine.canvas.isShown() ); i++ )
		{
			// Waits at most 100 x 50 ms, five seconds, for the canvas to be shown.
			Thread.sleep( 50 );
		}
		assertSame( engine.canvas, Display.getDisplay( midlet ).getCurrent() );
		// A second startApp must keep the running engine: neither midlet.engine nor
		// GameEngine.instance changes.
		midlet.startApp();
		assertSame( engine, midlet.engine );
		assertSame( engine, GameEngine.instance );

		int width = GameCanvas.screenWidth;
		Image screen = Image.createImage( width, 40 );
		// Painting into an image lets the test read pixels back without the device's screen.
		engine.canvas.paint( screen.getGraphics() );
		int[] row = new int[ width ];
		// The first label's blocks stand on the row 20 + 4, centred; the canvas is black elsewhere.
		screen.getRGB( row, 0, width, 0, 24, width, 1 );
		assertEquals( 0xFF000000, row[ 0 ] );
		assertEquals( 0xFFF8FCF8, row[ width / 2 ] );
	}
}
