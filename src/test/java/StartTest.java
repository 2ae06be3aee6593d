/*
 * Tests startup state, loading script resources, name binding with parameter restore, the alert
 * for an unknown name, and name table overflow, all against the one program Midlet.start runs per
 * JVM.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsWithItsModelAndTheStartupScript() throws Exception {
		GameController g = Midlet.start();
		assertTrue(g.started);
		assertNotNull(g.model);
		assertSame(g.canvas, g.display.getCurrent());
		assertTrue(GameController.logBuffer.contains("evaluating (load \"/startup.lisp\")"));
		assertEquals(9, Environment.commands.size());
		assertEquals("A", g.model.getSize(0, 0).label(0));
		StringBuffer big = new StringBuffer();
		for (int i = 0; i < 2000; i++)
			big.append("(setq big " + i + ")\n");
		// The scripts go into the directory holding startup.lisp so they load as resources; the
		// empty one must load without error, and the 2000 setq lines leave big at 1999, the last
		// value.
		File classes = new File(Expression.class.getResource("/startup.lisp").toURI()).getParentFile();
		Files.write(new File(classes, "big.lisp").toPath(), big.toString().getBytes());
		Files.write(new File(classes, "empty.lisp").toPath(), new byte[0]);
		Expression.loadResource("/empty.lisp");
		Midlet.run("(load \"/big.lisp\")");
		assertEquals("1999", Expression.parse("big").evaluate().toString());
	}

	@Test
	public void scriptsBindNamesAndRestoreParameters() throws Exception {
		Midlet.start();
		// Calls bind their parameters and restore them afterwards: x stays 3 after (same 7), and
		// also after each failing call below, from too few arguments or division by zero.
		assertEquals("5", Expression.parseList("(setq a 5) (defun pick (x y) y) (pick 1 a)").force().toString());
		assertEquals("7", Expression.parseList("(setq x 3) (setq same (lambda (x) x)) (same 7)").force().toString());
		assertEquals("3", Expression.parse("x").evaluate().toString());
		String[] failing = {"(pick 1)", "(defun broken (x) (div x 0)) (broken 1)", "(setq two (lambda (x y) y)) (two 1)"};
		for (int i = 0; i < failing.length; i++) {
			try {
				Expression.parseList(failing[i]).force();
				fail(failing[i]);
			} catch (Exception e) {
			}
			assertEquals(failing[i], "3", Expression.parse("x").evaluate().toString());
		}
		assertEquals("'(1 2)", Expression.parse("(list 1 2)").evaluate().toString());
		try {
			// Symbol.bind throws for the name of a builtin such as add.
			Expression.parse("(setq add 1)").evaluate();
			fail();
		} catch (EvalException e) {
			assertTrue(e.getMessage().startsWith("cannot bind"));
		}
	}

	@Test
	public void aNameTheReaderCannotMakeIsReportedAndTheProgramGoesOn() throws Exception {
		Midlet.start();
		// The unknown name is reported in an alert, and the evaluation thread must still run the
		// next script.
		Midlet.run("(formula \"(Nowhere.thing)\")");
		Alert a = (Alert) Midlet.screen(Alert.class);
		assertTrue(a.getString().contains("Reference to undefined name: Nowhere"));
		Midlet.run("(setq b 2)");
		assertEquals("2", Expression.parse("b").evaluate().toString());
	}

	@Test
	public void theNameTableOverflows() throws Exception {
		Midlet.start();
		BuiltinRegistry r = BuiltinRegistry.INSTANCE;
		int count = r.namesCount, bytes = r.namesArrayCount;
		try {
			for (int i = 0; i < 30; i++)
				Expression.parse("name" + i);
			fail();
		} catch (ParseException e) {
			assertTrue(e.getMessage().contains("name table overflow"));
		} finally {
			r.namesCount = count;
			r.namesArrayCount = bytes;
		}
	}
}
