/*
 * Holds skills loaded once from a binary table into the static all array. Each skill also carries
 * a UnitInfo built from its fields. findById guesses the index from the id, and findBest picks the
 * strongest skill a level qualifies for within a group.
 */
package game.data;

import app.table.TableManager;
import engine.ByteStream;

public final class SkillTable {
  public byte id;
  public byte group;
  public String name;
  public String icon;
  public String desc;
  public byte cost;
  public byte range;
  public byte parentId;
  public short cooldown;
  public UnitInfo effect;
  public byte minLevel;
  public static SkillTable[] all = null;

  /**
   * Scans from index skillId to the end, then from 0 up to skillId, and returns null if nothing
   * matches. Stored ids are bytes, so a skillId above 127 never matches.
   */
  public static SkillTable findById(int skillId) {
    SkillTable skill = null;

    int i;
    for (i = skillId; i < all.length; ++i) {
      if (all[i].id == skillId) {
        skill = all[i];
        return skill;
      }
    }

    for (i = 0; i < skillId; ++i) {
      if (all[i].id == skillId) {
        skill = all[i];
        return skill;
      }
    }

    return skill;
  }

  /**
   * Among skills whose parentId equals group and whose minLevel is at most the given level,
   * returns the one with the highest minLevel. On a tie the earlier skill in the table wins, and
   * null is returned when none qualify. Example: minLevels 1, 5 and 10 with level 7 pick the skill
   * with 5.
   */
  public static SkillTable findBest(int group, int minLevel) {
    int index = -1;
    byte bestMinLevel = 0;

    for (int i = 0; i < all.length; ++i) {
      SkillTable skill = all[i];
      if (skill.parentId == group && minLevel >= skill.minLevel) {
        if (index == -1) {
          index = i;
          bestMinLevel = skill.minLevel;
        } else if (skill.minLevel > bestMinLevel) {
          bestMinLevel = skill.minLevel;
          index = i;
        }
      }
    }

    return index != -1 ? all[index] : null;
  }

  public static void load(String filePath) {
    if (all == null) {
      ByteStream bs = TableManager.openTable(filePath);
      int entryCount = TableManager.skipTableHeader(bs);
      all = new SkillTable[entryCount];

      for (int i = 0; i < all.length; ++i) {
        SkillTable skill = new SkillTable();
        // Read order is id, group, three strings, cost, range, parentId, minLevel, then cooldown.
        // minLevel comes before cooldown here although it is declared after it.
        skill.id = bs.readByte();
        skill.group = bs.readByte();
        skill.name = bs.readString();
        skill.icon = bs.readString();
        skill.desc = bs.readString();
        skill.cost = bs.readByte();
        skill.range = bs.readByte();
        skill.parentId = bs.readByte();
        skill.minLevel = bs.readByte();
        skill.cooldown = bs.readShort();
        // The UnitInfo view stores the skill id in spriteX, the group in level and the cooldown in
        // width. cost and range go into stats, and the kind is 7, where ActorTable uses kind 6.
        UnitInfo effect = new UnitInfo();
        effect.spriteX = skill.id;
        effect.limit = 1;
        effect.label = skill.name;
        effect.level = skill.group;
        effect.width = skill.cooldown;
        effect.stats[0] = skill.cost;
        effect.stats[1] = skill.range;
        effect.flags = 5;
        effect.kind = 7;
        skill.effect = effect;
        all[i] = skill;
      }

      TableManager.closeTable(bs);
    }
  }
}
