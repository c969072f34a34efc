package app.table;

/**
 * A palette read by ImageCache: colorCount RGB triples in colors, and the CRC stored with them.
 */
public final class DataChunk {

    public byte[] colors = null;
    public short colorCount = 0;
    public int crc = 0;

    public DataChunk(byte[] data, short flag, int size) {
        this.colors = data;
        this.colorCount = flag;
        this.crc = size;
    }
}
