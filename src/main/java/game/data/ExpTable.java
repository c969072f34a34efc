/*
 * Reads a table of level records into the static levels array in file order. Each record holds a
 * tier, experience bounds, a rate, a total and a bonus.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class ExpTable {
    public static ExpTable[] levels;
    public byte tier;
    public short minExp;
    public short maxExp;
    public short rate;
    public int total;
    public short bonus;

    static {
        ExpTable.levels = null;
    }

    public  ExpTable() {
        super();
    }

    public static void load(String arg5) {
        // Loads only once; later calls return at once while levels is set. Each record is read as
        // byte, short, short, short, int, short, in that order.
        if(ExpTable.levels == null) {
            ByteStream v1 = TableManager.openTable(arg5);
            int v4 = TableManager.skipTableHeader(v1);
            ExpTable.levels = new ExpTable[v4];
            int v2;
            for(v2 = 0; v2 < v4; ++v2) {
                ExpTable v3 = new ExpTable();
                v3.tier = v1.readByte();
                v3.minExp = v1.readShort();
                v3.maxExp = v1.readShort();
                v3.rate = v1.readShort();
                v3.total = v1.readInt();
                v3.bonus = v1.readShort();
                ExpTable.levels[v2] = v3;
            }

            TableManager.closeTable(v1);
        }
    }
}
