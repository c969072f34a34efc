/*
 * Hands out buffers from a fixed ring of shared instances, 20 by default. Each buffer holds
 * energy, morale and health counters plus lists of items and effects. obtain reuses slots in turn
 * and resets the one it returns, so a buffer handed out poolSize calls earlier is wiped and handed
 * out again. copy builds a standalone buffer outside the pool.
 */
package game.data;

import android.sowrdlengend.main.dangle.Item;
import engine.ObjectList;

public final class PooledBuffer {
    public static PooledBuffer[]    pool = null;
    public static int               nextIndex = 0;
    /**
     * Sets the pool's length when the pool is first created, and is the value at which nextIndex
     * wraps back to 0.
     */
    public static int               poolSize = 20;
    public int                      energy = 0;
    public int                      morale = 0;
    public int                      health = 0;
    public ObjectList               items = new ObjectList();
    public ObjectList               effects = new ObjectList();


    /**
     * Creates the pool on the first call, returns the slot at nextIndex and advances the index,
     * wrapping at poolSize. With the default of 20, the 21st call returns the first buffer again
     * after resetting it, and resetting releases that buffer's items and effects.
     */
    public static PooledBuffer obtain() {
        if (pool == null) {
            pool = new PooledBuffer[poolSize];
            for (int vI = 0; vI < pool.length; vI++) {
                pool[vI] = new PooledBuffer();
            }
        }
        PooledBuffer vBuffer = pool[nextIndex++];
        if (nextIndex >= poolSize) {
            nextIndex = 0;
        }
        vBuffer.reset();
        return vBuffer;
    }


    /**
     * Builds a new buffer that is not part of the pool. It copies the three counters and adds the
     * result of Item.copyOf for each item and each effect, so the clone does not share Item
     * objects with this buffer.
     */
    public final PooledBuffer copy(byte pArg0) {
        PooledBuffer vClone = new PooledBuffer();
        vClone.health = health;
        vClone.energy = energy;
        vClone.morale = morale;
        int vI = 0;
        for (; vI < items.size; vI++) {
            vClone.items.add(Item.copyOf((Item)items.items[vI]));
        }
        for (vI = 0; vI < effects.size; vI++) {
            vClone.effects.add(Item.copyOf((Item)effects.items[vI]));
        }
        return vClone;
    }


    public final void add(Item pItem) {
        items.add(pItem);
    }


    /**
     * Releases every item and effect before clearing the lists, then zeroes energy, morale and
     * health.
     */
    public final void reset() {
        if (items != null) {
            for (int vI = 0; vI < items.size; vI++) {
                ((Item)items.items[vI]).release();
            }
            items.clearAll();
        }
        if (effects != null) {
            for (int vI = 0; vI < effects.size; vI++) {
                ((Item)effects.items[vI]).release();
            }
            effects.clearAll();
        }
        energy = 0;
        morale = 0;
        health = 0;
    }


    public PooledBuffer() {
    }
}
