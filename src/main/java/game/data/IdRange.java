/*
 * Holds id ranges, each an inclusive minId..maxId span mapped to an int value, loaded once from a
 * binary table into the static all array.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class IdRange {
  public short minId;
  public short maxId;
  public int value;
  public static IdRange[] all = null;

  /**
   * Walks the table in file order and returns the first record whose inclusive range holds id, so
   * where ranges overlap the earlier record wins. Returns null when no range matches, for example
   * id 50 against ranges 1..10 and 60..90.
   */
  public static IdRange findByRange(int id) {
    IdRange instance = null;

    for (int i = 0; i < all.length; ++i) {
      if (id >= all[i].minId && id <= all[i].maxId) {
        instance = all[i];
        break;
      }
    }

    return instance;
  }

  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int count = TableManager.skipTableHeader(bs);
      all = new IdRange[count];

      for (int i = 0; i < all.length; ++i) {
        IdRange idRange = new IdRange();
        idRange.minId = bs.readShort();
        idRange.maxId = bs.readShort();
        idRange.value = bs.readInt();
        all[i] = idRange;
      }

      TableManager.closeTable(bs);
    }
  }
}
