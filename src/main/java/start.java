/*
 * Starts the game as a MIDlet: the constructor builds the DuelScene canvas and links it back,
 * startApp shows it and runs it on a thread, and destroyApp releases its audio.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class start extends MIDlet{
	public DuelScene canvas;
	
	public start()
	{
		this.canvas = new DuelScene();
		this.canvas.setMidlet( this );		
	}
	
	public final void startApp()
	{
	    Display disp = Display.getDisplay(this);
	    disp.setCurrent(canvas);
	    // Each startApp call creates and starts a new thread that runs the canvas as its Runnable.
	    canvas.thread = new Thread(canvas);
	    canvas.thread.start();
	}
	
	public final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) 
	{
		// playingSound and music are released only when present.
		if ( canvas.playingSound !=null) {
			canvas.playingSound.release();
		}
		if ( canvas.music != null )
		{
			canvas.music.stop();
		}
		canvas.thread = null;
	}
}
