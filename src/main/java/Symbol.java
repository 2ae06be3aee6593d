/**
 * A name. Its value is NIL until bound; a user function's arguments are bound unevaluated, so
 * evaluating a symbol evaluates what it holds.
 */
public abstract class Symbol extends Expression {

	public Expression value = Expression.NIL;

	/**
	 * True for the names of builtins, which cannot be bound.
	 */
	public abstract boolean isBuiltin();

	@Override
	public int getTypeCode() {
		return 2;
	}

	@Override
	public Expression evaluate() throws EvalException {
		return this.value.evaluate();
	}

	public void bind(Expression v) throws EvalException {
		if (isBuiltin())
			throw new EvalException("cannot bind a builtin name", this);
		this.value = v;
	}

	public Expression exchangeValue(Expression v) {
		Expression old = this.value;
		this.value = v;
		return old;
	}
}
