/**
 * A two-element form: the head symbol at index 0 and one expression at index 1.
 */
public class PairForm extends Form2
{
    public final Expression second;

    public PairForm(Symbol head, Expression second) {
        super(head);
        this.second = second;
    }

    public int size() {
        return 2;
    }

    public Expression elementAt(int index) {
        if (index == 0)
            return super.head;
        if (index == 1)
            return this.second;
        // Any other index fails.
        throw new IllegalArgumentException();
    }
}
