import java.util.Random;

/**
 * A random number that stays the same through recalculation, save and load.
 */
public class Seed extends Expression {

	public final long seed;

	public Seed(long seed) {
		this.seed = seed;
	}

	@Override
	public int getTypeCode() {
		return 13;
	}

	// a number in [0, 1)
	@Override
	public Expression evaluate() {
		DecimalValue v = new DecimalValue();
		v.value = new Random(this.seed).nextInt((int) DecimalValue.SCALE);
		return v;
	}

	@Override
	public Form2 toForm() {
		return new PairForm(SpecialForms.INSTANCE.symbols[47], new LongValue(this.seed));
	}

	@Override
	public void appendTo(StringBuffer buf) {
		buf.append("rand()");
	}
}
