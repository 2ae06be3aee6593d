/**
 * Holds a TaggedValue and an int position. Both fields are public and mutable.
 */
public class NodeRef
{
    public TaggedValue node;
    public int position;

    public NodeRef(TaggedValue node, int position) {
        this.node = node;
        this.position = position;
    }
}
