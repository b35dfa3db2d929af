import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: creates the game canvas once, shows it and starts its thread. Pausing and
 * destroying stop the canvas, which saves the game.
 */
public class SamMidlet extends MIDlet
{
	public SamCanvas canvas;

	public void startApp() {
		if (canvas == null) canvas = new SamCanvas(this, Display.getDisplay(this));
		Display.getDisplay(this).setCurrent(canvas);
		canvas.start();
	}

	public void pauseApp() {
		canvas.stop();
	}

	public void destroyApp(boolean unconditional) {
		canvas.stop();
	}

	/** Called by the canvas when the player chose Exit. */
	public void exitRequested() {
		destroyApp(true);
		notifyDestroyed();
	}
}
