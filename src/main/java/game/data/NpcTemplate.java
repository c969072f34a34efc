/*
 * Loads NPC records once and, for each one, builds a matching UnitInfo stored at the same index in
 * sprites, so templates[i] and sprites[i] describe the same record. levelOf and spriteOf search
 * templates by code and use the found index, so the two arrays must stay parallel. load must run
 * before either lookup.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class NpcTemplate {
    public static NpcTemplate[] templates = null;
    public static UnitInfo[] sprites = null;

    public byte code;
    public byte kind;
    public String title;
    public String text;
    public byte flag;
    public int posX;
    public byte[] keys;
    public int[] values;
    public short width;
    public int posY;
    public byte level;

    /** 按 code 查找：先从下标 code 向后找，再从头找到 code 之前；没有则返回 -1。 */
    public static int levelOf(int code) {
        // Starting at index code finds a record whose code matches its position in one step. For
        // example, code 7 checks index 7 onward, then 0 to 6.
        for (int i = code; i < templates.length; ++i) {
            if (templates[i].code == code) {
                return templates[i].level;
            }
        }
        // The length bound keeps this loop inside the array when code exceeds the record count.
        for (int i = 0; i < code && i < templates.length; ++i) {
            if (templates[i].code == code) {
                return templates[i].level;
            }
        }
        return -1;
    }

    /** 加载表数据，并为每条记录生成对应的 UnitInfo。 */
    public static void load(String path) {
        if (templates != null) {
            return;
        }
        ByteStream r = TableManager.openTable(path);
        int count = TableManager.skipTableHeader(r);

        templates = new NpcTemplate[count];
        sprites = new UnitInfo[count];

        for (int i = 0; i < count; ++i) {
            NpcTemplate t = new NpcTemplate();
            t.code = r.readByte();
            t.kind = r.readByte();
            t.title = r.readString();
            t.text = r.readString();
            t.flag = r.readByte();
            t.posX = r.readInt();

            // The two key/value pairs are stored interleaved in the file, a byte then an int for
            // each.
            t.keys = new byte[2];
            t.values = new int[2];
            for (int k = 0; k < 2; ++k) {
                t.keys[k] = r.readByte();
                t.values[k] = r.readInt();
            }

            t.width = r.readShort();
            t.posY = r.readInt();
            t.level = r.readByte();

            UnitInfo s = new UnitInfo();
            // Only the first key/value pair reaches the UnitInfo stats; the second pair stays on
            // the template. posX and posY go into extraStats, and limit, flags and kind are fixed
            // values.
            s.spriteX = t.code;
            s.label = t.title;
            s.description = t.text;
            s.level = t.kind;
            s.limit = 1;
            s.extraStats = new int[2];
            s.extraStats[0] = t.posX;
            s.extraStats[1] = t.posY;
            s.iconId = t.flag;
            s.stats[0] = t.keys[0];
            s.stats[1] = t.values[0];
            s.stats[2] = 0;
            s.stats[3] = 0;
            s.width = t.width;
            s.flags = 5;
            s.kind = 6;

            sprites[i] = s;
            templates[i] = t;
        }

        TableManager.closeTable(r);
    }

    /** 按 code 查找对应的 UnitInfo，没有则返回 null。 */
    public static UnitInfo spriteOf(int code) {
        // A code at or beyond the record count cannot serve as a starting index, so the whole
        // array is scanned from the start.
        if (code >= templates.length) {
            for (int i = 0; i < templates.length; ++i) {
                if (templates[i].code == code) {
                    return sprites[i];
                }
            }
            return null;
        }

        for (int i = code; i < templates.length; ++i) {
            if (templates[i].code == code) {
                return sprites[i];
            }
        }
        for (int i = 0; i < code; ++i) {
            if (templates[i].code == code) {
                return sprites[i];
            }
        }
        return null;
    }
}
