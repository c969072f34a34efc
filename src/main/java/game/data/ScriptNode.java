/*
 * Loads script nodes once, then links each node to its parent by a code lookup in a second pass.
 * resolveStep maps a node's kind to a ScriptStep, so ScriptStep must be loaded before resolveStep
 * is called.
 */
package game.data;

import app.table.TableManager;
import app.table.ImageCache;
import engine.ByteStream;
import engine.SoundPlayer;

public final class ScriptNode {
    public static ScriptNode[] entries = null;

    public byte code;
    public byte kind;
    byte parentCode;
    public ScriptNode parent;
    public SoundPlayer script;

    /**
     * 按 code 查找，先检查下标 code 处，再遍历其余记录。
     *
     * @return 匹配的记录，null表示无匹配
     */
    public static ScriptNode findByCode(int code) {
        // Codes outside 0 to length - 1 return null even if some record carries that code.
        if (code < 0 || code >= entries.length) {
            return null;
        }
        if (code < entries.length && entries[code].code == code) {
            return entries[code];
        }
        // For code 3 the checks run over index 3, then 0 to 2, then 3 onward.
        for (int i = 0; i < code; ++i) {
            if (entries[i].code == code) {
                return entries[i];
            }
        }
        for (int i = code; i < entries.length; ++i) {
            if (entries[i].code == code) {
                return entries[i];
            }
        }
        return null;
    }

    /**
     * @return 以 kind 查得的 ScriptStep
     */
    public final ScriptStep resolveStep() {
        return ScriptStep.findByCode(kind);
    }

    /**
     * 加载表数据，并按 parentCode 关联父节点。
     *
     * @param path 數据文件名
     */
    public static void load(String path) {
        if (entries != null) {
            return;
        }
        // Opens the file through ByteStream.openAsset under ImageCache.dataDir and ends with save,
        // rather than using TableManager's open and close calls.
        ByteStream r = ByteStream.openAsset(ImageCache.dataDir + path);
        int count = TableManager.skipTableHeader(r);
        entries = new ScriptNode[count];

        for (int i = 0; i < count; ++i) {
            ScriptNode n = new ScriptNode();
            n.code = r.readByte();
            n.kind = r.readByte();
            n.parentCode = r.readByte();
            entries[i] = n;
        }

        r.save();

        // Links are made only after every record is read, so a parent that appears later in the
        // file is still found. A parentCode of 0 means no parent, and an unknown code leaves
        // parent null.
        for (int i = 0; i < entries.length; ++i) {
            if (entries[i].parentCode != 0) {
                ScriptNode p = findByCode(entries[i].parentCode);
                entries[i].parent = p;
            } else {
                entries[i].parent = null;
            }
        }
    }
}
