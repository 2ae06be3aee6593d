import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the canvas and its controller are made once; the controller runs the startup
 * script named by the JAD's startup property.
 */
public class GameMidlet extends MIDlet {

	private GameController controller;

	protected void startApp() {
		if (this.controller == null) {
			GameCanvas canvas = new GameCanvas();
			this.controller = new GameController(this, canvas);
			canvas.setHandler(this.controller);
		}
		this.controller.start();
	}

	protected void pauseApp() {
		this.controller.stop();
	}

	protected void destroyApp(boolean unconditional) {
		this.controller.stopEvalThread();
	}
}
