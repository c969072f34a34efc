/*
 * Loads colour records once into the static all array. Each record is six bytes read in order:
 * red, green, blue, alpha, left and right.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class Tint {
  public byte red;
  public byte green;
  public byte blue;
  public byte alpha;
  public byte left;
  public byte right;
  public static Tint[] all = null;

  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int count = TableManager.skipTableHeader(bs);
      all = new Tint[count];

      for (int i = 0; i < all.length; ++i) {
        // Each entry is created in place before its six bytes are read, so the array holds no null
        // slots once load finishes.
        all[i] = new Tint();
        all[i].red = bs.readByte();
        all[i].green = bs.readByte();
        all[i].blue = bs.readByte();
        all[i].alpha = bs.readByte();
        all[i].left = bs.readByte();
        all[i].right = bs.readByte();
      }

      TableManager.closeTable(bs);
    }
  }
}
