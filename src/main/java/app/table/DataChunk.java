package app.table;

/**
 * A byte buffer with flags; size is kept separate from data.length.
 */
public final class DataChunk {

    public byte[] data = null;
    public short flags = 0;
    public int size = 0;

    public DataChunk(byte[] data, short flag, int size) {
        this.data = data;
        this.flags = flag;
        this.size = size;
    }
}
