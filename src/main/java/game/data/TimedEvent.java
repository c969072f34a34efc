/*
 * Loads timed event records once from a binary table into the static all array. Each record is a
 * byte kind, a short delay and an int value, then five bytes.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class TimedEvent {
  public byte kind;
  public short delay;
  public int value;
  public int param1;
  public int param2;
  public int param3;
  public byte flagA;
  public byte flagB;
  public static TimedEvent[] all = null;

  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int count = TableManager.skipTableHeader(bs);
      all = new TimedEvent[count];

      for (int i = 0; i < all.length; ++i) {
        TimedEvent event = new TimedEvent();
        event.kind = bs.readByte();
        event.delay = bs.readShort();
        event.value = bs.readInt();
        // The three params are declared as ints but each is read as a single byte.
        event.param1 = bs.readByte();
        event.param2 = bs.readByte();
        event.param3 = bs.readByte();
        event.flagA = bs.readByte();
        event.flagB = bs.readByte();
        all[i] = event;
      }

      TableManager.closeTable(bs);
    }
  }
}
