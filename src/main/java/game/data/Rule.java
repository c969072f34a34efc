/*
 * Loads rules once into a shared static table and keeps each row's loaded value in baseValue, so
 * resetValues can restore it after value changes. Rows are found by id, or counted by group, with
 * linear scans.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class Rule {
    public static Rule[] table = null;
    public short  id;
    public byte   kind;
    public byte   level;
    public byte   group;
    public byte   baseValue;
    /**
     * load overwrites this default of 3, so it only shows on rows created outside load.
     */
    public byte   value = (byte)3;


    /**
     * Returns 0 when table has not been loaded, whereas findById and resetValues need table to be
     * set.
     */
    public static int countByGroup(int pGroup) {
        int vCount = 0;
        if (table != null) {
            int vI = 0;
            for (; vI < table.length; vI++) {
                if (table[vI].group == pGroup) {
                    vCount++;
                }
            }
        }
        return vCount;
    }


    public static void resetValues() {
        for (int vI = 0; vI < table.length; vI++) {
            table[vI].value = table[vI].baseValue;
        }
    }


    public static Rule findById(int pId) {
        for (int vI = 0; vI < table.length; vI++) {
            Rule vD = table[vI];
            if (vD.id == pId) {
                return vD;
            }
        }
        return null;
    }


    public static void load(String pFile) {
        if (table != null) ;
        else {
            ByteStream vStream = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vStream);
            table = new Rule[vCount];
            for (int vI = 0; vI < vCount; vI++) {
                table[vI] = new Rule();
                table[vI].id = (short)vStream.readShort();
                table[vI].kind = (byte)vStream.readByte();
                table[vI].level = (byte)vStream.readByte();
                table[vI].group = (byte)vStream.readByte();
                // baseValue takes a copy of the loaded value here, so later changes to value leave
                // the file's number available for resetValues.
                table[vI].value = (byte)vStream.readByte();
                table[vI].baseValue = table[vI].value;
            }
            TableManager.closeTable(vStream);
        }
    }


    public Rule() {
    }
}
