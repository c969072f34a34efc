/*
 * Loads tile records once into the static all array. Each record is six bytes: kind, row, col,
 * width and two extra bytes.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class TileInfo {
  public byte kind;
  public byte row;
  public byte col;
  public byte width;
  /**
   * Always two entries, filled in order by load.
   */
  public byte[] extra = new byte[2];
  public static TileInfo[] all = null;

  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int count = TableManager.skipTableHeader(bs);
      all = new TileInfo[count];

      for (int i = 0; i < all.length; ++i) {
        TileInfo tileInfo = new TileInfo();
        tileInfo.kind = bs.readByte();
        tileInfo.row = bs.readByte();
        tileInfo.col = bs.readByte();
        tileInfo.width = bs.readByte();
        tileInfo.extra[0] = bs.readByte();
        tileInfo.extra[1] = bs.readByte();
        all[i] = tileInfo;
      }

      TableManager.closeTable(bs);
    }
  }
}
