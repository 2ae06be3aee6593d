/**
 * A list headed by a symbol: a call when evaluated. Element 0 is the head, the arguments start at
 * element 1.
 */
public abstract class Form2 extends Expression {

	public final Symbol head;

	public Form2(Symbol head) {
		this.head = head;
	}

	public abstract int size();

	public abstract Expression elementAt(int index);

	@Override
	public int getTypeCode() {
		return 4;
	}

	public int childCount() { return size(); }
	public Expression getChild(int i) { return elementAt(i); }
	public int length() { return size(); }
	public Expression argAt(int i) { return elementAt(i); }
	public Expression getArg() { return elementAt(1); }
	public Expression firstArg() { return elementAt(1); }
	public Expression secondArg() { return elementAt(2); }
	public Expression labelArg() { return elementAt(2); }
	public Expression thirdArg() { return elementAt(3); }
	public Expression valueArg() { return elementAt(3); }
	/**
	 * Both casts assume element i is already a ShortValue literal, not an expression to evaluate;
	 * anything else throws ClassCastException.
	 */
	public int intArg(int i) { return ((ShortValue) elementAt(i)).value; }
	public int shortArg(int i) { return ((ShortValue) elementAt(i)).value; }
	/**
	 * Arguments from element 2 on, skipping the head and the first argument.
	 */
	public ParamList restArgs() { return new ParamList(this, 2, size()); }

	/**
	 * A builtin's name runs its group's code; a name bound to an Operator applies it.
	 */
	@Override
	public Expression evaluate() throws EvalException {
		// Builtin heads are checked first, so a builtin name dispatches to its group's call with
		// this whole form even if the symbol also holds a value.
		if (this.head.isBuiltin()) {
			NameEntry name = (NameEntry) this.head;
			return ((Builtins) name.table).call(name.opcode, this);
		}
		// Otherwise the symbol's current value must be an Operator, which receives this form with
		// its arguments unevaluated.
		if (this.head.value instanceof Operator)
			return ((Operator) this.head.value).apply(this);
		throw new EvalException("undefined function", this);
	}

	@Override
	public void appendExpr(StringBuffer buf) {
		buf.append('(');
		for (int i = 0; i < size(); i++) {
			if (i != 0)
				buf.append(' ');
			elementAt(i).appendExpr(buf);
		}
		buf.append(')');
	}

	// formula text
	@Override
	public void appendTo(StringBuffer buf) {
		// Uses the format MathFunctions registers for the head, or its name(a,b) call format for
		// any other head.
		MathFunctions.INSTANCE.formatOf(this.head).appendItems(buf, this);
	}

	@Override
	public Expression translate(int r, int c) {
		return rebuild(r, c, 0, 0, false);
	}

	@Override
	public Expression adjustRefs(int r, int c, int rows, int cols) {
		return rebuild(r, c, rows, cols, true);
	}

	// a new form when a child changed, else this
	private Expression rebuild(int r, int c, int rows, int cols, boolean adjust) {
		// The head is copied as is; only arguments 1 and on are translated or adjusted. Returning
		// this when no child changed lets callers detect a change by identity, as Rect.moved does.
		int len = size();
		Expression[] args = new Expression[len];
		boolean changed = false;
		args[0] = this.head;
		for (int i = 1; i < len; i++) {
			Expression m = elementAt(i);
			args[i] = adjust ? m.adjustRefs(r, c, rows, cols) : m.translate(r, c);
			if (args[i] != m)
				changed = true;
		}
		return changed ? Expression.listOf(args) : this;
	}
}
