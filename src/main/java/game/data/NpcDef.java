/*
 * Loads NPC definitions once into a shared static table and looks them up by id. indexOf returns a
 * position, findById returns the row, and rankLevel returns the exp of the MonsterDef whose id
 * equals the row's model. Each record has a fixed layout: scalar fields, two model id/type pairs,
 * two recolor/retexture pairs, a respawn value and five head/body item pairs. The lookups read
 * table without a null check, so load must run first.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class NpcDef {
    public static NpcDef[] table = null;
    public int       id;
    public short     model;
    public String    name;
    public short     size;
    public short     attackAnim;
    public short     deathAnim;
    public short     hitAnim;
    public short     defenceAnim;
    public short     magicAnim;
    public short     standAnim = 0;
    public short     walkAnim = 0;
    public short     runAnim = 0;
    public short     turnAnim = 0;
    public short     combatLevel = 0;
    public short     priority = (short)0;
    public int       minTint = 0;
    public int       maxTint = 0;
    public short     shadowAlpha = 0;
    public short     clickable = (short)0;
    public short[]   modelIds;
    public int[]     modelTypes;
    public short[]   recolors;
    public int[]     retextures;
    public int       respawnTicks;
    public short[]   headItems;
    public short[]   bodyItems;


    /**
     * Returns 1 when the NPC id is unknown or no MonsterDef matches its model. Otherwise it
     * returns the matching MonsterDef's exp, which is not a field of this class.
     */
    public static int rankLevel(int pId) {
        int vVisualLevel = 1;
        int vIndex = indexOf(pId);
        if (vIndex != -1) {
            NpcDef vNpcDef = table[vIndex];
            MonsterDef vMonsterDef = MonsterDef.findById(vNpcDef.model);
            if (vMonsterDef != null) {
                vVisualLevel = vMonsterDef.exp;
            }
        }
        return vVisualLevel;
    }


    public static void load(String pFile) {
        if (table == null) {
            ByteStream vStream = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vStream);
            table = new NpcDef[vCount];
            for (int j = 0; j < vCount; j++) {
                NpcDef vData = new NpcDef();
                // Unlike every other numeric field, the id takes a single byte in the record.
                vData.id = vStream.readByte();
                vData.model = (short)vStream.readShort();
                vData.name = vStream.readString();
                vData.size = (short)vStream.readShort();
                // The file order differs from the declaration order: the movement animations and
                // combat level come before the tints, and the combat animations come last. Any
                // change here shifts every later read.
                vData.standAnim = (short)vStream.readShort();
                vData.walkAnim = (short)vStream.readShort();
                vData.runAnim = (short)vStream.readShort();
                vData.turnAnim = (short)vStream.readShort();
                vData.combatLevel = (short)vStream.readShort();
                // minTint and maxTint are ints with priority read between them, so reordering or
                // resizing any of the three misaligns the rest of the record.
                vData.minTint = vStream.readInt();
                vData.priority = (short)vStream.readShort();
                vData.maxTint = vStream.readInt();
                vData.shadowAlpha = (short)vStream.readShort();
                vData.clickable = (short)vStream.readShort();
                vData.attackAnim = (short)vStream.readShort();
                vData.deathAnim = (short)vStream.readShort();
                vData.hitAnim = (short)vStream.readShort();
                vData.defenceAnim = (short)vStream.readShort();
                vData.magicAnim = (short)vStream.readShort();
                vData.modelIds = new short[2];
                vData.modelTypes = new int[2];
                vData.recolors = new short[2];
                vData.retextures = new int[2];
                // Model ids and types alternate per slot in the file: id0, type0, id1, type1.
                for (int i = 0; i < 2; i++) {
                    vData.modelIds[i] = (short)vStream.readShort();
                    vData.modelTypes[i] = vStream.readInt();
                }
                for (int i = 0; i < 2; i++) {
                    vData.recolors[i] = (short)vStream.readShort();
                    vData.retextures[i] = vStream.readInt();
                }
                // The stored value is multiplied by 60, so a stored 5 becomes 300.
                vData.respawnTicks = vStream.readInt() * 60;
                vData.headItems = new short[5];
                vData.bodyItems = new short[5];
                for (short i = 0; i < 5; i++) {
                    vData.headItems[i] = (short)vStream.readShort();
                    vData.bodyItems[i] = (short)vStream.readShort();
                }
                table[j] = vData;
            }
            TableManager.closeTable(vStream);
        }
    }


    /**
     * Scans linearly for the first row with this id and returns its position, or -1 when no row
     * has it.
     */
    public static int indexOf(int pNpcId) {
        for (int vI = 0; vI < table.length; vI++) {
            if (table[vI].id == pNpcId) {
                return vI;
            }
        }
        return -1;
    }


    /**
     * Starts at position pId, so a row stored at its own id's index is found on the first check,
     * then wraps to the positions before it. For id 3 in a 10-row table it checks 3 to 9, then 0
     * to 2. If pId is past the end, the first loop is skipped and the second covers the whole
     * table.
     */
    public static NpcDef findById(int pId) {
        for (int vI = pId; vI < table.length; vI++) {
            if (table[vI].id == pId) {
                return table[vI];
            }
        }
        for (int vI = 0; vI < pId && vI < table.length; vI++) {
            if (table[vI].id == pId) {
                return table[vI];
            }
        }
        return null;
    }
}
