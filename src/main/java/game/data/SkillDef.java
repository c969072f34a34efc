package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class SkillDef {
  public int id;
  public int level;
  public int[][] slotA;
  public int[][] slotB;
  public int[][] stageValues;
  public static int stageCount = 1;
  public static int slotCount = 3;
  public static SkillDef[] all = null;

  /**
   * Linear scan; returns null when no entry has the id.
   */
  public static SkillDef findById(int id) {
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
   * Loads once. Each record is a short id, a short level, then stageCount short pairs, then
   * slotCount pairs for slotA and again for slotB. stageCount and slotCount must match the file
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
        skillDef.level = bs.readShort();
        skillDef.stageValues = new int[stageCount][];

        for (int j = 0; j < stageCount; ++j) {
          skillDef.stageValues[j] = new int[2];
          skillDef.stageValues[j][0] = bs.readShort();
          skillDef.stageValues[j][1] = bs.readShort();
        }

        skillDef.slotA = new int[slotCount][];

        for (int j = 0; j < slotCount; ++j) {
          skillDef.slotA[j] = new int[2];
          skillDef.slotA[j][0] = bs.readShort();
          skillDef.slotA[j][1] = bs.readShort();
        }

        skillDef.slotB = new int[slotCount][];

        for (int j = 0; j < slotCount; ++j) {
          skillDef.slotB[j] = new int[2];
          skillDef.slotB[j][0] = bs.readShort();
          skillDef.slotB[j][1] = bs.readShort();
        }

        all[i] = skillDef;
      }

      TableManager.closeTable(bs);
    }
  }
}
