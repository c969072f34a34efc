/*
 * Holds map points, each with an id, a position, a range and a kind, loaded once from a binary
 * table into the static all array. Both lookups scan linearly by id, so ids need not match array
 * positions.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class MapPoint {
  public short id;
  public short x;
  public short y;
  public short range;
  public byte kind;
  public static MapPoint[] all = null;

  /**
   * Returns the first point with this id in file order, or null when none has it.
   */
  public static MapPoint findById(int id) {
    MapPoint instance = null;

    for (int i = 0; i < all.length; ++i) {
      if (all[i].id == id) {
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
      all = new MapPoint[count];

      for (int i = 0; i < all.length; ++i) {
        MapPoint mapPoint = new MapPoint();
        mapPoint.id = bs.readShort();
        mapPoint.x = bs.readShort();
        mapPoint.y = bs.readShort();
        mapPoint.range = bs.readShort();
        mapPoint.kind = bs.readByte();
        all[i] = mapPoint;
      }

      TableManager.closeTable(bs);
    }
  }

  /**
   * Returns the x of the first point with this id, or -1 when none has it. A point whose stored x
   * is -1 gives the same result as a missing id.
   */
  public static int getXById(int id) {
    int x = -1;

    for (int i = 0; i < all.length; ++i) {
      if (all[i].id == id) {
        x = all[i].x;
        break;
      }
    }

    return x;
  }
}
