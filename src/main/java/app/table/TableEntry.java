package app.table;

/**
 * Plain data holder with no behaviour; fields are set directly by callers.
 */
final class TableEntry {
    public byte kind;
    public short width;
    public short height;
    public byte flag;
    public short count;
    public int[] values;
}
