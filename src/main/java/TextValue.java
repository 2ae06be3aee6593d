/**
 * Base for text expressions with type code 10: quoted in expression form, raw when indented, and
 * parsed into a short, long or decimal on conversion.
 */
public abstract class TextValue extends Expression {

	public abstract String getText();

	@Override
	public int getTypeCode() {
		return 10;
	}
	
	@Override
	public void appendExpr(StringBuffer buf) {
		buf.append('\"');
		buf.append(getText());
		buf.append('\"');
	}

	@Override
	public void appendIndented(StringBuffer buf, int ident) {
		buf.append(getText());
	}

	@Override
	public Expression convert(int code) throws EvalException {
		switch (code) {
			case 10:
				return this;
			case 7:
				// Text that isn't a valid short makes parseShort throw NumberFormatException.
				return ShortValue.of(Short.parseShort(getText()));
			case 8:
				return new LongValue(Long.parseLong(getText()));
			case 9:
				return new DecimalValue(getText());
		}
		return super.convert(code);
	}
	
}
