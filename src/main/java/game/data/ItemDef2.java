/*
 * Loads item definitions once into a shared static table and links each row to its CategoryDef
 * through a stored category id. Each row holds a name, examine text, six option bytes, a cost and
 * two model ids. CategoryDef.load must have run first, because the linking reads CategoryDef.table
 * directly. table is set only after the whole file is read.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class ItemDef2 {
    public static ItemDef2[] table = null;
    public short     id;
    public byte      type;
    public String    name;
    public String    examine;
    public byte[]    options  = new byte[6];
    public short     cost    = 0;
    public short     modelA = -1;
    public short     modelB = -1;
    public CategoryDef bag = null;

    public static void load(String pFile) {
        if (table == null) {
            ByteStream vStream = TableManager.openTable(pFile);
            // The header is a byte count followed by that many bytes to skip. The record count
            // after it is read unsigned, so a table can hold up to 65535 rows.
            int vCount = vStream.readByte();
            vStream.skip(vCount);
            int vTotal = vStream.readUnsignedShort();
            ItemDef2[] vData = new ItemDef2[vTotal];
            for (int vI = 0; vI < vTotal; vI++) {
                vData[vI] = new ItemDef2();
                vData[vI].id = vStream.readShort();
                vData[vI].type = vStream.readByte();
                vData[vI].name = vStream.readString();
                vData[vI].examine = vStream.readString();
                for (byte vJ = 0; vJ < vData[vI].options.length; vJ++) {
                    vData[vI].options[vJ] = vStream.readByte();
                }
                // The category id sits between the options and the cost in each record, so it is
                // read here and resolved once the row's other fields are filled.
                byte vCategoryId = vStream.readByte();
                vData[vI].cost = vStream.readShort();
                vData[vI].modelA = vStream.readShort();
                vData[vI].modelB = vStream.readShort();
                // A stored model id of 0 is turned into -1, the same value the fields default to,
                // so a 0 in the file and an unset field end up identical.
                vData[vI].modelA = vData[vI].modelA == 0 ? (short)-1 : vData[vI].modelA;
                vData[vI].modelB = vData[vI].modelB == 0 ? (short)-1 : vData[vI].modelB;
                ItemDef2 vDef = vData[vI];
                // Fast path when the category id equals its index. Otherwise a full scan runs
                // where the last matching row wins, and an unmatched code leaves bag null.
                if (vCategoryId >= 0 && vCategoryId < CategoryDef.table.length && CategoryDef.table[vCategoryId].id == vCategoryId) {
                    vDef.bag = CategoryDef.table[vCategoryId];
                } else {
                    for (int vK = 0; vK < CategoryDef.table.length; vK++) {
                        if (CategoryDef.table[vK].id == vCategoryId) {
                            vDef.bag = CategoryDef.table[vK];
                        }
                    }
                }
            }
            TableManager.closeTable(vStream);
            table = vData;
        }
    }


    public ItemDef2() {
    }
}
