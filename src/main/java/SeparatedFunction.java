/**
 * Prints an operator form's arguments from child 1 onward, joined by separator. Opcode 34 gets a
 * leading minus sign, and opcode 39 is wrapped in parentheses.
 */
public class SeparatedFunction extends MathFunctions.OperatorFormat {
	public String separator;
	private final MathFunctions outer;

	public SeparatedFunction(MathFunctions outer, String separator, int priority) {
		outer.super(priority);
		this.outer = outer;
		this.separator = separator;
	}
	public void appendItems(StringBuffer buf, Form2 list) {
		int len = list.childCount();
		if (opcode == 34) {
			buf.append('-');
		} else if (opcode == 39) {
			buf.append('(');
		}
		for (int i = 1; i < len; ++i) {
			if (i != 1) {
				buf.append(separator);
			}
			list.getChild(i).appendTo(buf);
		}
		if (opcode == 39) {
			buf.append(')');
		}
	}
	public Expression getDefault() {
		return MathFunctions.DEFAULT;
	}
}
