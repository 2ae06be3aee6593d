/**
 * A boolean printed "true" only when it is the TRUE instance, else "false"; its type code is 6,
 * and converting to 6 returns itself.
 */
public class BoolValue extends Expression {

	public static final BoolValue TRUE = new BoolValue();
	public static final BoolValue FALSE = new BoolValue();

	@Override
	public int getTypeCode() {
		return 6;
	}

	@Override
	public void appendExpr(StringBuffer buf) {
		buf.append(this == TRUE ? "true" : "false");
	}

	@Override
	public Expression convert(int code) throws EvalException {
		if (code == 6)
			return this;
		return super.convert(code);
	}
}
