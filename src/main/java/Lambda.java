/**
 * An anonymous function. Applied, it binds its parameters to the unevaluated arguments as
 * UserFunction does; forced, as a key, chord or command binding is, it runs its body.
 */
public class Lambda extends Operator {

	/**
	 * The value a cell keeps when its formula fails.
	 */
	public static final Expression UNSET = new Expression() {
		public void appendExpr(StringBuffer buf) {
			buf.append("#ERR");
		}
	};

	public final ParamList params;
	public final Expression body;

	public Lambda(Expression params, Expression body) {
		this.params = parameters(params);
		this.body = body;
	}

	public Lambda(Expression body) {
		this(Expression.EMPTY_LIST, body);
	}

	@Override
	public int getTypeCode() {
		return 12;
	}

	// the names of a parameter list as read, (x y) or ()
	public static ParamList parameters(Expression list) {
		if (list.getTypeCode() == 4)
			return new ParamList((Form2) list);
		return (ParamList) list;
	}

	public Expression apply(Form2 args) throws EvalException {
		Expression[] items = this.params.items;
		Expression[] values = new Expression[items.length];
		int bound = 0;
		try {
			for (; bound < items.length; bound++)
				values[bound] = ((Symbol) items[bound]).exchangeValue(args.elementAt(bound + 1));
			return this.body.force();
		} finally {
			for (int i = 0; i < bound; i++)
				((Symbol) items[i]).exchangeValue(values[i]);
		}
	}

	@Override
	public Expression force() throws EvalException {
		return this.body.force();
	}
}
