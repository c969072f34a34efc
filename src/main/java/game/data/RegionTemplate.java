/*
 * Loads region records once and finds the first record whose inclusive X span and kind both match.
 * load must run before find.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class RegionTemplate {
    public static RegionTemplate[] entries = null;

    public short minX;
    public short maxX;
    public byte kind;
    public int code;
    public int[] params;
    public int reward;

    /**
     * 查找 x 落在 [minX, maxX] 内且 kind 等于 type 的记录。
     *
     * @return 匹配的记录，null表示无匹配
     */
    public static RegionTemplate find(int x, int type) {
        for (int i = 0; i < entries.length; ++i) {
            RegionTemplate t = entries[i];
            // kind is a byte, so a type outside -128 to 127 never matches. Where spans overlap,
            // the earlier record wins.
            if (x >= t.minX && x <= t.maxX && t.kind == type) {
                return t;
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

        entries = new RegionTemplate[count];
        for (int i = 0; i < count; ++i) {
            RegionTemplate t = new RegionTemplate();
            t.minX = r.readShort();
            t.maxX = r.readShort();
            t.kind = r.readByte();
            t.code = r.readInt();

            // In each record, two int parameters follow the code, and the reward comes after them.
            t.params = new int[2];
            for (int j = 0; j < 2; ++j) {
                t.params[j] = r.readInt();
            }

            t.reward = r.readInt();
            entries[i] = t;
        }

        TableManager.closeTable(r);
    }
}
