/*
 * Loads rules keyed by three byte values once into a shared static table. It can find the first
 * row that matches all three keys and can zero every row's flag. flag is not read from the file,
 * so it is 0 after loading.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class KeyedRule {
    public static KeyedRule[] table = null;
    public short id;
    public byte  kind;
    public byte  keyA;
    public byte  keyB;
    public byte  keyC;
    public short valueA;
    public short valueB;
    public byte  flag;
    public byte  level;


    /**
     * Scans linearly and stops at the first row where keyA, keyB and keyC all match; returns null
     * if none does. The int arguments are compared against signed bytes, so a key stored as the
     * byte for 200 reads back as -56 and only matches a -56 argument.
     */
    public static KeyedRule findByKeys(int pKeyA, int pKeyB, int pKeyC) {
        KeyedRule vD = null;
        for (int vI = 0; vI < table.length; vI++) {
            if (table[vI].keyA == pKeyA &&
                    table[vI].keyB == pKeyB &&
                    table[vI].keyC == pKeyC) {
                vD = table[vI];
                break;
            }
        }
        return vD;
    }


    /**
     * Needs load to have run first; sets flag back to 0 on every row.
     */
    public static void clearFlags() {
        for (int vI = 0; vI < table.length; vI++) {
            table[vI].flag = 0;
        }
    }


    public static void load(java.lang.String pFile) {
        // When table is already set, this branch does nothing, so the file is read only once.
        if (table != null) ;
        else {
            ByteStream vStream = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vStream);
            table = new KeyedRule[vCount];
            for (int vI = 0; vI < vCount; vI++) {
                table[vI] = new KeyedRule();
                table[vI].id = vStream.readShort();
                table[vI].kind = (byte)vStream.readByte();
                table[vI].keyA = (byte)vStream.readByte();
                table[vI].keyB = (byte)vStream.readByte();
                table[vI].keyC = (byte)vStream.readByte();
                table[vI].valueA = vStream.readShort();
                table[vI].valueB = vStream.readShort();
                table[vI].level = (byte)vStream.readByte();
            }
            TableManager.closeTable(vStream);
        }
    }


    public KeyedRule() {
    }
}
