/**
 * Exception to be used in interpreter, in runtime.
 */
public class EvalException extends Exception
{

  public EvalException(String message, Expression s_exp)
  {
    // The printed form of the offending expression is appended for context.
    super(message + ", s-exp=" + s_exp.toString());
  }

  public EvalException(String message)
  {
    super(message);
  }

}
