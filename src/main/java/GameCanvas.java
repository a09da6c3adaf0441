import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas that GameEngine shows. It draws every entry of labels2 with the game
 * font, centred, one under another.
 */
public final class GameCanvas extends Canvas
{
	public static String[] labels2 = new String[]
									{
										"Label one", "Label two", "Label three"
									};

	/**
	 * The size of the screen that the art was made for: TextRenderer.scaleX and scaleY scale from
	 * it to the current screen.
	 */
	public static final int ART_WIDTH = 240;
	public static final int ART_HEIGHT = 320;

	public static int screenWidth;
	public static int screenHeight;

	public static int sizeIndex;

	public GameCanvas()
	{
		setFullScreenMode( true );
		// Read after setFullScreenMode, since that mode can change what getWidth and getHeight
		// return.
		screenWidth = getWidth();
		screenHeight = getHeight();
	}

	public final void paint( Graphics g )
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		TextRenderer font = GameEngine.instance.font;
		for ( int i = 0; i < labels2.length; i++ )
		{
			// Index i draws labels2[i]. Rows start 20 pixels down and step by line height plus
			// leading, centred on half the screen width.
			font.drawResourceString( g, i, screenWidth >> 1, 20 + i * ( font.getLineHeight() + font.leading ), Graphics.HCENTER );
		}
	}
}
