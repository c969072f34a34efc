/*
 * Loads a table of integer rectangles once from a table file into a shared static array, and finds
 * rows by id with a linear scan. load must run before find, because find reads table without a
 * null check.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

/**
 * Rectangle records keyed by id. The state field is not read from the file.
 */
public final class Bounds {
    public static Bounds[] table = null;
    public int id;
    public int minX;
    public int minY;
    public int maxX;
    public int maxY;
    public byte state;

    public static void release() {
    }


    /**
     * Returns the first row whose id matches, or null when no row does.
     */
    public static Bounds find(int pId) {
        for (int vI = 0; vI < table.length; vI++) {
            if (table[vI].id == pId) {
                return table[vI];
            }
        }
        return null;
    }


    /**
     * Reads only while table is null, so later calls keep the first load. Each record is a short
     * id followed by four ints, in the order minX, minY, maxX, maxY.
     */
    public static void load(String pFile) {
        if (table == null) {
            ByteStream vStream = TableManager.openTable(pFile);
            int vCount = TableManager.skipTableHeader(vStream);
            table = new Bounds[vCount];
            for (int vI = 0; vI < vCount; vI++) {
                Bounds vData = new Bounds();
                vData.id = vStream.readShort();
                vData.minX = vStream.readInt();
                vData.minY = vStream.readInt();
                vData.maxX = vStream.readInt();
                vData.maxY = vStream.readInt();
                table[vI] = vData;
            }
            TableManager.closeTable(vStream);
        }
    }


    public Bounds() {
    }
}
