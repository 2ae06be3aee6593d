import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.microemu.app.Headless;

/**
 * Starts the MIDlet once per JVM under MicroEmulator's headless runner and drives it as a user
 * does: keys on the canvas, menu commands, the dialogs' own commands.
 */
public class Midlet {

	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;

	public static GameController start() throws Exception {
		if (GameController.instance == null) {
			Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
				"GameMidlet", "--propertiesjad", "GameMidlet.jad"});
			for (int i = 0; i < 400 && EvalThread.current == null; i++)
				Thread.sleep(25);
		}
		idle();
		return GameController.instance;
	}

	// waits until everything posted so far has run
	public static void idle() throws InterruptedException {
		final boolean[] done = new boolean[1];
		EvalThread.current.post(new Expression() {
			public Expression evaluate() {
				done[0] = true;
				return this;
			}
		});
		for (int i = 0; i < 400 && !done[0]; i++)
			Thread.sleep(25);
	}

	public static void run(String script) throws Exception {
		EvalThread.current.post(Expression.parseList(script));
		idle();
	}

	// key codes, or the characters # * 0..9 of a string, each run before the next is pressed
	public static void keys(Object... keys) throws Exception {
		for (int i = 0; i < keys.length; i++) {
			String s = keys[i] instanceof String ? (String) keys[i] : String.valueOf((char) 0);
			for (int j = 0; j < s.length(); j++) {
				int code = keys[i] instanceof String ? s.charAt(j) : ((Integer) keys[i]).intValue();
				((GameCanvas) GameController.instance.canvas).keyPressed(code);
				idle();
			}
		}
	}

	public static void command(String label) throws Exception {
		for (int i = 0; i < Environment.commands.size(); i++) {
			FunctionDescriptor fd = (FunctionDescriptor) Environment.commands.elementAt(i);
			if (fd.helpText.equals(label))
				GameController.instance.commandAction(fd.menuCommand, GameController.instance.canvas);
		}
		idle();
	}

	// the screen on display once it is of this class
	public static Object screen(Class c) throws InterruptedException {
		for (int i = 0; i < 200 && !c.isInstance(GameController.instance.display.getCurrent()); i++)
			Thread.sleep(25);
		return c.cast(GameController.instance.display.getCurrent());
	}

	public static void ok() throws Exception {
		Displayable d = GameController.instance.display.getCurrent();
		IoFunctions.INSTANCE.commandAction(IoFunctions.OK, d);
		idle();
		for (int i = 0; i < 200 && GameController.instance.display.getCurrent() == d; i++)
			Thread.sleep(25);
	}

	// Enter on the cell at row, col (from 1), then text into the edit box and OK
	public static void type(int row, int col, String text) throws Exception {
		run("(goto " + row + " " + col + ")");
		keys(FIRE);
		((TextBox) screen(TextBox.class)).setString(text);
		ok();
	}

	public static String shown(int row, int col) {
		return GameController.instance.model.getCell(row - 1, col - 1).describe();
	}
}
