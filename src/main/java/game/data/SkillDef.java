/*
 * Holds records, each an id, a map id, stage value pairs and two sets of spawn pairs, loaded once
 * from a binary table into the static all array. find looks a record up by id with a linear scan.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class SkillDef {
  public int id;
  public int mapId;
  public int[][] spawnA;
  public int[][] spawnB;
  public int[][] stageValues;
  /**
   * Read by load at the time it runs; changing it later does not reshape records that are already
   * loaded.
   */
  public static int stageCount = 1;
  public static int slotCount = 3;
  public static SkillDef[] all = null;

  /**
   * Returns the first record with this id in file order, or null. Ids are not assumed to match
   * array positions.
   */
  public static SkillDef find(int id) {
    SkillDef instance = null;

    for (int i = 0; i < all.length; ++i) {
      if (all[i].id == id) {
        instance = all[i];
        break;
      }
    }

    return instance;
  }

  /**
   * Loads once. Each record is a short id, a short mapId, then stageCount short pairs, then
   * slotCount pairs for spawnA and again for spawnB. stageCount and slotCount must match the file
   * when this runs.
   */
  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int count = TableManager.skipTableHeader(bs);
      all = new SkillDef[count];

      for (int i = 0; i < all.length; ++i) {
        SkillDef skillDef = new SkillDef();
        skillDef.id = bs.readShort();
        skillDef.mapId = bs.readShort();
        // With stageCount 1 and slotCount 3, a record takes 16 shorts: id and mapId, 1 stage pair,
        // 3 spawnA pairs and 3 spawnB pairs. Each pair is kept as its own int[2].
        skillDef.stageValues = new int[stageCount][];

        for (int j = 0; j < stageCount; ++j) {
          skillDef.stageValues[j] = new int[2];
          skillDef.stageValues[j][0] = bs.readShort();
          skillDef.stageValues[j][1] = bs.readShort();
        }

        skillDef.spawnA = new int[slotCount][];

        for (int j = 0; j < slotCount; ++j) {
          skillDef.spawnA[j] = new int[2];
          skillDef.spawnA[j][0] = bs.readShort();
          skillDef.spawnA[j][1] = bs.readShort();
        }

        skillDef.spawnB = new int[slotCount][];

        for (int j = 0; j < slotCount; ++j) {
          skillDef.spawnB[j] = new int[2];
          skillDef.spawnB[j][0] = bs.readShort();
          skillDef.spawnB[j][1] = bs.readShort();
        }

        all[i] = skillDef;
      }

      TableManager.closeTable(bs);
    }
  }
}
