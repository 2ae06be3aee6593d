import static org.junit.Assert.*;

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
	}

	@Test
	public void scriptsBindNamesAndRestoreParameters() throws Exception {
		Midlet.start();
		assertEquals("5", Expression.parseList("(setq a 5) (defun pick (x y) y) (pick 1 a)").force().toString());
		assertEquals("7", Expression.parseList("(setq x 3) (setq same (lambda (x) x)) (same 7)").force().toString());
		assertEquals("3", Expression.parse("x").evaluate().toString());
		assertEquals("'(1 2)", Expression.parse("(list 1 2)").evaluate().toString());
		try {
			Expression.parse("(setq add 1)").evaluate();
			fail();
		} catch (EvalException e) {
			assertTrue(e.getMessage().startsWith("cannot bind"));
		}
	}

	@Test
	public void aNameTheReaderCannotMakeIsReportedAndTheProgramGoesOn() throws Exception {
		Midlet.start();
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
