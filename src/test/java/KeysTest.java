/*
 * Tests the canvas keys and menu commands: arrows with wrap and scroll, the * and 0 mode keys, #
 * chords, the Go to form, the help and log screens, and how Environment.findKey picks among key
 * bindings. Several checks read GameController fields directly.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class KeysTest {

	private static void paint(GameController g) {
		g.paintGrid(Image.createImage(g.screenWidth, g.screenHeight).getGraphics());
	}

	@Test
	public void arrowsMoveTheCursorWrapAndScroll() throws Exception {
		GameController g = Midlet.start();
		Midlet.run("(goto 1 1)");
		// From A1, left and up are expected to wrap to column index 7 and row index 31 and scroll;
		// right and down then return to 0 with no scroll.
		Midlet.keys(Midlet.LEFT, Midlet.UP);
		assertEquals(7, g.cursorCol);
		assertEquals(31, g.cursorRow);
		assertTrue(g.scrollX > 0 && g.scrollY > 0);
		Midlet.keys(Midlet.RIGHT, Midlet.DOWN);
		assertEquals(0, g.cursorCol + g.cursorRow + g.scrollX + g.scrollY);
	}

	@Test
	public void starShowsTheFormulaAndZeroEntersANumber() throws Exception {
		GameController g = Midlet.start();
		Midlet.type(2, 2, "=A1");
		// After *0123 the controller is expected in NUM mode, mode 2, holding 123; Enter then
		// stores 123 in B2 over its formula and returns to mode 1.
		Midlet.keys("*");
		assertEquals(4, g.mode);
		paint(g);
		Midlet.keys("*0123");
		assertEquals("NUM mode", 2, g.mode);
		assertEquals("123", g.numInput);
		paint(g);
		Midlet.keys(Midlet.FIRE);
		assertEquals(1, g.mode);
		assertEquals("123", Midlet.shown(2, 2));
	}

	/**
	 * Copies the pixels of the row-number strip, left of the grid and below the column header, one
	 * int per pixel.
	 */
	private static int[] rowHeader(GameController g, Image image) {
		int[] rgb = new int[g.headerWidth * (g.screenHeight - g.headerHeight)];
		image.getRGB(rgb, 0, g.headerWidth, 0, g.headerHeight, g.headerWidth, g.screenHeight - g.headerHeight);
		return rgb;
	}

	@Test
	public void repaintingTheHeaderLeavesTheRowNumbers() throws Exception {
		GameController g = Midlet.start();
		Image image = Image.createImage(g.screenWidth, g.screenHeight);
		g.paintGrid(image.getGraphics());
		int[] before = rowHeader(g, image);
		// After the mode keys, a repaint clipped to the top header strip must leave the row-number
		// pixels unchanged.
		Midlet.keys("**");
		Graphics header = image.getGraphics();
		header.setClip(0, 0, g.screenWidth, g.headerHeight);
		g.paintGrid(header);
		assertArrayEquals(before, rowHeader(g, image));
	}

	@Test
	public void theGoldKeyCollectsAChordAndRunsIt() throws Exception {
		GameController g = Midlet.start();
		Midlet.run("(goto 1 1)");
		// # enters gold mode, and the next digit runs its chord and leaves it; chord 7 is expected
		// to make column A 448, and an overlong chord must not leave gold mode on.
		Midlet.keys("#");
		assertTrue(g.goldMode);
		paint(g);
		Midlet.keys("7");
		assertFalse(g.goldMode);
		assertEquals(384 + 64, g.model.getSize(0, 0).size);
		Midlet.keys("#9999999999");
		assertFalse(g.goldMode);
	}

	@Test
	public void goToAsksForRowAndColumn() throws Exception {
		GameController g = Midlet.start();
		// The form takes row then column counted from 1, so 5 and 3 give row index 4 and column
		// index 2; an empty row must show an Error alert and leave the cursor.
		Midlet.command("Go to");
		Form f = (Form) Midlet.screen(Form.class);
		assertEquals("Row", ((TextField) f.get(0)).getLabel());
		((TextField) f.get(0)).setString("5");
		((TextField) f.get(1)).setString("3");
		Midlet.ok();
		assertEquals(4, g.cursorRow);
		assertEquals(2, g.cursorCol);
		Midlet.command("Go to");
		((TextField) ((Form) Midlet.screen(Form.class)).get(0)).setString("");
		Midlet.ok();
		Alert error = (Alert) Midlet.screen(Alert.class);
		assertEquals("Error", error.getTitle());
		assertEquals("not a number", error.getString());
		assertEquals(4, g.cursorRow);
		Midlet.run("(dialog \"Row\" (goto (input 1 \"Row\" 1) 1))");
		((TextBox) Midlet.screen(TextBox.class)).setString("40000");
		Midlet.ok();
		assertEquals("not a number", ((Alert) Midlet.screen(Alert.class)).getString());
	}

	@Test
	public void helpAndLogShowTheirScreens() throws Exception {
		Midlet.start();
		Midlet.command("Help");
		assertTrue(((Alert) Midlet.screen(Alert.class)).getString().startsWith("Arrows move"));
		Midlet.command("Log");
		Form log = (Form) Midlet.screen(Form.class);
		assertTrue(((StringItem) log.get(0)).getText().startsWith("Executing s-exp"));
		IoFunctions.INSTANCE.commandAction(IoFunctions.BACK, log);
		Midlet.screen(GameCanvas.class);
	}

	@Test
	public void aKeyCodeBindingWinsOverTheGameActionAndModeZeroServesEveryMode() throws Exception {
		Midlet.start();
		Midlet.run("(key 3 8 0 (lambda 1)) (key 3 0 -5 (lambda 2))");
		// Both bindings match (3, 8, -5), and per the test name the one bound with key code -5
		// wins; -6 falls back to the other, and an unmatched triple gives null.
		assertEquals("2", Environment.findKey(3, 8, -5).defaultValue.force().toString());
		assertEquals("1", Environment.findKey(3, 8, -6).defaultValue.force().toString());
		assertSame(Environment.findKey(1, 1, -1), Environment.findKey(3, 1, -1));
		assertNull(Environment.findKey(3, 0, 42));
	}
}
