/*
 * Plain record of byte and short fields and an int array, with no behavior.
 */
package app.table;

final class TableEntry {
    public byte kind;
    public short bCommandFlag;
    public short bParamNum;
    public byte flag;
    public short bExtra;
    public int[] aValue;
}
