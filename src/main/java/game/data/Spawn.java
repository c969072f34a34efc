/*
 * Loads spawn rows once into a shared static table, each with three offset/flag pairs. After
 * Dialog2 is loaded, init links each row to the Dialog2 entry with the same id. findById checks
 * the row at index pId before falling back to a scan.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class Spawn {

    public static Spawn[] table = null;
    public short           id;
    public short[]         offsets = new short[3];
    public byte[]          flags = new byte[3];
    public Dialog2         info = null;


    /**
     * Returns table[pId] directly when that row holds the id. Otherwise it returns the first row
     * with a matching id, or null when none matches.
     */
    public static Spawn findById(int pId) {
        Spawn vData = null;
        if (pId >= table.length || table[pId].id != pId) {
            for (int vI = 0; vI < table.length; vI++) {
                if (table[vI].id == pId) {
                    return table[vI];
                }
            }
            vData = null;
        } else {
            return table[pId];
        }
        return vData;
    }


    /**
     * Does nothing when Dialog2.table is null, and needs Spawn.table already loaded. If two
     * Dialog2 entries share an id, the later one ends up in info.
     */
    public static void init() {
        if (Dialog2.table != null) {
            for (int vI = 0; vI < Dialog2.table.length; vI++) {
                Spawn vSpawn = findById(Dialog2.table[vI].id);
                if (vSpawn != null) {
                    vSpawn.info = Dialog2.table[vI];
                }
            }
        }
    }


    public static void load(String pFile) {
        if (table != null) ;
        else {
            ByteStream vStream = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vStream);
            table = new Spawn[vCount];
            for (int i = 0; i < vCount; i++) {
                Spawn vData = new Spawn();
                vData.id = vStream.readShort();
                // Offsets and flags alternate in the file: a short and then a byte, three times
                // over.
                for (int j = 0; j < vData.offsets.length; j++) {
                    vData.offsets[j] = vStream.readShort();
                    vData.flags[j] = vStream.readByte();
                }
                table[i] = vData;
            }
            TableManager.closeTable(vStream);
        }
    }


    public Spawn() {
    }
}
