/*
 * Loads shop rows once into a shared static table. Each row has a byte id, optional slot pairs of
 * item id and count, and a list of action strings. Rows are reached by position with get or by id
 * with findById.
 */
package game.data;

import app.table.GameConfig;
import app.table.TableManager;
import engine.ByteStream;

public final class ShopDef {
    public static ShopDef[] table = null;
    /**
     * Sets the size of each shop's itemIds and counts. Instances keep the size in force when
     * they were constructed.
     */
    public static int        slotCount = 4;
    public int               id;
    public java.lang.String[] actions;
    public int[]             itemIds = new int[slotCount];
    public int[]             counts = new int[slotCount];


    /**
     * Returns the row at this position, not by id. The index must be within the table.
     */
    public static ShopDef get(int index) {
        return table[index];
    }


    public static ShopDef findById(int pId) {
        for (int vI = 0; vI < table.length; vI++) {
            if (table[vI].id == pId) {
                return table[vI];
            }
        }
        return null;
    }


    public static void load(java.lang.String pFile) {
        if (table != null) ;
        else {
            ByteStream vTable = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vTable);
            table = new ShopDef[vCount];
            for (int vI = 0; vI < vCount; vI++) {
                ShopDef vShop = new ShopDef();
                // The id is read as a byte and cast to byte, so it lands in -128..127 before being
                // widened to int.
                vShop.id = (byte)vTable.readByte();
                // Slot data is present only when GameConfig.version is at least 1041. For lower
                // versions the record goes straight to the action count, and the slot arrays stay
                // all zero.
                if (GameConfig.version >= 1041) {
                    for (int j = 0; j < slotCount; j++) {
                        // Each slot is a short item id followed by an int count; the short cast
                        // keeps item ids in -32768..32767.
                        vShop.itemIds[j] = (short)vTable.readShort();
                        vShop.counts[j] = vTable.readInt();
                    }
                }
                // The action count is a signed byte, so a row holds at most 127 action strings.
                byte vActionCount = (byte)vTable.readByte();
                vShop.actions = new java.lang.String[vActionCount];
                for (int j = 0; j < vActionCount; j++) {
                    vShop.actions[j] = vTable.readString();
                }
                table[vI] = vShop;
            }
        }
    }


    public ShopDef() {
    }
}
