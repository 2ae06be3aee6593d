/**
 * 16-bit integer expression with type code 7. It has shared instances for 0, 1 and -1, and
 * converts to boolean, long and decimal.
 */
public class ShortValue extends Expression {

	public short value;

	public static final ShortValue ZERO = new ShortValue(0);
	public static final ShortValue ONE = new ShortValue(1);
	public static final ShortValue MINUS_ONE = new ShortValue(-1);

	public ShortValue(int n) {
		// Values outside the short range wrap around: 40000 becomes -25536.
		this.value = (short) n;
	}

	public static ShortValue of(int n) {
		if (n == 0)
			return ZERO;
		if (n == 1)
			return ONE;
		if (n == -1)
			return MINUS_ONE;
		return new ShortValue(n);
	}

	@Override
	public void appendExpr(StringBuffer buf) {
		buf.append(Integer.toString(value));
	}

	@Override
	public int getTypeCode() {
		return 7;
	}

	@Override
	public Expression convert(int code) throws EvalException {
		switch (code) {
			case 6:
				// Any nonzero value converts to TRUE.
				return value == 0 ? BoolValue.FALSE : BoolValue.TRUE;
			case 7:
				return this;
			case 8:
				return new LongValue(this.value);
			case 9:
				return DecimalValue.of(this.value);
		}
		return super.convert(code);
	}
}
