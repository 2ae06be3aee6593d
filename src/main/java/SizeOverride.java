/**
 * The size of one column or row, in 64ths of a character or line. Hashed by index, and equal to
 * anything with the same hash, so a table of them is looked up by Integer.
 */
public class SizeOverride extends Expression {

	public int index;
	public int size;

	public SizeOverride(int index, int size) {
		this.index = index;
		this.size = size;
	}

	// the column letters for dim 0, the row number counted from 1 for dim 1
	public String label(int dim) {
		return dim == 0 ? GridUtils.columnName(this.index) : Integer.toString(this.index + 1);
	}

	@Override
	public Form2 toForm() {
		return new TripleForm(SpecialForms.INSTANCE.symbols[48],
				new ShortValue(this.index), new ShortValue(this.size));
	}

	public int hashCode() {
		return this.index;
	}

	public boolean equals(Object object) {
		return this.hashCode() == object.hashCode();
	}
}
