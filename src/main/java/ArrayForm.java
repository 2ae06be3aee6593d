/**
 * A form made of a head symbol and an element array.
 */
public class ArrayForm extends Form2
{
    public final Expression[] items;

    public ArrayForm(Symbol head, Expression[] items) {
        super(head);
        this.items = items;
    }

    public Expression elementAt(int index) {
        // Index 0 is the head, so index 2 reads items[1].
        return index == 0 ? super.head : this.items[index - 1];
    }

    public int size() {
        return this.items.length + 1;
    }
}
