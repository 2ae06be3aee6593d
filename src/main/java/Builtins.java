/**
 * A group of builtin names. init() allocates the group's storage and creates its names at their
 * opcodes; call() runs the code of an opcode with the whole form, head included.
 */
public class Builtins extends SymbolTable {

	public void init() {
	}

	protected final void init(String[] names, int[] opcodes) {
		int size = 0;
		int bytes = 0;
		for (int i = 0; i < names.length; i++) {
			size = Math.max(size, opcodes[i] + 1);
			bytes += Expression.toBytes(names[i]).length;
		}
		this.symbols = new Symbol[size];
		this.nameBytes = new byte[bytes];
		this.table = new NameEntry[names.length];
		this.namesArrayCount = 0;
		this.namesCount = 0;
		for (int i = 0; i < names.length; i++)
			createName(names[i], opcodes[i]);
	}

	public Expression call(int opcode, Form2 form) throws EvalException {
		throw new EvalException("not a builtin", form);
	}

	// the value of argument i as a number
	protected static int number(Form2 form, int i) throws EvalException {
		return ((ShortValue) form.elementAt(i).evaluate().convert(7)).value;
	}

	// the value of argument i as printed text
	protected static String text(Form2 form, int i) throws EvalException {
		return form.elementAt(i).evaluate().toIndentedText(0);
	}
}
