package game.data;

import app.table.TableManager;
import engine.ByteStream;

/**
 * Loads a flat list of ints once from a binary table into the static values array.
 */
public final class IntTable {
  public static int[] values = null;

  public static void load(String filePath) {
    if (values == null) {
      ByteStream bs = TableManager.openTable(filePath);
      // count first holds the number of header bytes to skip, then is reused for the record count
      // read as a short.
      int count = bs.readByte();

      int i;
      for (i = 0; i < count; ++i) {
        bs.readByte();
      }

      count = bs.readShort();
      values = new int[count];

      for (i = 0; i < values.length; ++i) {
        values[i] = bs.readInt();
      }

      TableManager.closeTable(bs);
    }
  }
}
