/**
 * An evaluation error carrying the fixed message "circular reference".
 */
public class CycleException extends EvalException {

	public CycleException() {
		super("circular reference");
	}
}
