/*
 * Loads a table of byte codes and strings into two parallel static arrays, where codes[i] belongs
 * to strings[i].
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class StringTable {
    public static byte[] codes;
    public static String[] strings;

    static {
        StringTable.codes = null;
        StringTable.strings = null;
    }

    public  StringTable() {
        super();
    }

    public static void load(String arg7) {
        // Guarded on strings, so the table is read at most once. Both arrays take their size from
        // the record count in the header.
        if(StringTable.strings == null) {
            ByteStream v0 = TableManager.openTable(arg7);
            int v2 = TableManager.skipTableHeader(v0);
            StringTable.codes = new byte[v2];
            StringTable.strings = new String[v2];
            int v1;
            for(v1 = 0; v1 < v2; ++v1) {
                StringTable.codes[v1] = v0.readByte();
                StringTable.strings[v1] = v0.readString();
            }

            TableManager.closeTable(v0);
        }
    }
}
