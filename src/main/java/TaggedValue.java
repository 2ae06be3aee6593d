/**
 * Wraps a value with start and end positions and flags. The low two bits of flags pick the
 * describe() format, and the whole flags value is passed on to the indented printers.
 */
public class TaggedValue extends Expression
{
    public short start;
    public short end;
    public Expression kind;
    public Expression value;
    public short flags;

    public TaggedValue(int start, int end, Expression value, int flags) {
        // Start, end and flags are narrowed to short, so values outside -32768..32767 wrap around.
        this.start = (short) start;
        this.end = (short) end;
        this.value = value;
        this.kind = Expression.NIL;
        this.flags = (short) flags;
    }

    public String describe() {
        // A flag value of 1 uses the value's toString and 2 uses formatValue. A value of 0 or 3
        // prints kind, which the constructor sets to NIL.
        int vt = this.flags & 3;
        if (vt == 1)
            return this.value.toString();
        if (vt == 2)
            return this.formatValue();
        return this.kind.toIndentedText(this.flags);
    }

    public final boolean isKindNil() {
        return this.kind == Expression.NIL;
    }

    // true for value types that are printed with a leading '='
    public final boolean nextToken() {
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
        if (this.nextToken()) {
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

    public Form2 toList2() {
        // The list layout is head, start, end, value, flags. fromList reads the numeric slots back
        // in the same order.
        return new ArrayForm(SpecialForms.INSTANCE.symbols[31],
                new Expression[] { new ShortValue(this.start), new ShortValue(this.end), this.value, new ShortValue(this.flags) });
    }

    public static Expression fromList(Form2 list) throws EvalException {
        list.size();
        // A slot that is not a ShortValue throws ClassCastException here.
        short st = ((ShortValue) list.firstArg()).value;
        short nd = ((ShortValue) list.secondArg()).value;
        Expression arg = Sheet.resolveRefs(list.thirdArg(), st, nd);
        short vt = ((ShortValue) list.argAt(4)).value;
        return new TaggedValue(st, nd, arg, vt);
    }

    public int hashCode() {
        // Start goes in the high 16 bits and end in the low 16 bits. For example, start=1 and
        // end=2 gives 65538.
        return this.start << 16 | this.end;
    }

    public boolean equals(Object object) {
        // Equality compares only hashes, so kind, value and flags are ignored.
        return this.hashCode() == object.hashCode();
    }
}
