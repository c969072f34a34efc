/*
 * Item definitions kept in the static all array, which the shown code never fills, with two
 * queries over the loaded items.
 */
package game.data;

public final class ItemDef {
  public short id;
  public short group;
  public String name;
  public String icon;
  public byte level;
  public String description;
  public byte kind;
  public byte flag;
  public byte quality;
  public int attackValue;
  public int defenseValue;
  public int value;
  public static ItemDef[] all = null;

  /**
   * Returns the highest level over all items; an empty table, or one where every level is
   * negative, gives 0.
   */
  public static int maxLevel() {
    byte max = 0;

    for (int i = 0; i < all.length; ++i) {
      if (max < all[i].level) {
        max = all[i].level;
      }
    }

    return max;
  }

  /**
   * Counts items of kind 2 at the given level. The argument is cast to byte first, so 258 matches
   * level 2.
   */
  public static int countOfLevel(int level) {
    int count = 0;

    for (int i = 0; i < all.length; ++i) {
      if (all[i].level == (byte) level && all[i].kind == 2) {
        count++;
      }
    }

    return count;
  }
}
