/*
 * Loads title texts from a table into the static titles array in file order, one kind byte and one
 * string per record.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class TitleText {
    public static TitleText[] titles;
    public byte kind;
    public String text;

    static {
        TitleText.titles = null;
    }

    public  TitleText() {
        super();
    }

    public static void load(String arg5) {
        // Reads at most once; later calls keep the first loaded array even if given another path.
        if(TitleText.titles == null) {
            ByteStream v1 = TableManager.openTable(arg5);
            int v4 = TableManager.skipTableHeader(v1);
            TitleText.titles = new TitleText[v4];
            int v2;
            for(v2 = 0; v2 < v4; ++v2) {
                TitleText v3 = new TitleText();
                v3.kind = v1.readByte();
                v3.text = v1.readString();
                TitleText.titles[v2] = v3;
            }

            TableManager.closeTable(v1);
        }
    }
}
