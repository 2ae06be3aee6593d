/**
 * The forms that take their arguments unevaluated, and the forms that build objects.
 */
public class SpecialForms extends Builtins {

	public static final SpecialForms INSTANCE = new SpecialForms();

	public void init() {
		init(new String[] {"setq", "defun", "input", "dialog",
				"sheet", "cellitem", "rect", "seed", "sizeoverride", "lambda", "list"},
			new int[] {1, 2, 3, 10, 30, 31, 32, 47, 48, 75, 132});
	}

	public Expression call(int opcode, Form2 form) throws EvalException {
		switch (opcode) {
		case 1: {  // (setq name expr)
			Expression v = form.secondArg().evaluate();
			((Symbol) form.firstArg()).bind(v);
			return v;
		}
		case 2:  // (defun name (params) body...)
			return new UserFunction((Symbol) form.firstArg(), Lambda.parameters(form.secondArg()),
				new ParamList(form, 3, form.size()));
		case 3:  // (input type label default), outside a dialog
			return form.valueArg().evaluate();
		case 10:  // (dialog header body)
			IoFunctions.INSTANCE.show(new FormBuilder(form.firstArg(), form.secondArg()));
			return Expression.NIL;
		default:
			return Expression.fromList(form);
		}
	}
}
