/*
 * Loads shop records once and finds one by code, searching from the index equal to the code and
 * then wrapping round to the start. load must run before findByCode.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class ShopTable {
    public static ShopTable[] entries = null;

    public short code;
    public int[] values;
    public short[] counts;
    public int minValue;
    public int maxValue;

    /** 按 code 查找：先从下标 code 向后找，再从头找到 code 之前；越界返回 null。 */
    public static ShopTable findByCode(int code) {
        // Codes outside 0 to length - 1 return null even when some record carries such a code.
        if (code >= entries.length || code < 0) {
            return null;
        } else {
            int i;
            for (i = code; i < entries.length; ++i) {
                if (entries[i].code == code) {
                    return entries[i];
                }
            }

            for (i = 0; i < code; ++i) {
                if (entries[i].code == code) {
                    return entries[i];
                }
            }

            return null;
        }
    }

    public static void load(String path) {
        if (entries == null) {
            ByteStream reader = TableManager.openTable(path);
            int count = TableManager.skipTableHeader(reader);
            entries = new ShopTable[count];

            for (int i = 0; i < count; ++i) {
                ShopTable entry = new ShopTable();
                entry.code = reader.readShort();
                entry.values = new int[4];
                entry.counts = new short[4];

                // Each of the four slots is an int value followed by a byte count, interleaved in
                // the file. The byte is sign-extended into the short, so stored bytes above 127
                // come out negative.
                for (int j = 0; j < 4; ++j) {
                    entry.values[j] = reader.readInt();
                    entry.counts[j] = reader.readByte();
                }

                // minValue and maxValue close each record after the four slots.
                entry.minValue = reader.readInt();
                entry.maxValue = reader.readInt();
                entries[i] = entry;
            }

            TableManager.closeTable(reader);
        }
    }
}
