/**
 * Long integer expression with type code 8, printed with an L suffix, which converts to itself or
 * to a decimal.
 */
public class LongValue extends Expression {

	public long value;

	public LongValue() {
	}

	public LongValue(long n) {
		this.value = n;
	}

	@Override
	public int getTypeCode() {
		return 8;
	}

	@Override
	public void appendExpr(StringBuffer buf) {
		buf.append(Long.toString(value));
		buf.append('L');
	}

	@Override
	public Expression convert(int code) throws EvalException {
		switch (code) {
			case 8:
				return this;
			case 9:
				return DecimalValue.of(this.value);
		}
		// Any other code falls back to Expression.
		return super.convert(code);
	}
}
