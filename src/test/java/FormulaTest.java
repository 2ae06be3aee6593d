/*
 * Tests formulas typed into cells through the emulated keys and edit box, formulas parsed from
 * text with parseFormula, and s-expressions evaluated with Expression.parse. Midlet.start starts
 * the program only once per JVM, so the tests share one sheet.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class FormulaTest {

	private static String value(String expr) throws Exception {
		return Expression.parse(expr).evaluate().toString();
	}

	/**
	 * Resolves the parsed formula's references as if it sat at row 0, column 0, then prints it
	 * back in formula syntax.
	 */
	private static String printed(String formula) throws Exception {
		return Sheet.resolveRefs(MathFunctions.INSTANCE.parseFormula(formula), 0, 0).toText();
	}

	@Test
	public void editingACellShowsItsComputedValueAndItsFormulaAsTyped() throws Exception {
		Midlet.start();
		Midlet.type(1, 1, "12");
		Midlet.type(2, 1, "30");
		// A3 is 12 + 30 * 2 = 72; once A1 becomes 2 it must recalculate to 2 + 60 = 62.
		Midlet.type(3, 1, "=A1+A2*2");
		assertEquals("72", Midlet.shown(3, 1));
		Midlet.type(1, 1, "2");
		assertEquals("62", Midlet.shown(3, 1));
		// The last type left the cursor on A1, so two downs reach A3 and Enter opens its editor,
		// which must hold the formula as typed.
		Midlet.keys(Midlet.DOWN, Midlet.DOWN, Midlet.FIRE);
		assertEquals("=A1+A2*2", ((TextBox) Midlet.screen(TextBox.class)).getString());
		Midlet.ok();
		Midlet.type(4, 1, "=concat(\"total \",A3)");
		Midlet.type(5, 1, "=sum(A1:A2)/4");
		Midlet.type(6, 1, "40000");
		Midlet.type(7, 1, "=A1/0");
		// sum(A1:A2)/4 is (2 + 30) / 4 = 8, and division by zero is expected to show #ERR in the
		// cell rather than fail.
		assertEquals("total 62", Midlet.shown(4, 1));
		assertEquals("8", Midlet.shown(5, 1));
		assertEquals("40000L", Midlet.shown(6, 1));
		assertEquals("#ERR", Midlet.shown(7, 1));
	}

	@Test
	public void aMalformedFormulaShowsTheErrorAndLeavesTheCell() throws Exception {
		Midlet.start();
		Midlet.type(1, 2, "5");
		Midlet.type(1, 2, "=A1+");
		assertEquals("unexpected end of formula", ((Alert) Midlet.screen(Alert.class)).getString());
		assertEquals("5", Midlet.shown(1, 2));
	}

	@Test
	public void recalculationFollowsDependenciesAndStopsAtACycle() throws Exception {
		GameController g = Midlet.start();
		Midlet.type(1, 3, "1");
		Midlet.type(1, 4, "=C1*2");
		Midlet.type(1, 5, "=D1+C1");
		Midlet.type(1, 6, "=E1+D1");
		// With C1 = 10 the chain gives D1 = 20, E1 = 30 and F1 = 50.
		Midlet.type(1, 3, "10");
		assertEquals("50", Midlet.shown(1, 6));
		Midlet.type(4, 3, "=C5");
		Midlet.type(5, 3, "=C4");
		assertEquals("circular reference", ((Alert) Midlet.screen(Alert.class)).getString());
		// The cursor is still on C5 from the last type, so this script replaces its cyclic
		// formula, and C5 must then show 3.
		Midlet.run("(formula \"(add 1 2)\")");
		assertEquals("3", Midlet.shown(5, 3));
	}

	@Test
	public void randStaysTheSameThroughRecalculation() throws Exception {
		Midlet.start();
		Midlet.type(2, 7, "=rand()+H2");
		String first = Midlet.shown(2, 7);
		assertTrue(first.startsWith("0"));
		// Changing H2 recalculates G2, and Seed.evaluate builds a fresh Random from the same seed
		// each time, so the value repeats.
		Midlet.type(2, 8, "0");
		assertEquals(first, Midlet.shown(2, 7));
	}

	@Test
	public void theGrammarReadsAndPrintsFormulas() throws Exception {
		Midlet.start();
		assertEquals("A1+B2*2-C3/4", printed("=A1 + B2*2 - C3/4"));
		assertEquals("-(A1+$B$2)*sum(A1:B$3,2.5)", printed("=-(A1+$B$2)*sum(a1:B$3, 2.5)"));
		assertEquals("(sub (sub 1 (mul 2 3)) 4)", MathFunctions.INSTANCE.parseFormula("=1-2*3-4").toString());
		assertEquals("\"x\"", MathFunctions.INSTANCE.parseFormula("x").toString());
		assertEquals("-7", MathFunctions.INSTANCE.parseFormula("-7").toString());
		String[][] bad = {{"=A1+", "unexpected end of formula"}, {"=(1", "missing ')' in formula"},
			{"=nope(1)", "unknown function nope"}, {"=A0", "bad reference A0"}, {"=1 2", "unexpected '2' in formula"},
			{"=\"x", "missing closing '\"' in formula"}, {"=1.2.3", "bad number 1.2.3"}};
		for (int i = 0; i < bad.length; i++) {
			try {
				MathFunctions.INSTANCE.parseFormula(bad[i][0]);
				fail(bad[i][0]);
			} catch (FormulaException e) {
				assertEquals(bad[i][1], e.getMessage());
			}
		}
	}

	@Test
	public void operandsArePromotedToTheWidestType() throws Exception {
		Midlet.start();
		assertEquals("300", value("(mul 20 15)"));
		// 200 * 200 = 40000 passes 32767, the largest short, so the result is expected as a long;
		// nil adds as nothing, and sum skips the string in its list.
		assertEquals("40000L", value("(mul 200 200)"));
		assertEquals("3.5", value("(add 2.5 nil 1)"));
		assertEquals("0.25", value("(div 1 4)"));
		assertEquals("-2.25", value("(neg (mul 1.5 1.5))"));
		assertEquals("40001L", value("(add 40000L 1)"));
		assertEquals("6.5", value("(sum 1 (list 2 \"a\" 3.5))"));
		assertEquals("0", value("(add)"));
		try {
			value("(div 1 0)");
			fail();
		} catch (EvalException e) {
			assertEquals("division by zero", e.getMessage());
		}
	}
}
