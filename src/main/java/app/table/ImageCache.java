/*
 * Keeps a table of image entries keyed by id that counts references and loads or frees each
 * entry's bitmaps to match. updateImageRefs is the driver: it changes reference counts, releases
 * unreferenced loaded entries, and loads referenced unloaded ones, either all at once or one per
 * call. Loading reads a pack of bitmaps plus a block table, where each block names one bitmap and
 * a transform; drawBlock and getBlockSize look blocks up through that table. The cursor and
 * loadCursor fields carry enumeration state between calls, and a palette override can be set per
 * entry, which forces a reload.
 */
package app.table;

import engine.BitmapWrapper;
import engine.ByteStream;
import engine.GeneralUtils;
import engine.MathUtils;
import engine.CanvasHolder;
import engine.Painter;

import java.util.Enumeration;
import java.util.Hashtable;

public final class ImageCache {
    public static byte bufferMode = 1;
    public static byte paletteMode = 1;
    public static byte releaseSuppressed = 0;
    public static String resolution = "800x480";
    public static String sptDir = "spt/";
    public static String sprDir = "spr/";
    public static String imgDir = "img/";
    public static String mapDir = "map/";
    public static String uiDir = "ui/";
    public static String basePath = "";
    public static String dataDir = "data/";
    public static String cfgDir = "cfg/";
    public static String bgmDir = "bgm/";
    public static String rootDir = "root/";
    /**
     * Keys are boxed int ids; values are MapData entries, which also live here while unloaded so
     * their reference counts survive.
     */
    public static Hashtable entries = new Hashtable();
    /**
     * Shared enumeration over entries, kept between calls while incremental loading is in progress
     * and reset to null once a pass finishes.
     */
    public static Enumeration cursor = null;
    /**
     * -1 means a load request loads every pending entry in one call; a value of 0 or more switches
     * to incremental loading and counts the table positions visited so far.
     */
    public static int loadCursor = -1;
    /**
     * When 1, drawBlock mirrors blocks horizontally around centerLabel.
     */
    public static int mirrorEnabled = 0;
    public static int centerLabel;
    public static int pivotOffset = 32;
    public static int timer;

    /**
     * Wraps a single id for updateImageRefs and returns its count.
     */
    public static int processImageFlags(int id, byte flags) {
        return updateImageRefs(new short[]{(short) id}, flags);
    }

    /**
     * Bits of flags act in this order: 1 adds a reference to each id, creating an entry if absent;
     * 2 (only when bit 1 is clear) removes one; 8 releases loaded entries with no references; 4
     * loads referenced entries that have no bitmaps. For example, flags 5 references the ids and
     * loads them in the same call. Returns the number released plus the number loaded.
     */
    public static int updateImageRefs(short[] imageIds, byte flags) {
        int count = 0;
        if (imageIds != null) {
            if ((flags & 1) != 0) {
                for (int i = 0; i < imageIds.length; i++) {
                    MapData entry = getEntry(imageIds[i]);
                    if (entry == null) {
                        entry = new MapData();
                        entry.id = imageIds[i];
                        entries.put((int) imageIds[i], entry);
                    }
                    entry.refCount++;
                }
            } else if ((flags & 2) != 0) {
                for (int i = 0; i < imageIds.length; i++) {
                    MapData entry = getEntry(imageIds[i]);
                    entry.refCount--;
                }
            }
        }
        if ((flags & 8) != 0) {
            cursor = entries.elements();
            while (true) {
                MapData entry = null;
                if (cursor.hasMoreElements()) {
                    entry = (MapData) cursor.nextElement();
                }
                if (entry == null) {
                    break;
                }
                // Entries with zero or negative counts are counted even when releaseSuppressed
                // keeps their bitmaps.
                if (entry.refCount <= 0 && entry.bitmaps != null) {
                    if (releaseSuppressed == 0) {
                        GeneralUtils.logIfEnabled(2, "释放图片:" + ((int) entry.id));
                        releaseEntry(entry);
                    }
                    count++;
                }
            }
            cursor = null;
        }
        if ((flags & 4) != 0) {
            if (loadCursor >= 0) {
                if (cursor == null) {
                    cursor = entries.elements();
                }
                int size = entries.size();
                // incremental mode: load at most one pending image per call
                while (loadCursor < size) {
                    MapData entry = null;
                    if (cursor.hasMoreElements()) {
                        entry = (MapData) cursor.nextElement();
                    }
                    loadCursor++;
                    if (entry == null) {
                        break;
                    }
                    if (entry.bitmaps == null && entry.refCount > 0) {
                        GeneralUtils.logIfEnabled(2, "加载图片:" + ((int) entry.id));
                        loadImage(entry);
                        count++;
                        break;
                    }
                }
                // Once the whole table has been visited, incremental mode ends and the next call
                // loads everything at once unless loadCursor is set again.
                if (loadCursor >= size) {
                    loadCursor = -1;
                    cursor = null;
                }
            } else {
                if (cursor == null) {
                    cursor = entries.elements();
                }
                while (true) {
                    MapData entry = null;
                    if (cursor.hasMoreElements()) {
                        entry = (MapData) cursor.nextElement();
                    }
                    if (entry == null) {
                        break;
                    }
                    if (entry.bitmaps == null && entry.refCount > 0) {
                        GeneralUtils.logIfEnabled(2, "加载图片:" + ((int) entry.id));
                        loadImage(entry);
                        count++;
                    }
                }
                cursor = null;
            }
        }
        return count;
    }

    private static MapData getEntry(int id) {
        return (MapData) entries.get(id);
    }

    /**
     * Prepends the resolution string to most directory paths; dataDir, bgmDir and basePath keep
     * their values. With the default, imgDir becomes "800x480img/". Each call prefixes again, so
     * it should run once.
     */
    public static void applyResolutionPrefix() {
        sptDir = resolution + sptDir;
        sprDir = resolution + sprDir;
        imgDir = resolution + imgDir;
        mapDir = resolution + mapDir;
        uiDir = resolution + uiDir;
        cfgDir = resolution + cfgDir;
        rootDir = resolution + rootDir;
    }

    /**
     * Drops the block table and releases every bitmap, leaving the entry in the table with its
     * reference count so a later load pass can reload it.
     */
    private static void releaseEntry(MapData entry) {
        entry.blockTransforms = null;
        entry.blockBitmapIndices = null;
        if (entry.bitmaps != null) {
            GeneralUtils.logIfEnabled(2, "释放图片文件:" + ((int) entry.id));
            for (int i = 0; i < entry.bitmaps.length; i++) {
                BitmapWrapper.release(entry.bitmaps[i]);
                entry.bitmaps[i] = null;
            }
        }
        entry.bitmaps = null;
    }

    /**
     * Draws one block of an image at (x, y); id 0 draws nothing. If the entry is not loaded or the
     * block or its bitmap index is out of range, it logs at level 4 instead, and any exception
     * while drawing is caught and logged.
     */
    public static void drawBlock(CanvasHolder canvas, int imageId, int blockIndex, int x, int y, int anchor) {
        byte transform = 0;
        if (imageId != 0) {
            try {
                MapData entry = getEntry((short) imageId);
                // The byte index is masked with 255 so it reads as 0 to 255 rather than negative.
                if (entry != null && entry.bitmaps != null && entry.blockBitmapIndices.length > blockIndex
                        && entry.bitmaps.length > (entry.blockBitmapIndices[blockIndex] & 255)) {
                    BitmapWrapper bitmap = entry.bitmaps[entry.blockBitmapIndices[blockIndex] & 255];
                    byte blockTransform = entry.blockTransforms[blockIndex];
                    int width = bitmap.getWidth();
                    bitmap.getHeight();
                    // mirror around centerLabel and swap the plain/flipped transform
                    if (mirrorEnabled == 1) {
                        if (blockTransform == 0) {
                            // Reflects the block's left edge about centerLabel, adjusted by the
                            // width and pivotOffset. With centerLabel 400, width 50, pivotOffset
                            // 32 and x 100: -(100 - 400 + 50 - 32) + 400 = 682. Transforms other
                            // than 0 and 4 keep both x and transform.
                            x = -(x - centerLabel + width - pivotOffset) + centerLabel;
                            blockTransform = 4;
                        } else if (blockTransform == 4) {
                            x = -(x - centerLabel + width - pivotOffset) + centerLabel;
                            blockTransform = 0;
                        }
                    }
                    // With rotateMode 1 the block's transform is ignored and the bitmap is drawn
                    // plainly, though a mirrored x still applies.
                    if (Painter.rotateMode != 1) {
                        transform = blockTransform;
                    }
                    if (transform == 0) {
                        Painter.drawBitmap(canvas, bitmap, x, y, 0);
                    } else {
                        Painter.drawBitmapRotated(canvas, bitmap, x, y, transform);
                    }
                } else {
                    GeneralUtils.logIfEnabled(4, "CRES图片未载入:" + imageId + "," + entry.name);
                }
            } catch (Exception e) {
                GeneralUtils.logIfEnabled(4, "drawBlock问题:" + imageId + "," + blockIndex);
            }
        }
    }

    /**
     * Finds an entry whose name equals name; with no match nothing changes. If its palette
     * differs, the new one is stored and the bitmaps are released, so the next load pass decodes
     * them with that palette.
     */
    public static void setImageStateByName(String name, int paletteId) {
        Enumeration elements = entries.elements();
        MapData entry;
        do {
            if (elements.hasMoreElements()) {
                entry = (MapData) elements.nextElement();
            } else {
                entry = null;
            }
            if (entry == null) {
                break;
            }
        } while (entry.name == null || !entry.name.equals(name));
        if (entry != null && entry.paletteId != paletteId) {
            entry.paletteId = (short) paletteId;
            releaseEntry(entry);
        }
    }

    /**
     * Writes the block's bitmap width and height into size[0] and size[1] and returns the same
     * array; id 0 leaves it untouched.
     */
    public static int[] getBlockSize(int imageId, int blockIndex, int[] size) {
        if (imageId != 0) {
            MapData entry = getEntry((short) imageId);
            BitmapWrapper bitmap = entry.bitmaps[entry.blockBitmapIndices[blockIndex] & 255];
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            size[0] = width;
            size[1] = height;
        }
        return size;
    }

    /**
     * Reads a .cmpal file: a colour count, four ignored bytes, three bytes per colour and a CRC.
     * For 16 colours that is 48 colour bytes. Returns null on any failure, which makes loadImage
     * fall back to the palette embedded in the pack.
     */
    private static DataChunk loadPalette(int paletteId) {
        String path = imgDir + paletteId + ".cmpal";
        GeneralUtils.logIfEnabled(2, "载入调色板:" + paletteId);
        DataChunk palette = null;
        try {
            ByteStream stream = ByteStream.openAsset(path);
            short colorCount = (short) stream.readUnsignedShort();
            stream.readInt();
            byte[] colors = stream.readBytes(colorCount * 3);
            int crc = stream.readInt();
            stream.save();
            palette = new DataChunk(colors, colorCount, crc);
        } catch (Exception e) {
        }
        return palette;
    }

    /**
     * Reads a count followed by (id, name) pairs and puts a fresh entry for each; an existing
     * entry with the same id is replaced, which drops its reference count.
     */
    public static void loadImageList() {
        ByteStream stream = ByteStream.openAsset(imgDir + "imglst.dat");
        int count = stream.readInt();
        for (int i = 0; i < count; i++) {
            int id = stream.readInt();
            String name = stream.readString();
            MapData entry = new MapData();
            entry.id = (short) id;
            entry.name = name;
            entries.put(id, entry);
        }
        stream.save();
    }

    /**
     * Does nothing if the entry is already loaded or unreferenced. Otherwise it decodes every
     * bitmap in the .imgpk pack, then reads the matching .bkinfo block table; drawBlock needs
     * both.
     */
    private static void loadImage(MapData entry) {
        DataChunk palette;
        if (entry.bitmaps != null || entry.refCount <= 0) {
            return;
        }
        GeneralUtils.logIfEnabled(2, "读取图片文件:" + ((int) entry.id));
        ByteStream stream = ByteStream.openAsset(imgDir + entry.id + ".imgpk");
        short imageId = entry.id;
        int format = stream.readUnsignedShort();
        short colorCount = 0;
        byte[] colors = null;
        int paletteCrc = 0;
        if (entry.paletteId != 0) {
            palette = loadPalette(entry.paletteId);
        } else {
            palette = null;
        }
        // format 1: one palette shared by all bitmaps of the pack
        if (format == 1) {
            if (palette == null) {
                colorCount = (short) stream.readUnsignedShort();
                stream.readBytes(4);
                colors = stream.readBytes(colorCount * 3);
                paletteCrc = stream.readInt();
            } else {
                int skippedCount = stream.readUnsignedShort();
                stream.skip(4);
                stream.readBytes(skippedCount * 3);
                stream.skip(4);
                colorCount = palette.colorCount;
                colors = palette.colors;
                paletteCrc = palette.crc;
            }
        }
        int bitmapCount = stream.readUnsignedShort();
        entry.bitmaps = new BitmapWrapper[bitmapCount];
        for (int i = 0; i < bitmapCount; i++) {
            int kind = stream.readUnsignedShort();
            // Kinds 0 and 1 hold encoded image bytes that are decoded in place from the stream
            // buffer, then skipped past; any other kind besides 2 reads nothing further.
            if (kind == 1 || kind == 0) {
                long length = stream.readLong();
                entry.bitmaps[i] = BitmapWrapper.decodeBytes(stream.data, stream.position, (int) length);
                stream.skip((int) length);
            } else if (kind == 2) {
                // raw image data: rebuild a PNG file around it
                short width = stream.readShort();
                short height = stream.readShort();
                byte indexed = stream.readByte();
                short chunkColorCount = 0;
                byte[] chunkColors = null;
                int chunkPaletteCrc = 0;
                byte colorType = 6;
                // Indexed bitmaps use the pack palette under format 1 and otherwise carry their
                // own palette inline.
                if (indexed == 1) {
                    colorType = 3;
                    if (format == 1) {
                        chunkColorCount = colorCount;
                        chunkPaletteCrc = paletteCrc;
                        chunkColors = colors;
                    } else {
                        chunkColorCount = (short) stream.readUnsignedShort();
                        stream.readBytes(4);
                        chunkColors = stream.readBytes(chunkColorCount * 3);
                        chunkPaletteCrc = stream.readInt();
                    }
                }
                int dataLength = stream.readInt();
                stream.readBytes(4);
                byte[] imageData = stream.readBytes(dataLength);
                int dataCrc = stream.readInt();
                ByteStream png = ByteStream.createBuffer();
                byte[] signature = {-119, 80, 78, 71, 13, 10, 26, 10};
                byte[] ihdrType = {73, 72, 68, 82};
                byte[] plteType = {80, 76, 84, 69};
                byte[] trnsType = {116, 82, 78, 83};
                byte[] idatType = {73, 68, 65, 84};
                byte[] iendChunk = new byte[12];
                iendChunk[4] = 73;
                iendChunk[5] = 69;
                iendChunk[6] = 78;
                iendChunk[7] = 68;
                iendChunk[8] = -82;
                iendChunk[9] = 66;
                iendChunk[10] = 96;
                iendChunk[11] = -126;
                png.writeBytes(signature);
                // The header chunk length is 13: four bytes each for width and height plus five
                // single bytes.
                png.writeInt(13);
                int ihdrStart = png.position;
                png.writeBytes(ihdrType);
                png.writeInt(width);
                png.writeInt(height);
                png.writeByte((byte) 8);
                png.writeByte(colorType);
                png.writeByte((byte) 0);
                png.writeByte((byte) 0);
                png.writeByte((byte) 0);
                int ihdrEnd = png.position;
                // The CRC covers the chunk type and data, from ihdrStart to ihdrEnd, not the
                // length field.
                png.writeInt(MathUtils.crc32(png.data, ihdrStart, ihdrEnd - ihdrStart));
                if (indexed == 1) {
                    // The palette CRC is copied from the file or palette rather than recomputed,
                    // so it must already match these colours.
                    png.writeInt(chunkColorCount * 3);
                    int plteStart = png.position;
                    png.writeBytes(plteType);
                    png.writeBytes(chunkColors);
                    int plteEnd = png.position;
                    png.writeInt(chunkPaletteCrc);
                    // A one-byte transparency chunk with value 0 follows the palette; its CRC is
                    // computed here.
                    png.writeInt(1);
                    int trnsStart = png.position;
                    png.writeBytes(trnsType);
                    png.writeByte((byte) 0);
                    int trnsEnd = png.position;
                    png.writeInt(MathUtils.crc32(png.data, trnsStart, trnsEnd - trnsStart));
                }
                png.writeInt(imageData.length);
                int idatStart = png.position;
                png.writeBytes(idatType);
                png.writeBytes(imageData);
                int idatEnd = png.position;
                png.writeInt(dataCrc);
                png.writeBytes(iendChunk);
                byte[] pngBytes = png.getBytes();
                try {
                    // If decoding fails the error is logged and this slot stays null while the
                    // other bitmaps still load.
                    entry.bitmaps[i] = BitmapWrapper.decodeBytes(pngBytes, 0, png.position);
                } catch (Exception e) {
                    GeneralUtils.logIfEnabled(2, entry.id + "(" + i + ")[" + e.getMessage() + "]");
                }
                png.save();
            }
        }
        stream.save();
        ByteStream infoStream = ByteStream.openAsset(imgDir + entry.id + ".bkinfo");
        short infoImageId = entry.id;
        int blockCount = infoStream.readUnsignedShort();
        // Each block is a pair of bytes: the bitmap index and the transform that drawBlock uses.
        entry.blockBitmapIndices = new byte[blockCount];
        entry.blockTransforms = new byte[blockCount];
        for (int i = 0; i < blockCount; i++) {
            entry.blockBitmapIndices[i] = infoStream.readByte();
            entry.blockTransforms[i] = infoStream.readByte();
        }
        infoStream.save();
    }

    /**
     * Counts entries that are referenced but have no bitmaps, that is, the ones a load pass would
     * still load.
     */
    public static int countUnloaded() {
        Enumeration elements = entries.elements();
        int count = 0;
        while (true) {
            MapData entry = (MapData) (!elements.hasMoreElements() ? null : elements.nextElement());
            if (entry != null) {
                if (entry.bitmaps == null && entry.refCount > 0) {
                    count++;
                }
            } else {
                return count;
            }
        }
    }

    /**
     * Clears every palette override and releases those entries; reference counts stay, so the next
     * load pass reloads them with their embedded palettes.
     */
    public static void resetImageStates() {
        Enumeration elements = entries.elements();
        while (true) {
            MapData entry = (MapData) (!elements.hasMoreElements() ? null : elements.nextElement());
            if (entry != null) {
                if (entry.paletteId != 0) {
                    entry.paletteId = (short) 0;
                    releaseEntry(entry);
                }
            } else {
                return;
            }
        }
    }
}
