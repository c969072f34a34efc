/*
 * Manages timed effects through shared static lists. add puts new effects into freeEffects,
 * flushAll moves them to the front of effectsById and of one of four lists chosen by type, and
 * release marks effects finished. effectsById backs lookups by id, and the type lists back
 * releaseBucket and countIdle. Those two need flushAll to have run once, since buckets stays null
 * until then.
 */
package game.data;

import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.TextLayout;
import engine.ObjectList;

public final class TimedEffect {
    public static ObjectList pendingEffects;
    public static ObjectList activeEffects;
    public static byte[] tmpBuffer;
    public static ObjectList effectsById;
    public static ObjectList[] buckets;
    public static ObjectList freeEffects;
    public byte group;
    public TextLayout sprite;
    public byte type;
    public byte state;
    public short x;
    public short y;
    public short width;
    public short height;
    public short frame;
    public short duration;
    public String name;
    public int effectId;
    public byte active;
    public int[] offsets;
    public String label;

    static {
        TimedEffect.pendingEffects = new ObjectList();
        TimedEffect.activeEffects = new ObjectList();
        TimedEffect.tmpBuffer = new byte[4];
        TimedEffect.effectsById = new ObjectList();
        TimedEffect.buckets = null;
        TimedEffect.freeEffects = new ObjectList();
    }

    /**
     * Every effect starts active with state 0. arg1 becomes the type, which flushAll uses as a
     * list index, so it must be 0 to 3.
     */
    public TimedEffect(byte arg1, byte arg2, byte arg3, short arg4, short arg5, short arg6, short arg7, short arg8, short arg9, String arg10, String arg11, int arg12, int[] arg13) {
        super();
        this.type = arg1;
        this.state = 0;
        this.x = arg4;
        this.y = arg5;
        this.width = arg6;
        this.height = arg7;
        this.frame = arg8;
        this.duration = arg9;
        this.name = arg11;
        this.effectId = arg12;
        this.active = 1;
        this.offsets = arg13;
        this.label = arg10;
    }

    public static int countFree() {
        return TimedEffect.freeEffects.size;
    }

    /**
     * Searches only effectsById, so an effect still waiting in freeEffects is not found until
     * flushAll runs.
     */
    public static TimedEffect find(int arg3) {
        TimedEffect v0 = null;
        int v1 = 0;
        while(v1 < TimedEffect.effectsById.size) {
            if(((TimedEffect)TimedEffect.effectsById.items[v1]).effectId != arg3) {
                ++v1;
                continue;
            }

            v0 = ((TimedEffect)TimedEffect.effectsById.items[v1]);
            break;
        }

        return v0;
    }

    /** 加入空闲池；effectId 已存在于空闲池或 effectsById 时只清空该效果 */
    public static void add(TimedEffect effect) {
        int idx = 0;
        // An effectId of -1 skips both checks, so any number of effects with that id can be
        // queued.
        if (effect.effectId != -1) {
            for (idx = 0; idx < TimedEffect.freeEffects.size; ++idx) {
                if (((TimedEffect) TimedEffect.freeEffects.items[idx]).effectId == effect.effectId) {
                    effect.clearFields();
                    return;
                }
            }
            for (idx = 0; idx < TimedEffect.effectsById.size; ++idx) {
                if (((TimedEffect) TimedEffect.effectsById.items[idx]).effectId == effect.effectId) {
                    effect.clearFields();
                    return;
                }
            }
        }
        TimedEffect.freeEffects.add(effect);
    }
    /** 将空闲池中的所有效果归入各类型子列表 */
    public static void flushAll() {
        // Built once: the first call sorts every effect already in effectsById into its type list.
        // Later calls only move new effects.
        if (TimedEffect.buckets == null) {
            TimedEffect.buckets = new ObjectList[4];
            for (int ti = 0; ti < TimedEffect.buckets.length; ++ti) {
                if (TimedEffect.buckets[ti] == null) {
                    TimedEffect.buckets[ti] = new ObjectList();
                }
            }
            // 将 effectsById 中的效果按类型分桶
            for (int ai = 0; ai < TimedEffect.effectsById.size; ++ai) {
                TimedEffect eff = (TimedEffect) TimedEffect.effectsById.items[ai];
                TimedEffect.buckets[eff.type].add(eff);
            }
        }
        // 把 freeEffects 中的效果插到对应桶和 effectsById 的开头
        while (TimedEffect.freeEffects.size > 0) {
            // Always takes the head and removes it, so the loop ends when the pool is empty. Each
            // effect goes to index 0, so the last one moved sits first.
            TimedEffect eff = (TimedEffect) TimedEffect.freeEffects.items[0];
            TimedEffect.buckets[eff.type].insert(eff, 0);
            TimedEffect.effectsById.insert(eff, 0);
            TimedEffect.freeEffects.remove(eff); // 从 freeEffects 移除 eff
        }
    }

    /** 批量释放指定类型的所有效果 */
    public static void releaseBucket(int bucketType) {
        int ri = 0;
        // Only marks effects; none is removed from its list or from effectsById.
        while (ri < TimedEffect.buckets[bucketType].size) {
            TimedEffect.release((TimedEffect) TimedEffect.buckets[bucketType].items[ri]);
            ++ri;
        }
    }

    /** 释放单个效果：标记非活跃 */
    public static void release(TimedEffect effect) {
        effect.active = 0;
        // State 1 stops countIdle from counting this effect.
        effect.state = 1;
        // sendMailDelete is only sent for effects that have an id and no offsets.
        if (effect.effectId != -1 && effect.offsets == null) {
            AggroManager.sendMailDelete(effect.effectId);
        }
    }

    /**
     * Counts effects of this type still at state 0, which release changes to 1. bucketType must be
     * 0 to 3, and flushAll must have run.
     */
    public static int countIdle(int bucketType) {
        int count = 0;
        int ci = 0;
        while (ci < TimedEffect.buckets[bucketType].size) {
            if (((TimedEffect) TimedEffect.buckets[bucketType].items[ci]).state == 0) {
                ++count;
            }
            ++ci;
        }
        return count;
    }

    /**
     * Drops references so a rejected effect holds nothing. The sprite is cleared before its
     * reference is dropped.
     */
    private void clearFields() {
        this.offsets = null;
        if (this.sprite != null) {
            this.sprite.clear();
            this.sprite = null;
        }
        this.name = null;
        this.label = null;
    }

}
