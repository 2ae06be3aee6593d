/**
 * A decimal number, held exactly as a long scaled by SCALE. Printed with no trailing zeros.
 */
public class DecimalValue extends Expression {

	public static final long SCALE = 10000;

	public long value;  // the number times SCALE

	public DecimalValue() {
	}

	/**
	 * Digits past the scale are dropped; a character that is not a digit throws
	 * NumberFormatException.
	 */
	public DecimalValue(String s) {
		boolean negative = s.charAt(0) == '-';
		int start = negative ? 1 : 0;
		int dot = s.indexOf('.');
		if (dot < 0)
			dot = s.length();
		long v = dot > start ? Long.parseLong(s.substring(start, dot)) * SCALE : 0;
		long unit = SCALE;
		for (int i = dot + 1; i < s.length(); i++) {
			int d = Character.digit(s.charAt(i), 10);
			if (d < 0)
				throw new NumberFormatException(s);
			unit /= 10;
			v += d * unit;
		}
		this.value = negative ? -v : v;
	}

	public static DecimalValue of(long n) {
		DecimalValue v = new DecimalValue();
		v.value = n * SCALE;
		return v;
	}

	@Override
	public int getTypeCode() {
		return 9;
	}

	@Override
	public void appendExpr(StringBuffer buf) {
		long v = this.value;
		if (v < 0) {
			buf.append('-');
			v = -v;
		}
		buf.append(v / SCALE);
		String fraction = Long.toString(v % SCALE + SCALE).substring(1);
		int end = fraction.length();
		while (end > 0 && fraction.charAt(end - 1) == '0')
			end--;
		if (end > 0)
			buf.append('.').append(fraction.substring(0, end));
	}

	@Override
	public Expression convert(int code) throws EvalException {
		if (code == 9)
			return this;
		return super.convert(code);
	}
}
