/**
 * Three-element form made of a head and two arguments. Any other index throws
 * IllegalArgumentException.
 */
public class TripleForm extends Form2
{
    public final Expression second;
    public final Expression third;

    public TripleForm(Symbol head, Expression second, Expression third) {
        super(head);
        this.second = second;
        this.third = third;
    }

    public int size() {
        return 3;
    }

    public Expression elementAt(int index) {
        if (index == 0)
            return super.head;
        if (index == 1)
            return this.second;
        if (index == 2)
            return this.third;
        throw new IllegalArgumentException();
    }
}
