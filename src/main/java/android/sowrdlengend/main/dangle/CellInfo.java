/*
 * Holds a battle unit's target sprite with fixed defaults of depth 8 and a 1000 by 1000 size.
 */
package android.sowrdlengend.main.dangle;

import game.data.Boss;

public final class CellInfo
{
  public byte level;
  public int count;
  public Boss sprite;
  public BattleUnit owner;
  public byte depth;
  public int width;
  public int height;

  public CellInfo(BattleUnit owner, Boss target)
  {
    this.sprite = null;
    this.owner = null;
    this.depth = 8;
    this.width = 1000;
    this.height = 1000;
    this.owner = owner;
    this.sprite = target;
  }

  /**
   * Returns 1 only when level is below 2 and hpValues[level] is positive. For example, level 1
   * reads hpValues[1], and level 2 always gives 0.
   */
  public final byte canAdvance()
  {
    if ((this.level + 1 < 3) && (this.sprite.hpValues != null) && (this.sprite.hpValues[(-1 + (this.level + 1))] > 0))
      return 1;
    return 0;
  }
}
