/*
 * Loads per-level tables of twenty ints once and sums their entries from 1 up to a given value.
 * load must run before sumExpUpTo.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class StatExpTable {
    public static StatExpTable[] tables = null;

    public int level;
    public int[] expTable;

    /**
     * 在 level 匹配的表中累加 1 到 value 各项的值，每 10 共用一个表项。
     *
     * @return 累加值，无匹配时为 0
     */
    public static int sumExpUpTo(int level, int value) {
        int sum = 0;
        for (int i = 0, n = tables.length; i < n; ++i) {
            // Only the first table with a matching level is used.
            if (tables[i].level != level) continue;
            for (int j = 1; j <= value; ++j) {
                // For value 25 the sum is 10*expTable[0] + 10*expTable[1] + 5*expTable[2]. A value
                // of 0 or less yields 0, and values up to 200 stay within the twenty slots.
                sum += tables[i].expTable[(j - 1) / 10];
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

        tables = new StatExpTable[count];
        for (int i = 0; i < count; ++i) {
            StatExpTable t = new StatExpTable();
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
