/*
 * Canvas that forwards every key press, key repeat and paint to its GameController, which also
 * receives the canvas's commands once setHandler runs.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

	public GameController handler;

	public void setHandler(GameController controller) {
		handler = controller;
		setCommandListener(handler);
	}

	public void keyPressed(int keyCode) {
		handler.onKey(keyCode);
	}

	public void keyRepeated(int keyCode) {
		handler.onKey(keyCode);
	}

	public void paint(Graphics g) {
		handler.paintGrid(g);
	}

}
