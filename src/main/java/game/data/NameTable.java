/*
 * Loads code/text pairs once into a static array and returns the text for a code by a linear scan.
 * load must run before textOf.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class NameTable {
    public static NameTable[] entries = null;

    public short code;
    public String text;

    /**
     * 按 code 查找文本。
     *
     * @return 对应文本，null表示无匹配
     */
    public static String textOf(int code) {
        for (int i = 0, n = entries.length; i < n; ++i) {
            // The short code is widened for the comparison, so an int outside the short range
            // never matches. With duplicate codes the first record wins.
            if (entries[i].code == code) {
                return entries[i].text;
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

        entries = new NameTable[count];
        for (int i = 0; i < count; ++i) {
            NameTable e = new NameTable();
            e.code = r.readShort();
            e.text = r.readString();
            entries[i] = e;
        }

        TableManager.closeTable(r);
    }
}
