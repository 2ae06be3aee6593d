/**
 * Expression with type code 16 that computes its result from a Form2.
 */
public abstract class Operator extends Expression {

	public abstract Expression apply(Form2 list) throws EvalException;

	@Override
	public int getTypeCode() {
		return 16;
	}
}
