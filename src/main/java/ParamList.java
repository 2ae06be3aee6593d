import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A list as data: evaluating it gives itself, forcing it runs its items in order, which is how a
 * script runs. Printed quoted, so it reads back as a ParamList.
 */
public class ParamList extends Expression {

	public final Expression[] items;

	public ParamList(Expression[] items) {
		this.items = items;
	}

	// all elements, head included
	public ParamList(Form2 form) {
		this(form, 0, form.size());
	}

	public ParamList(Hashtable table) {
		this.items = new Expression[table.size()];
		Enumeration e = table.elements();
		for (int i = 0; e.hasMoreElements(); i++)
			this.items[i] = (Expression) e.nextElement();
	}

	// elements from..to-1
	public ParamList(Form2 form, int from, int to) {
		this.items = new Expression[to - from];
		for (int i = from; i < to; i++)
			this.items[i - from] = form.elementAt(i);
	}

	@Override
	public int getTypeCode() {
		return 5;
	}

	// forces each item in order; the last result, or NIL when empty
	@Override
	public Expression force() throws EvalException {
		Expression r = Expression.NIL;
		for (int i = 0; i < this.items.length; i++)
			r = this.items[i].force();
		return r;
	}

	// item -> item, a form item becoming its object
	public Hashtable toTable() throws EvalException {
		Hashtable t = Expression.newTable(this.items.length);
		for (int i = 0; i < this.items.length; i++) {
			Expression item = this.items[i];
			if (item.getTypeCode() == 4)
				item = Expression.fromList((Form2) item);
			t.put(item, item);
		}
		return t;
	}

	@Override
	public void appendExpr(StringBuffer buf) {
		buf.append("'(");
		for (int i = 0; i < this.items.length; i++) {
			if (i != 0)
				buf.append(' ');
			this.items[i].appendExpr(buf);
		}
		buf.append(')');
	}
}
