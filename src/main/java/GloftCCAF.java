import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCCAF extends MIDlet {
	public GloftCCAF() {
		System.gc();
		GloftCCAF.instance = this;
	}


	 /**
	  Starts the game.
	  */
	 public final void startApp() {
		 if (GloftCCAF.display == null)	 {
			 GloftCCAF.display = Display.getDisplay(this);
		 }
		 if (GloftCCAF.canvas == null) {
			 GloftCCAF.canvas = new GameCanvas();
			 GloftCCAF.display.setCurrent(GloftCCAF.canvas);
			 new Thread(GloftCCAF.canvas).start();
		 } else {
			 // the canvas is still current: the host's setCurrent would show and then hide it
			 GloftCCAF.canvas.showNotify();
		 }
	 }


	public final void pauseApp() {
		if (GloftCCAF.canvas != null) GloftCCAF.canvas.hideNotify();
	}


	public final void destroyApp(boolean unconditional) {

		// clean up all the game resources
		if (GloftCCAF.canvas != null) {
			GameCanvas.cleanUp();
			GloftCCAF.canvas = null;
		}

        notifyDestroyed();
	}


public static GloftCCAF instance;

public static GameCanvas canvas = null;
public static Display display = null;

}//GloftCCAF
