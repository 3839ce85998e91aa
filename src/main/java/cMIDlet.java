import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the one Game canvas, hands pauses and resumes to it, and
 * ends the application when the game's loop stops.
 */
public class cMIDlet extends MIDlet
{
	static cMIDlet		instance;

	static Game			currentCanvas;

	// the screen shown in place of the canvas, or null while the canvas is shown
	static Displayable	currentScreen;

	protected void startApp()
	{
		// startApp runs again after every pause; only the first call creates the canvas, and later
		// calls resume it.
		if ( currentCanvas == null )
		{
			instance = this;
			currentCanvas = new Game();
		}
		else
			currentCanvas.resume();
	}

	protected void pauseApp()
	{
		// the host pauses without hiding the canvas: hide it, so that play is parked in state 7
		currentCanvas.hideNotify();
		currentCanvas.pause();
	}

	protected void destroyApp( boolean unconditional )
	{
		// Ends the MIDlet whether or not unconditional is set.
		notifyDestroyed();
	}
}
