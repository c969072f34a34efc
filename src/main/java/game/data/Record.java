/*
 * Loads records of a short key and three short coordinates once into a shared static table, and
 * finds them by key. load must run before findByKey, which reads table without a null check.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class Record {

    public static Record[] table = null;
    public short           key;
    public short           x;
    public short           y;
    public short           z;


    public static Record findByKey(int pKey) {
        // Only keys from 1 to table.length - 1 are searched. Key 0, negative keys and keys at or
        // past the table length return null even if some row holds them.
        if ((pKey < table.length) && (pKey > 0)) {
            // Scans from the key's own position to the end, then wraps to the positions before it,
            // so a row stored at its key's index is found on the first check.
            for (int vCount = pKey; vCount < table.length; vCount++) {
                if (table[vCount].key == pKey) {
                    return table[vCount];
                }
            }
            for (int vCount = 0; vCount < pKey; vCount++) {
                if (table[vCount].key == pKey) {
                    return table[vCount];
                }
            }
        }
        return null;
    }


    public static void load(String pFile) {
        if (table != null) ;
        else {
            ByteStream vStream = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vStream);
            table = new Record[vCount];
            for (int vI = 0; vI < vCount; vI++) {
                Record vData = new Record();
                vData.key = vStream.readShort();
                vData.x = vStream.readShort();
                vData.y = vStream.readShort();
                vData.z = vStream.readShort();
                table[vI] = vData;
            }
            TableManager.closeTable(vStream);
        }
    }


    public Record() {
    }
}
