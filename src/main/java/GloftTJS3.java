/*
 * MIDlet entry point that creates the game engine once, publishes it statically, and runs it on
 * its own thread.
 */
import javax.microedition.midlet.MIDlet;

public class GloftTJS3 extends MIDlet {
	public static GloftTJS3 midlet;
	public GameEngine engine;
	
	public final void startApp() {
		midlet = this;
		// Repeated startApp calls reuse the running engine instead of starting another thread.
		if (engine == null) {
			engine = new GameEngine();
			GameEngine.instance = engine;
			new Thread(engine).start();
		}
	}

	public final void pauseApp() {
		
	}

	public final void destroyApp(boolean unconditional) {
		
	}

}
