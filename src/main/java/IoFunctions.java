/*
 * Implements the edit, save, open, remove, load, alert, log and exit builtins and the dialogs they
 * raise. Screens are stored in the current EvalThread's pendingDisplay instead of being shown at
 * once. When a name is missing, ask builds a FormBuilder around the form (command (input type ""
 * value)), and show attaches OK and Cancel and remembers the dialog in pending. commandAction
 * later posts the dialog's result to the eval thread when OK is chosen. Record-store and parse
 * failures are rethrown as EvalException.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStoreException;

/**
 * Screens, storage and resources. The screens' OK, Cancel and Back commands are this group's own:
 * OK runs the dialog's result on the eval thread, the others return to the sheet.
 */
public class IoFunctions extends Builtins implements CommandListener {

	public static final IoFunctions INSTANCE = new IoFunctions();

	public static final Command OK = new Command("OK", Command.OK, 1);
	public static final Command CANCEL = new Command("Cancel", Command.CANCEL, 1);
	public static final Command BACK = new Command("Back", Command.BACK, 1);

	private FormBuilder pending;  // the dialog on the screen

	public void init() {
		init(new String[] {"edit", "save", "open", "remove", "load", "alert", "log", "exit"},
			new int[] {0, 1, 2, 3, 4, 5, 6, 7});
	}

	public Expression call(int opcode, Form2 form) throws EvalException {
		try {
			return run(opcode, form);
		} catch (RecordStoreException e) {
			throw new EvalException(e.toString());
		} catch (ParseException e) {
			throw new EvalException(e.getMessage());
		}
	}

	private Expression run(int opcode, Form2 form)
		throws EvalException, RecordStoreException, ParseException
	{
		GameController g = GameController.instance;
		// A form of size 1 is just the head, so save, open and remove ask for the name instead;
		// edit ignores this flag.
		boolean ask = form.size() < 2;  // without the name
		switch (opcode) {
		case 0:  // (edit)
			// Titles the dialog with the cursor cell's name, e.g. B3 for row 2, column 1, and
			// prefills the field with that cell's formatted value.
			ask(GridUtils.cellName(g.cursorRow, g.cursorCol, 0), ObjectFunctions.INSTANCE.symbols[2], 0,
				new StringAtom(g.cellAt(g.cursorRow, g.cursorCol).formatValue()));
			break;
		case 1:  // (save [name])
			if (ask) {
				ask("Save", this.symbols[1], 0, new StringAtom(g.model.title));
			} else {
				g.model.title = text(form, 1);
				g.model.save(g.model.title);
			}
			break;
		case 2:  // (open [name])
			if (ask) {
				ask("Open", this.symbols[2], 100, Sheet.listStores());
			} else {
				// The loaded sheet is recalculated before the view is reset and repainted, so the
				// cells show computed values.
				g.model = Sheet.load(text(form, 1));
				g.model.recalculate(g);
				g.resetView();
				g.repaintAll();
			}
			break;
		case 3:  // (remove [name])
			if (ask)
				ask("Delete", this.symbols[3], 100, Sheet.listStores());
			else
				Sheet.deleteStore(text(form, 1));
			break;
		case 4:  // (load "/name")
			// Returns the forced value of the loaded resource instead of NIL.
			return Expression.loadResource(text(form, 1)).force();
		case 5: {  // (alert text)
			Alert a = new Alert("Sheet", text(form, 1), null, AlertType.INFO);
			a.setTimeout(Alert.FOREVER);
			EvalThread.current.pendingDisplay = a;
			break;
		}
		case 6: {  // (log), newest first
			Form f = new Form("Log");
			for (int i = GameController.logBuffer.size() - 1; i >= 0; i--)
				f.append(GameController.logBuffer.elementAt(i) + "\n");
			f.addCommand(BACK);
			f.setCommandListener(this);
			EvalThread.current.pendingDisplay = f;
			break;
		}
		case 7:  // (exit)
			g.stopEvalThread();
			g.midlet.notifyDestroyed();
			break;
		}
		return Expression.NIL;
	}

	// asks for the argument of (command (input type "" value))
	private void ask(String title, Symbol command, int type, Expression value) throws EvalException {
		Form2 field = new QuadForm(SpecialForms.INSTANCE.symbols[3], ShortValue.of(type), new StringAtom(""), value);
		show(new FormBuilder(new StringAtom(title), new PairForm(command, field)));
	}

	// the dialog's screen is shown when the running evaluation ends
	public void show(FormBuilder dialog) throws EvalException {
		dialog.initFields();
		Displayable d = dialog.createDisplayable();
		d.addCommand(OK);
		d.addCommand(CANCEL);
		d.setCommandListener(this);
		this.pending = dialog;
		EvalThread.current.pendingDisplay = d;
	}

	public void commandAction(Command c, Displayable d) {
		// Every command, OK included, first returns to the canvas; Cancel and Back do nothing
		// more.
		GameController.showCanvas();
		if (c == OK) {
			// Copied into a final local so the posted expression keeps this dialog even if pending
			// is replaced later.
			final FormBuilder dialog = this.pending;
			EvalThread.current.post(new Expression() {
				public Expression evaluate() throws EvalException {
					return dialog.getResult().evaluate();
				}
			});
		}
	}
}
