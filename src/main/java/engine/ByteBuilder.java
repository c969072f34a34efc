/*
 * Pairs a fixed byte array with its capacity, a length starting at zero, and an offset.
 */
package engine;

public final class ByteBuilder {
    public byte[] data = null;
    public int length;
    public int capacity;
    public int offset = 0;

    public ByteBuilder(int capacity) {
        this.data = new byte[capacity];
        this.capacity = capacity;
        this.length = 0;
    }
}
