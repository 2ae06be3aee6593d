/**
 * A user-defined function bound to its symbol at construction. apply sets each parameter symbol to
 * the matching call argument, evaluates the body, then puts the earlier values back, so parameters
 * behave as temporary global rebindings.
 */
public class UserFunction extends Operator
{
    public Symbol symbol;
    public ParamList params;
    public Expression body;

    public UserFunction(Symbol symbol, ParamList params, Expression body) {
        this.symbol = symbol;
        this.params = params;
        this.body = body;
        // A failed bind is only logged; the object is still built, unbound.
        try {
            symbol.bind(this);
        } catch (EvalException e) {
            Expression.log("cannot set name " + symbol);
        }
    }

    public Expression apply(Form2 args) throws EvalException {
        int i = this.params.items.length;
        Expression[] values = new Expression[i];
        // Counts exchanged parameters so the restore loop undoes only those.
        int bound = 0;
        try {
            // bind the arguments, remembering the previous values
            for (i = 0; i < this.params.items.length; i++, bound++) {
                // Argument index i + 1 skips the head, so parameter 0 takes element 1.
                values[i] = ((Symbol) this.params.items[i]).exchangeValue(args.elementAt(i + 1));
            }
            Expression result = this.body.force();
            return result;
        } finally {
            // restore the previous bindings, also when an argument is missing or the body fails
            for (i = 0; i < bound; i++)
                ((Symbol) this.params.items[i]).exchangeValue(values[i]);
        }
    }
}
