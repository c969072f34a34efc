/*
 * Loads rectangle records once and finds one by code, checking first from the index equal to the
 * code. load must run before findByCode.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class TitleTable {
    public static TitleTable[] entries = null;

    public short code;
    public short sourceX;
    public short sourceY;
    public short width;
    public short height;
    public short flags;

    /** 按 code 查找：先从下标 code 向后找，再从头找到 code 之前；越界返回 null。 */
    public static TitleTable findByCode(int code) {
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

            // For code 4 the checks run over indices 4 onward, then 0 to 3.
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
            entries = new TitleTable[count];

            for (int i = 0; i < count; ++i) {
                TitleTable entry = new TitleTable();
                // Each record is six shorts: code, source X, source Y, width, height and flags.
                entry.code = reader.readShort();
                entry.sourceX = reader.readShort();
                entry.sourceY = reader.readShort();
                entry.width = reader.readShort();
                entry.height = reader.readShort();
                entry.flags = reader.readShort();
                entries[i] = entry;
            }

            TableManager.closeTable(reader);
        }
    }
}
