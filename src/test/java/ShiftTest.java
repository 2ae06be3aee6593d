/*
 * Tests how cells, formulas and row and column sizes follow inserts, deletes, copies and shifts,
 * both through # chords and by calling Sheet, Rect, translate and adjustRefs directly.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ShiftTest {

	/**
	 * Reads the cell's formula text, where Midlet.shown reads its displayed value.
	 */
	private static String formula(int row, int col) {
		return GameController.instance.model.getCell(row - 1, col - 1).formatValue();
	}

	@Test
	public void rowsAndColumnsAreInsertedAndDeletedWithTheirReferences() throws Exception {
		Midlet.start();
		for (int i = 1; i <= 4; i++)
			Midlet.type(i, 1, "" + i);
		Midlet.type(5, 1, "=sum(A1:A4)");
		Midlet.run("(goto 2 1)");
		// From A2, chord 1 is expected to insert a row, pushing the sum to A6 and widening its
		// range, and chord 2 to delete it; chords 3 and 4 do the same for a column.
		Midlet.keys("#1");
		assertEquals("=sum(A1:A5)", formula(6, 1));
		assertEquals("10", Midlet.shown(6, 1));
		assertEquals("", Midlet.shown(2, 1));
		Midlet.keys("#2");
		assertEquals("=sum(A1:A4)", formula(5, 1));
		Midlet.keys("#3");
		assertEquals("=sum(B1:B4)", formula(5, 2));
		assertEquals("10", Midlet.shown(5, 2));
		Midlet.keys("#4");
		assertEquals("=sum(A1:A4)", formula(5, 1));
	}

	@Test
	public void copyingMovesRelativeReferencesOnly() throws Exception {
		Midlet.start();
		Midlet.type(1, 1, "3");
		Midlet.type(2, 1, "5");
		Midlet.type(1, 2, "=A1*2");
		// Chord 5 copies B1 down, moving A1 to A2 for 5 * 2 = 10; chord 6 copies right, and $A$1
		// never moves.
		Midlet.keys("#5");
		assertEquals("=A2*2", formula(2, 2));
		assertEquals("10", Midlet.shown(2, 2));
		Midlet.type(1, 3, "=$A$1*2");
		Midlet.keys("#5", "#6");
		assertEquals("=$A$1*2", formula(2, 3));
		assertEquals("=$A$1*2", formula(1, 4));
	}

	@Test
	public void sizesChangeScrollIntoViewAndAreDroppedWithTheirRow() throws Exception {
		GameController g = Midlet.start();
		Midlet.run("(goto 2 2)");
		// These chords are expected to leave column B at 448 and row 2 at 192.
		Midlet.keys("#7", "#7", "#8", "#0", "7", "#0", "7");
		assertEquals(384 + 64, g.model.getSize(0, 1).size);
		assertEquals(64 + 128, g.model.getSize(1, 1).size);
		Midlet.run("(goto 3 2) (resize 1 32) (goto 1 1) (resize 0 -64) (goto 1 2) (resize 0 384) (goto 1 1)");
		// Moving right onto column B must scroll so that B starts at the left edge.
		Midlet.keys(Midlet.RIGHT);
		assertEquals(g.cellOffset(0, 1), g.scrollX);
		Midlet.run("(goto 2 2)");
		// Deleting row 2 drops its 192; index 1 now gives the size the third row had, and index 2
		// gives 64.
		Midlet.keys("#2");
		assertEquals(96, g.model.getSize(1, 1).size);
		assertEquals(64, g.model.getSize(1, 2).size);
	}

	@Test
	public void displayFlagsShowTheValueOrTheFormula() throws Exception {
		Midlet.start();
		Midlet.type(3, 1, "=(2+3)*4");
		Midlet.keys("#91");
		assertEquals("(mul (paren (add 2 3)) 4)", Midlet.shown(3, 1));
		Midlet.keys("#92");
		assertEquals("=(2+3)*4", Midlet.shown(3, 1));
		Midlet.keys("#90");
		assertEquals("20", Midlet.shown(3, 1));
	}

	@Test
	public void shiftDropsAndMovesCellsAndSizes() throws Exception {
		Midlet.start();
		Sheet s = new Sheet();
		for (int r = 0; r < 4; r++) {
			s.setCellText(r, r, "" + r);
			// SizeOverride equality is by hash, and its hash is the index, so entries are keyed by
			// row.
			s.sizeOverrides[1].put(new SizeOverride(r, 100 + r), new SizeOverride(r, 100 + r));
		}
		// Expected to drop rows 1 and 2 with their cells and sizes and move row 3 up to row 1;
		// later calls move columns from 1 right by 2 and rows from 0 down by 11.
		s.shift(1, 0, -2, 0);
		assertEquals("'((cellitem 1 3 3 0) (cellitem 0 0 0 0))", new ParamList(s.cells).toString());
		assertEquals("'((sizeoverride 1 103) (sizeoverride 0 100))", new ParamList(s.sizeOverrides[1]).toString());
		s.shift(0, 1, 0, 2);
		assertEquals("'((cellitem 1 5 3 0) (cellitem 0 0 0 0))", new ParamList(s.cells).toString());
		s.shift(0, 0, 11, 0);
		assertEquals(100, s.getSize(1, 11).size);
		assertEquals(103, s.getSize(1, 12).size);
	}

	@Test
	public void referencesMoveByTheirRelativeCorners() throws Exception {
		Midlet.start();
		Rect r = new Rect(1, 1, 3, 2, 1 | 8);
		assertEquals("$B2:C$4", r.toText());
		// Column B and row 4 carry $, so translate moves only row 2 and column C; adjustRefs moves
		// corners at or past its start and returns the same object when none is.
		assertEquals("$B4:E$4", r.translate(2, 2).toText());
		assertEquals("$B2:C$6", r.adjustRefs(2, 0, 2, 0).toText());
		assertEquals("$B2:B$4", r.adjustRefs(0, 2, 0, -1).toText());
		assertSame(r, r.adjustRefs(5, 5, 1, 1));
		Expression f = Sheet.resolveRefs(MathFunctions.INSTANCE.parseFormula("=A1+$A$1"), 0, 0);
		assertEquals("B3+$A$1", f.translate(2, 1).toText());
		assertSame(f, f.adjustRefs(3, 3, 1, 1));
	}
}
