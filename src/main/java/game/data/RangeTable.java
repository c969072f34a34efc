/*
 * Loads value bands once and returns the first record whose inclusive band contains a value. load
 * must run before findByRange.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class RangeTable {
    public static RangeTable[] entries = null;

    public int code;
    public int minValue;
    public int maxValue;
    public int bonusA;
    public int bonusB;
    public int bonusC;
    public int bonusD;

    /**
     * 查找 value 落在 [minValue, maxValue] 内的记录。
     *
     * @return 匹配的记录，null表示无匹配
     */
    public static RangeTable findByRange(int value) {
        for (int i = 0, n = entries.length; i < n; ++i) {
            // Records are checked in file order, so overlapping bands resolve to the earlier
            // record. code plays no part in the match.
            if (value >= entries[i].minValue && value <= entries[i].maxValue) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * 加载表数据，已加载时直接返回。
     *
     * @param path 數据文件名
     */
    public static void load(String path) {
        if (entries != null) {
            return;
        }
        ByteStream r = TableManager.openTable(path);
        int count = TableManager.skipTableHeader(r);

        entries = new RangeTable[count];
        for (int i = 0; i < count; ++i) {
            RangeTable t = new RangeTable();
            t.code = r.readInt();
            // The bounds are stored as shorts in the file and widened to int, so each band lies
            // within the short range.
            t.minValue = r.readShort();
            t.maxValue = r.readShort();
            t.bonusA = r.readInt();
            t.bonusB = r.readInt();
            t.bonusC = r.readInt();
            t.bonusD = r.readInt();
            entries[i] = t;
        }

        TableManager.closeTable(r);
    }
}
