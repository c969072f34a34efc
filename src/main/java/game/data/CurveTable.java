/*
 * Holds curves, each an id plus ten time/value short pairs, loaded once from a binary table into
 * the static all array. findById treats the id as a first guess at the index, so a table whose
 * records sit at the index equal to their id is matched on the first probe.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class CurveTable {
  public short id;
  public short[] keyTimes = new short[10];
  public short[] keyValues = new short[10];
  public static CurveTable[] all = null;

  /**
   * The id is clamped into 0..all.length-1 before the compare, so the clamped value is what gets
   * matched: asking for -3 searches for id 0. Scans from that index to the end, then wraps from 0
   * up to it, and returns null if nothing matches. load must have run first.
   */
  public static CurveTable findById(int id) {
    CurveTable node = null;
    if (id < 0) {
      id = 0;
    }

    if (id >= all.length) {
      id = all.length - 1;
    }

    int i;
    for (i = id; i < all.length; ++i) {
      node = all[i];
      if (node.id == id) {
        return node;
      }
    }

    for (i = 0; i < id; ++i) {
      node = all[i];
      if (node.id == id) {
        return node;
      }
    }

    return null;
  }

  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int headerCount = bs.readByte();

      for (int i = 0; i < headerCount; ++i) {
        bs.readByte();
      }

      int tableSize = bs.readShort();
      all = new CurveTable[tableSize];

      for (int i = 0; i < all.length; ++i) {
        CurveTable table = new CurveTable();
        // Read unsigned, so curve ids run 0..255.
        table.id = bs.readUnsignedByte();

        for (int j = 0; j < 10; ++j) {
          table.keyTimes[j] = bs.readShort();
          table.keyValues[j] = bs.readShort();
        }

        all[i] = table;
      }

      TableManager.closeTable(bs);
    }
  }
}
