package app.table;

import engine.BitmapWrapper;

final class MapData {
    public BitmapWrapper[] rects;
    public short flags;
    public short mapId;
    public String title;
    public short layerCount;
    public byte[] tileData;
    public byte[] attrData;
    /**
     * A new map starts with no flags set and no title.
     */
    public MapData() {
      flags = 0;
      title = null;
    }
}
