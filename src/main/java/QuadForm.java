/**
 * A four-element form holding a head symbol and three expressions at indices 1 to 3, size fixed at
 * 4.
 */
public class QuadForm extends Form2
{
    public final Expression second;
    public final Expression third;
    public final Expression fourth;

    public QuadForm(Symbol head, Expression second, Expression third, Expression fourth) {
        super(head);
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    public int size() {
        return 4;
    }

    public Expression elementAt(int index) {
        if (index == 0)
            return super.head;
        if (index == 1)
            return this.second;
        if (index == 2)
            return this.third;
        if (index == 3)
            return this.fourth;
        // Indices outside 0..3 throw rather than return null.
        throw new IllegalArgumentException();
    }
}
