/*
 * Loads a binary table of frame records once into the shared static entries array and finds a
 * record by group and index range. load must run before findByGroupAndRange, which reads entries
 * directly. Later load calls return at once, so whichever path was loaded first stays in place.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class ActionFrameTable {
    /**
     * Null until load runs; after that it holds one element per record, in file order.
     */
    public static ActionFrameTable[] entries = null;

    public short minIndex;
    public short maxIndex;
    public int key;
    public byte group;
    public int[] frames;
    public int[] durations;
    public int[] offsetsX;
    public int[] offsetsY;

    /** 查找 group 相同且 targetIndex 落在 [minIndex, maxIndex] 内的记录，没有则返回 null。 */
    public static ActionFrameTable findByGroupAndRange(int group, int targetIndex) {
        ActionFrameTable found;
        for (int i = 0; i < entries.length; ++i) {
            // Records are tested in file order, so where two ranges of the same group overlap the
            // earlier record wins. Both bounds are inclusive.
            if (group == entries[i].group && targetIndex >= entries[i].minIndex && targetIndex <= entries[i].maxIndex) {
                found = entries[i];
                return found;
            }
        }
        found = null;
        return found;
    }

    public static void load(String path) {
        if (entries != null) {
            return;
        }
        ByteStream reader = TableManager.openTable(path);
        int recordCount = TableManager.skipTableHeader(reader);
        entries = new ActionFrameTable[recordCount];

        for (int recordIndex = 0; recordIndex < recordCount; ++recordIndex) {
            ActionFrameTable entry = new ActionFrameTable();
            entry.minIndex = reader.readShort();
            entry.maxIndex = reader.readShort();
            entry.key = reader.readInt();
            entry.group = reader.readByte();
            // Each record carries exactly three values per array. The file stores all three
            // frames, then all three durations, then the X offsets, then the Y offsets, rather
            // than interleaving them.
            entry.frames = new int[3];
            entry.durations = new int[3];
            entry.offsetsX = new int[3];
            entry.offsetsY = new int[3];
            int j;

            for (j = 0; j < 3; ++j) {
                entry.frames[j] = reader.readInt();
            }

            for (j = 0; j < 3; ++j) {
                entry.durations[j] = reader.readInt();
            }

            for (j = 0; j < 3; ++j) {
                entry.offsetsX[j] = reader.readInt();
            }

            for (j = 0; j < 3; ++j) {
                entry.offsetsY[j] = reader.readInt();
            }

            entries[recordIndex] = entry;
        }

        TableManager.closeTable(reader);
    }
}
