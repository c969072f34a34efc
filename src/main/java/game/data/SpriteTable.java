/*
 * Loads sprite layout rows once into a shared static table. Each row has a key, flags, width,
 * height and five x/y offset pairs. findByKey looks a row up by key, starting at the key's own
 * index when that index is in range.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class SpriteTable {

    public static SpriteTable[] table = null;
    public short            key;
    public short            flags;
    public short            width;
    public short            height;
    public short[]          xOffsets;
    public short[]          yOffsets;


    public static SpriteTable findByKey(int pKey) {
        SpriteTable vD = null;
        // A key outside 0..table.length-1 has no position to start from, so the whole table is
        // scanned from 0 and the first match is returned, or null if none.
        if ((pKey >= table.length) || (pKey < 0)) {
            for (int vCount = 0; vCount < table.length; vCount++) {
                if (table[vCount].key == pKey) {
                    vD = table[vCount];
                    break;
                }
            }
        } else {
            // For an in-range key, the scan runs from the key's index to the end and then wraps to
            // the start; key 2 in a 6-row table checks 2 to 5, then 0 to 1. Unlike
            // Record.findByKey, key 0 and out-of-range keys are still searched.
            for (int vCount = pKey; vCount < table.length; vCount++) {
                if (table[vCount].key == pKey) {
                    return table[vCount];
                }
            }
            for (int vCount = 0; vCount < pKey; vCount++) {
                if (table[vCount].key == pKey) {
                    return table[vCount];
                }
            }
        }
        return vD;
    }


    public static void load(String pFile) {
        if (table != null) ;
        else {
            ByteStream vStream = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vStream);
            table = new SpriteTable[vCount];
            for (int vI = 0; vI < vCount; vI++) {
                SpriteTable vData = new SpriteTable();
                vData.key = vStream.readShort();
                vData.flags = vStream.readShort();
                vData.width = vStream.readShort();
                vData.height = vStream.readShort();
                vData.xOffsets = new short[5];
                vData.yOffsets = new short[5];
                // The x and y offsets alternate in the file: x0, y0, x1, y1, and so on.
                for (int j = 0; j < 5; j++) {
                    vData.xOffsets[j] = vStream.readShort();
                    vData.yOffsets[j] = vStream.readShort();
                }
                table[vI] = vData;
            }
            TableManager.closeTable(vStream);
        }
    }


    public SpriteTable() {
    }
}
