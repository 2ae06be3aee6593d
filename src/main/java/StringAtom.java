public class StringAtom extends TextValue
{
    private final String text;

    public StringAtom(String text) {
        this.text = text;
    }

    /**
     * Returns the whole stored text, not a single character.
     */
    public String nextChar() {
        return this.text;
    }
}
