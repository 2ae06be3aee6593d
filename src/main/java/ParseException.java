/**
 * Parsing exception to be thrown from parse input methods.
 */
public class ParseException extends Exception
{

  public ParseException(String message)
  {
    // lineNumber counts from 0, so 1 is added for a human line number.
    super(message + ", line: " + (Expression.lineNumber + 1));
  }

}
