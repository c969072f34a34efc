/*
 * Reads a binary table once into the static entries array of UnitInfo records; later calls return
 * at once while entries is set. A leading byte gives how many header bytes to skip, then a short
 * gives the record count.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class ActorTable {
  public static UnitInfo[] entries = null;
  public static byte[] steps = new byte[]{5, 7, 3, 11, 1, 9, 2};

  public static void load(String filePath) {
    if (entries == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int headerSize = bs.readByte();

      for (int i = 0; i < headerSize; ++i) {
        bs.readByte();
      }

      int count = bs.readShort();
      entries = new UnitInfo[count];

      for (int i = 0; i < entries.length; ++i) {
        entries[i] = new UnitInfo();
        entries[i].spriteX = bs.readByte();
        entries[i].iconId = bs.readByte();
        entries[i].stats[0] = bs.readByte();
        entries[i].stats[1] = bs.readShort();
        // The mask keeps the width in 0..255 even when the byte read is negative, so a stored 200
        // stays 200.
        entries[i].width = (short)(bs.readByte() & 255);
        entries[i].flags = 5;
        entries[i].kind = 6;
      }

      TableManager.closeTable(bs);
    }
  }
}
