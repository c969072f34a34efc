/*
 * Holds one group's fixed-size stat, item, effect and reserve slots plus a 5 by 2 table of links,
 * all allocated in the constructor. release calls release on each held Item and then drops the
 * arrays.
 */
package game.data;

import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.Item;
import java.lang.reflect.Array;

public final class EntityGroup {
    public int id;
    public byte type;
    public int scoreA;
    public int scoreB;
    public short rank;
    public int currentIndex;
    public int count;
    public int tick;
    public int[] stats;
    public Item[] items;
    public int[][] links;
    public Item[] effects;
    public Item[] reserves;
    public byte[] buffer;
    public String name;
    public int targetIndex;

    public EntityGroup() {
        super();
        this.rank = 0;
        // Both indices start at -1, which no array slot uses.
        this.currentIndex = -1;
        this.name = "";
        this.targetIndex = -1;
        this.count = 0;
        this.tick = 0;
        this.stats = new int[19];
        this.items = new Item[8];
        Class elementType = Integer.TYPE;
        int[] dimensions = new int[2];
        dimensions[0] = 5;
        dimensions[1] = 2;
        // Reflective creation of an int[5][2], the same as new int[5][2].
        this.links = (int[][])Array.newInstance(elementType, dimensions);
        this.effects = new Item[6];
        this.reserves = new Item[3];
        this.buffer = new byte[3];
    }

    /**
     * Returns targetIndex offset by AggroManager.bonusValueC; for example, targetIndex 7 and
     * bonusValueC 3 give 4.
     */
    public final int relativeTargetIndex() {
        return this.targetIndex - AggroManager.bonusValueC;
    }

    /**
     * Releases every held Item, then nulls stats, effects, reserves and links. A group can be
     * cleared only once, because a second call would read effects.length on null.
     */
    public final void release() {
        Item item;
        int linkIndex;
        int index;
        // items keeps its array with every slot nulled, whereas effects, reserves and links are
        // dropped after their slots are cleared. name and buffer are left as they are.
        this.stats = null;
        for(index = 0; index < this.items.length; index++) {
            item = this.items[index];
            if(item != null) {
                item.release();
            }
            this.items[index] = null;
        }
        for(index = 0; index < this.effects.length; index++) {
            item = this.effects[index];
            if(item != null) {
                item.release();
            }

            this.effects[index] = null;
        }

        this.effects = null;
        for(index = 0; index < this.reserves.length; index++) {
            item = this.reserves[index];
            if(item != null) {
                item.release();
            }

            this.reserves[index] = null;
        }

        this.reserves = null;
        for(linkIndex = 0; linkIndex < this.links.length; linkIndex++) {
            this.links[linkIndex] = null;
        }
        this.links = null;
    }
}
