/**
 * A cell reference or range. flags: 1 left column absolute, 2 top row absolute, 4 right column
 * absolute, 8 bottom row absolute, 0x10 no dependency.
 */
public class Rect extends Expression {

	public short top, left, bottom, right, flags;

	public Rect(int top, int left, int bottom, int right, int flags) {
		this.top = (short) top;
		this.left = (short) left;
		this.bottom = (short) bottom;
		this.right = (short) right;
		this.flags = (short) flags;
	}

	@Override
	public int getTypeCode() {
		return 11;
	}

	private boolean isCell() {
		return this.top == this.bottom && this.left == this.right;
	}

	/**
	 * One cell gives its computed value; a range a ParamList of the values row by row.
	 */
	@Override
	public Expression evaluate() {
		Sheet model = GameController.instance.model;
		if (isCell())
			return model.getValue(this.top, this.left);
		int width = this.right - this.left + 1;
		Expression[] values = new Expression[(this.bottom - this.top + 1) * width];
		for (int r = this.top; r <= this.bottom; r++)
			for (int c = this.left; c <= this.right; c++)
				values[(r - this.top) * width + c - this.left] = model.getValue(r, c);
		return new ParamList(values);
	}

	// moves the relative corners
	@Override
	public Expression translate(int dr, int dc) {
		return moved(
			(this.flags & 2) != 0 ? this.top : this.top + dr,
			(this.flags & 1) != 0 ? this.left : this.left + dc,
			(this.flags & 8) != 0 ? this.bottom : this.bottom + dr,
			(this.flags & 4) != 0 ? this.right : this.right + dc);
	}

	// moves rows at or after r by rows and columns at or after c by cols
	@Override
	public Expression adjustRefs(int r, int c, int rows, int cols) {
		return moved(
			this.top >= r ? this.top + rows : this.top,
			this.left >= c ? this.left + cols : this.left,
			this.bottom >= r ? this.bottom + rows : this.bottom,
			this.right >= c ? this.right + cols : this.right);
	}

	private Expression moved(int t, int l, int b, int r) {
		if (t == this.top && l == this.left && b == this.bottom && r == this.right)
			return this;
		return new Rect(t, l, b, r, this.flags);
	}

	@Override
	public Form2 toForm() {
		return new ArrayForm(SpecialForms.INSTANCE.symbols[32], new Expression[] {
			new ShortValue(this.top), new ShortValue(this.left),
			new ShortValue(this.bottom), new ShortValue(this.right), new ShortValue(this.flags) });
	}

	@Override
	public void appendTo(StringBuffer buf) {
		buf.append(GridUtils.cellName(this.top, this.left, this.flags));
		if (!isCell())
			buf.append(':').append(GridUtils.cellName(this.bottom, this.right, this.flags >> 2));
	}
}
