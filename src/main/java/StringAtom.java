/**
 * Text value returning the string given at construction.
 */
public class StringAtom extends TextValue
{
    private final String text;

    public StringAtom(String text) {
        this.text = text;
    }

    public String getText() {
        return this.text;
    }
}
