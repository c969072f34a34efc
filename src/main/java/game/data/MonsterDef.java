/*
 * Holds monster definitions loaded once from a binary table into the static all array, one
 * fixed-layout record per monster. findById uses the id as a first guess at the index, so a table
 * stored in id order finds each monster on the first probe. When an id is missing it logs at level
 * 4 and returns null.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;
import engine.GeneralUtils;

public final class MonsterDef {
  public short id;
  public byte race;
  public short image;
  public byte sex;
  public byte level;
  public int exp;
  public int hp;
  public short speed;
  public int attack;
  public byte type;
  public int defense;
  public short skillId;
  public short dropId;
  public int[] statValues;
  public int[] statBonus;
  public byte[] statTypes;
  public byte[] statLevels;
  public short score;
  public byte camp;
  public static MonsterDef[] all = null;

  /**
   * Scans from index id to the end, then wraps from 0 up to id. The id must be non-negative,
   * because the first loop indexes the array at id.
   */
  public static MonsterDef findById(int id) {
    for (int i = id; i < all.length; ++i) {
      if (all[i].id == id) {
        return all[i];
      }
    }

    // The extra i < all.length bound covers ids past the end of the table. For id 500 in a
    // 100-entry table the first loop runs zero times, and this loop scans all 100 entries.
    for (int i = 0; i < id && i < all.length; ++i) {
      if (all[i].id == id) {
        return all[i];
      }
    }

    GeneralUtils.logIfEnabled(4, "DT_Obj数据未找到:" + id);
    return null;
  }

  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int count = TableManager.skipTableHeader(bs);
      all = new MonsterDef[count];

      for (int i = 0; i < all.length; ++i) {
        MonsterDef monster = new MonsterDef();
        // Fields are read in the file's order, which differs from the order they are declared in.
        // type comes before level, and camp before speed, so reordering these reads would shift
        // every later field.
        monster.id = bs.readShort();
        monster.race = bs.readByte();
        monster.image = bs.readShort();
        monster.sex = bs.readByte();
        monster.type = bs.readByte();
        monster.level = bs.readByte();
        monster.camp = bs.readByte();
        monster.speed = bs.readShort();
        monster.hp = bs.readInt();
        monster.attack = bs.readInt();
        monster.defense = bs.readInt();
        monster.exp = bs.readInt();
        monster.skillId = bs.readShort();
        monster.dropId = bs.readShort();
        // Each stat array holds three entries. The four arrays are read as whole blocks: all three
        // values, then all three bonuses, then three types, then three levels. Stats are not
        // interleaved.
        monster.statValues = new int[3];
        monster.statBonus = new int[3];
        monster.statTypes = new byte[3];
        monster.statLevels = new byte[3];

        int j;
        for (j = 0; j < monster.statValues.length; ++j) {
          monster.statValues[j] = bs.readInt();
        }

        for (j = 0; j < monster.statBonus.length; ++j) {
          monster.statBonus[j] = bs.readInt();
        }

        for (j = 0; j < monster.statTypes.length; ++j) {
          monster.statTypes[j] = bs.readByte();
        }

        for (j = 0; j < monster.statLevels.length; ++j) {
          monster.statLevels[j] = bs.readByte();
        }

        monster.score = bs.readShort();
        all[i] = monster;
      }

      TableManager.closeTable(bs);
    }
  }
}
