/*
 * Loads per-level tables of twenty ints once and sums their entries over a span of levels. load
 * must run before sumExpRange reads tables.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class LevelExpTable {
    public static LevelExpTable[] tables = null;

    public int level;
    public int[] expTable;

    /**
     * 在 level 匹配的表中累加 fromLvl 到 toLvl 各项的值，每 10 级共用一个表项。
     *
     * @return 累加值，无匹配时为 0
     */
    public static int sumExpRange(int level, int fromLvl, int toLvl) {
        int sum = 0;
        for (int i = 0, n = tables.length; i < n; ++i) {
            // Only the first table with a matching level is used; the break stops the scan after
            // it.
            if (tables[i].level != level) continue;
            for (int lvl = fromLvl; lvl <= toLvl; ++lvl) {
                // Levels 1 to 10 use slot 0, levels 11 to 20 use slot 1, and so on up to slot 19
                // for level 200. For fromLvl 9 and toLvl 12 the sum is 2*expTable[0] +
                // 2*expTable[1]. A fromLvl above toLvl yields 0.
                sum += tables[i].expTable[(lvl - 1) / 10];
            }
            break;
        }
        return sum;
    }

    /**
     * 加载表数据，已加载时直接返回。
     *
     * @param path 數据文件名
     */
    public static void load(String path) {
        if (tables != null) {
            return;
        }
        ByteStream r = TableManager.openTable(path);
        int count = TableManager.skipTableHeader(r);

        tables = new LevelExpTable[count];
        for (int i = 0; i < count; ++i) {
            LevelExpTable t = new LevelExpTable();
            t.level = r.readInt();
            t.expTable = new int[20];
            for (int j = 0; j < 20; ++j) {
                t.expTable[j] = r.readInt();
            }
            tables[i] = t;
        }

        TableManager.closeTable(r);
    }
}
