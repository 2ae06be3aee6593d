/**
 * The cursor, the mode and the sheet's cells. Each change to the sheet ends with a recalculation
 * and a repaint.
 */
public class ObjectFunctions extends Builtins {

	public static final ObjectFunctions INSTANCE = new ObjectFunctions();

	public void init() {
		init(new String[] {"move", "goto", "settext", "formula", "mode", "digit", "enter",
				"shift", "copy", "resize", "flags"},
			new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10});
	}

	public Expression call(int opcode, Form2 form) throws EvalException {
		GameController g = GameController.instance;
		Sheet model = g.model;
		int row = g.cursorRow;
		int col = g.cursorCol;
		switch (opcode) {
		case 0:  // (move dr dc)
			moveTo(g, row + number(form, 1), col + number(form, 2));
			return Expression.NIL;
		case 1:  // (goto row col), counted from 1
			moveTo(g, number(form, 1) - 1, number(form, 2) - 1);
			return Expression.NIL;
		case 2:  // (settext "text")
			model.setCellText(row, col, text(form, 1));
			break;
		case 3:  // (formula "(add 1 2)")
			try {
				model.setFormula(row, col, text(form, 1));
			} catch (ParseException e) {
				throw new EvalException(e.getMessage());
			}
			break;
		case 4:  // (mode m)
			g.setMode(number(form, 1));
			g.repaintHeader();
			return Expression.NIL;
		case 5:  // (digit "5")
			g.numInput += text(form, 1);
			g.repaintHeader();
			return Expression.NIL;
		case 6:  // (enter)
			model.setCellText(row, col, g.numInput);
			g.setMode(1);
			break;
		case 7:  // (shift rows cols)
			model.shift(row, col, number(form, 1), number(form, 2));
			break;
		case 8:  // (copy dr dc)
			model.moveCell(row, col, number(form, 1), number(form, 2));
			break;
		case 9: {  // (resize dim delta)
			int dim = number(form, 1);
			SizeOverride s = model.getSize(dim, dim == 0 ? col : row);
			s.size += number(form, 2);
			model.sizeOverrides[dim].put(s, s);
			break;
		}
		case 10:  // (flags n)
			model.getCell(row, col).flags = (short) number(form, 1);
			break;
		}
		model.recalculate(g);
		g.repaintAll();
		return Expression.NIL;
	}

	// repaints the two cells, or all when the view scrolled; the header too in mode 4
	private static void moveTo(GameController g, int row, int col) {
		int oldRow = g.cursorRow;
		int oldCol = g.cursorCol;
		int scrolled = g.moveRow(row);
		if (g.moveColumn(col) == 2 || scrolled == 2) {
			g.repaintAll();
		} else {
			g.repaintCell(oldRow, oldCol);
			g.repaintCell(g.cursorRow, g.cursorCol);
		}
		if (g.mode == 4)
			g.repaintHeader();
	}
}
