/**
 * A malformed formula.
 */
public class FormulaException extends EvalException {

	public FormulaException(String message) {
		super(message);
	}
}
