/*
 * Plain holder of an id, a flag byte and a byte array.
 */
package app.table;

final class ImageSlot {
    public short id;
    public byte flags;
    public byte[] data;
}
