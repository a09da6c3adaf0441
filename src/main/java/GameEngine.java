import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;

/**
 * The engine thread that GloftTJS3 starts: it loads the game font, shows GameCanvas and repaints
 * it.
 */
public final class GameEngine implements Runnable
{
	public static GameEngine instance;

	public TextRenderer font;

	public GameCanvas canvas;

	public final void run()
	{
		try
		{
			canvas = new GameCanvas();
			font = loadFont();
			// Shown only once the font is loaded, because paint reads GameEngine.instance.font.
			Display.getDisplay( GloftTJS3.midlet ).setCurrent( canvas );
			while ( true )
			{
				// Repaints every 50 ms until an exception ends the thread.
				canvas.repaint();
				Thread.sleep( 50 );
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	/**
	 * The font resource starts with the 256 bytes of charMap, which map each text byte to a part,
	 * and the font in loadPaletteData's layout follows them.
	 */
	public final TextRenderer loadFont() throws IOException
	{
		InputStream in = getClass().getResourceAsStream( "/font.bin" );
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for ( int b; ( b = in.read() ) >= 0; )
		{
			out.write( b );
		}
		byte[] data = out.toByteArray();
		TextRenderer font = new TextRenderer();
		// The font is read from offset 256, past the map. charMap keeps the whole array, and its
		// first 256 bytes are the map.
		font.loadPaletteData( data, 256 );
		TextRenderer.charMap = data;
		font.updateLeading();
		return font;
	}
}
