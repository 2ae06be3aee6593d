public class StringFunctions extends Builtins {

	public static final StringFunctions INSTANCE = new StringFunctions();

	public void init() {
		init(new String[] {"concat"}, new int[] {0});
	}

	// (concat a b ...): the texts joined, numbers as printed, NIL as nothing
	public Expression call(int opcode, Form2 form) throws EvalException {
		StringBuffer buf = new StringBuffer();
		for (int i = 1; i < form.size(); i++)
			buf.append(text(form, i));
		return new StringAtom(buf.toString());
	}
}
