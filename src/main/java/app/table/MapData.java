package app.table;

import engine.BitmapWrapper;

final class MapData {
    public BitmapWrapper[] bitmaps;
    public short paletteId;
    public short id;
    public String name;
    public short refCount;
    public byte[] blockBitmapIndices;
    public byte[] blockTransforms;
    /**
     * An image cache entry; a new one has palette 0 and no name.
     */
    public MapData() {
      paletteId = 0;
      name = null;
    }
}
