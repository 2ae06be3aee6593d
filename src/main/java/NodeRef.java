/**
 * Holds a cell waiting for recalculation and its depth level. Both fields are public and mutable.
 */
public class NodeRef
{
    public TaggedValue cell;
    public int depth;

    public NodeRef(TaggedValue cell, int depth) {
        this.cell = cell;
        this.depth = depth;
    }
}
