/**
 * Form2 made of its head alone: size 1, element 0 only.
 */
public class SimpleNode extends Form2 {

	public SimpleNode(Symbol a) {
		super(a);
	}

	public int size() {
		return 1;
	}
	
	public Expression elementAt(int i) {
		if (i == 0) return head; 
		throw new IllegalArgumentException();
	}
}
