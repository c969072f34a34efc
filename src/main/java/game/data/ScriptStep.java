/*
 * Loads script steps once and finds a step by code, searching first from the index equal to the
 * code. load must run before findByCode.
 */
package game.data;

import app.table.TableManager;
import app.table.ImageCache;
import engine.ByteStream;

public final class ScriptStep {
    public static ScriptStep[] entries = null;

    public byte code;
    public String label;
    public byte flag;

    /**
     * 按 code 查找：先从下标 code 向后找，再从头找到 code 之前。
     *
     * @return 匹配的记录，null表示无匹配
     */
    public static ScriptStep findByCode(int code) {
        for (int i = code; i < entries.length; ++i) {
            if (entries[i].code == code) {
                return entries[i];
            }
        }
        // The length bound stops the wrap-around scan at the array end when code exceeds the
        // record count. For example, code 5 with 8 records checks 5 to 7, then 0 to 4.
        for (int i = 0; i < code && i < entries.length; ++i) {
            if (entries[i].code == code) {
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
        // Reads through ByteStream.openAsset under ImageCache.dataDir and finishes with save, not
        // with TableManager's close call.
        ByteStream r = ByteStream.openAsset(ImageCache.dataDir + path);
        int count = TableManager.skipTableHeader(r);
        entries = new ScriptStep[count];

        for (int i = 0; i < count; ++i) {
            ScriptStep s = new ScriptStep();
            s.code = r.readByte();
            s.label = r.readString();
            s.flag = r.readByte();
            entries[i] = s;
        }

        r.save();
    }
}
