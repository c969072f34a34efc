/*
 * Loads category rows once into a shared static table, each with two optional item grants plus exp
 * and gold rewards, and turns a row's grants into Item objects on demand. A zero mod marks an
 * empty slot: size counts the non-zero ones, and get returns null for them.
 */
package game.data;

import android.sowrdlengend.main.dangle.Item;
import app.table.TableManager;
import engine.ByteStream;

public final class CategoryDef {
    public static CategoryDef[] table = null;
    public byte  id;
    /**
     * Paired by position with values; a zero entry here means that slot grants nothing.
     */
    public short[] mods = new short[2];
    public short[] values  = new short[2];
    public int   exp;
    public int   gold;


    /**
     * Skips a count-prefixed run of header bytes before the short record count. Each record holds
     * two mod/value pairs, then the exp and gold rewards.
     */
    public static void load(String pFile) {
        if (table == null) {
            ByteStream vStream = TableManager.openTable(pFile);
            byte vCount = vStream.readByte();
            for (byte vI = 0; vI < vCount; vI++) {
                vStream.readByte();
            }
            short vData = vStream.readShort();
            CategoryDef[] vCategories = new CategoryDef[vData];
            for (int vI = 0; vI < vData; vI++) {
                vCategories[vI] = new CategoryDef();
                vCategories[vI].id = vStream.readByte();
                for (byte vJ = 0; vJ < vCategories[vI].mods.length; vJ++) {
                    vCategories[vI].mods[vJ] = vStream.readShort();
                    vCategories[vI].values[vJ] = vStream.readShort();
                }
                vCategories[vI].exp = vStream.readInt();
                vCategories[vI].gold = vStream.readInt();
            }
            TableManager.closeTable(vStream);
            // table is assigned only after every row is read, so it stays null until loading
            // completes.
            table = vCategories;
        }
    }


    /**
     * Counts the non-zero mods across the two slots, so mods {5, 0} gives 1. The loop bound is
     * fixed at 2, which matches the array size.
     */
    public final int size() {
        int vCount = 0;
        for (int vI = 0; vI < 2; vI++) {
            if (mods[vI] != 0) {
                vCount++;
            }
        }
        return vCount;
    }


    /**
     * Works by slot position rather than by count: with mods {0, 7}, size is 1, get(0) is null and
     * get(1) builds an item. Any index outside 0..1 or any empty slot returns null. Otherwise it
     * builds an Item of kind mods[pIndex], passes values[pIndex] as the fourth argument and passes
     * the result of Item.acquire() as the last.
     */
    public final Item get(int pIndex) {
        return (pIndex < 0) ||
               (pIndex >= 2) ||
               (mods[pIndex] == 0)
               ? null
               : Item.createItemByKindFrom(mods[pIndex], 0, 0, values[pIndex], null, Item.acquire());
    }


    public CategoryDef() {
    }
}
