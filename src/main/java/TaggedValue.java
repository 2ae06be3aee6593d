/**
 * A cell: its row and column, the value typed into it, the result computed from that value, and
 * flags. The low two bits of flags pick the describe() format, and the whole flags value is passed
 * on to the indented printers.
 */
public class TaggedValue extends Expression
{
    public short row;
    public short col;
    public Expression result;
    public Expression value;
    public short flags;

    public TaggedValue(int row, int col, Expression value, int flags) {
        // Row, column and flags are narrowed to short, so values outside -32768..32767 wrap around.
        this.row = (short) row;
        this.col = (short) col;
        this.value = value;
        this.result = Expression.NIL;
        this.flags = (short) flags;
    }

    public String describe() {
        // A flag value of 1 uses the value's toString and 2 uses formatValue. A value of 0 or 3
        // prints result, which the constructor sets to NIL.
        int vt = this.flags & 3;
        if (vt == 1)
            return this.value.toString();
        if (vt == 2)
            return this.formatValue();
        return this.result.toIndentedText(this.flags);
    }

    public final boolean isResultNil() {
        return this.result == Expression.NIL;
    }

    // true for value types that are printed with a leading '='
    public final boolean isFormula() {
        // Code 14 is also what TaggedValue itself reports, so a nested TaggedValue gets the '='
        // prefix.
        switch (this.value.getTypeCode()) {
        case 12:
        case 11:
        case 2:
        case 3:
        case 4:
        case 5:
        case 13:
        case 14:
        case 15:
        case 16:
            return true;
        default:
        }
        return false;
    }

    public String formatValue() {
        StringBuffer output = new StringBuffer(40);
        if (this.isFormula()) {
            output.append('=');
            this.value.appendTo(output);
        } else {
            this.value.appendIndented(output, this.flags);
        }
        return output.toString();
    }

    public int getTypeCode() {
        return 14;
    }

    public Form2 toForm() {
        // The list layout is head, row, column, value, flags. fromList reads the numeric slots back
        // in the same order.
        return new ArrayForm(SpecialForms.INSTANCE.symbols[31],
                new Expression[] { new ShortValue(this.row), new ShortValue(this.col), this.value, new ShortValue(this.flags) });
    }

    public static Expression fromList(Form2 list) throws EvalException {
        // A slot that is not a ShortValue throws ClassCastException here.
        short row = ((ShortValue) list.firstArg()).value;
        short col = ((ShortValue) list.secondArg()).value;
        Expression value = Sheet.resolveRefs(list.thirdArg(), row, col);
        short flags = ((ShortValue) list.argAt(4)).value;
        return new TaggedValue(row, col, value, flags);
    }

    public int hashCode() {
        // The row goes in the high 16 bits and the column in the low 16 bits. For example, row 1
        // and column 2 give 65538.
        return this.row << 16 | this.col;
    }

    public boolean equals(Object object) {
        // Equality compares only hashes, so result, value and flags are ignored.
        return this.hashCode() == object.hashCode();
    }
}
