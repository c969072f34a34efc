/*
 * Plain record of one unit's display and stat data. The constructor sets limit to 9999, allocates
 * ten stats slots, leaves both optional tables null and sets status to 0.
 */
package game.data;

public final class UnitInfo {
    public int limit;
    public String description;
    public byte flags;
    public byte status;
    public byte kind;
    public String label;
    public int price;
    public byte level;
    public int[] stats;
    public short iconId;
    public short iconIndex;
    public int[] lookupTable;
    public int[] extraStats;
    public short width;
    public short spriteX;
    public short spriteY;

    public UnitInfo() {
        super();
        this.limit = 9999;
        this.stats = new int[10];
        this.lookupTable = null;
        this.extraStats = null;
        this.status = 0;
    }
}
