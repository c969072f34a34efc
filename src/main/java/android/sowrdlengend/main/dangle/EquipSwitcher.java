/*
 * Steps one sprite's animation through the frames of its current state and swaps equipment images
 * on that sprite. The bound Sprite is reference counted: bindFrameSet releases the old one, puts
 * swapped slots back to frame 0 and takes a reference on the new one, and release unbinds. Swaps
 * work on per-slot pairs of state index and current frame, built lazily from the sprite's
 * replace-frame table. advance must be called each tick; the static enabled flag halts every
 * instance at once.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.Sprite;
import game.data.BlockTable;
import game.data.Path;
import engine.GeneralUtils;
import engine.Rect2;

public class EquipSwitcher {
    public short extraState;
    public byte flags;
    public Sprite frameSet;
    public byte frameTick;
    public short frameIndex = 0;
    public byte index;
    /**
     * While nonzero, setState ignores new states.
     */
    public byte locked ;
    /**
     * The GameConfig.endTime of the last frame change; advance measures elapsed time from it.
     */
    public long lastTime;
     public short savedState;
    /**
     * Set to 1 by advance after the last frame has had its time; the next advance then restarts at
     * frame 0.
     */
    public byte ended;
    public short stateIndex = 0;
      /**
       * Shared by all instances; 0 makes every advance a no-op.
       */
      public static byte enabled = 1;
      public byte paused;

    public EquipSwitcher() {
         this.locked = 0;
         this.ended = 0;
         this.paused = 0;
       
    }
     
    public EquipSwitcher(int i) {
        this();
        this.index = (byte) i;
    }

    public EquipSwitcher(int l, Sprite sprite) {
        this();
        initWith(this,l,sprite);
    }

    /**
     * One {stateIndex, frame} pair per replace frame. It is null until initSlots runs and again
     * after bindFrameSet.
     */
    public short[][] slots;

    /**
     * Acts on each slot whose state maps to blocktype in BlockTable.blockIds and whose frame
     * differs from newFrame. It swaps the image only when newFrame lies within that state's
     * imageIds, then records newFrame. Flag 0 passes the state as both source and target, flag 2
     * passes -1 as source, and any other flag changes nothing. Out-of-range indexes are only
     * logged.
     */
    private void replaceEquip(int blocktype, int newFrame, byte flag) {
        if (this.slots == null) {
            initSlots();
        }
        int length = this.slots.length;
        for (int i = 0; i < length; i++) {
            short stateIdx = this.slots[i][0];
            short frameIdx = this.slots[i][1];

            if ((stateIdx >= 0) && (stateIdx < BlockTable.blockIds.length)) {
                if ((BlockTable.blockIds[stateIdx] == (short) blocktype)
                        && (frameIdx != newFrame)) {
                    if ((newFrame >= 0)
                            && (newFrame < BlockTable.imageIds[stateIdx].length)) {
                        if (flag == 0) {
                            Sprite.replaceEquipImage(stateIdx, frameIdx,
                                    stateIdx, newFrame, (byte) 1);
                            this.slots[i][1] = (byte) newFrame;
                        }
                        if (flag == 2) {
                            Sprite.replaceEquipImage(-1, frameIdx,
                                    stateIdx, newFrame, (byte) 1);
                            this.slots[i][1] = (byte) newFrame;
                        }
                    } else {
                        GeneralUtils.logIfEnabled(4,
                                "replaceEquipBlock - newFrameIndex换装数据错误,没有数据: "
                                        + stateIdx + "," + newFrame);
                    }
                }
            } else {
                GeneralUtils.logIfEnabled(4,
                        "replaceEquipBlock - oldStateIdx 换装数据错误,没有数据: "
                                + stateIdx);
            }
        }
    }

    /**
     * Takes a reference on sprite without releasing any earlier frameSet, so it suits a fresh
     * instance, as the constructor uses it.
     */
    public static void initWith(EquipSwitcher animator, int id, Sprite sprite) {
        animator.index = (byte) id;
        animator.frameSet = sprite;
        if (sprite != null) {
            sprite.addRef();
        }
    }

    /**
     * Fills outRects from the current state and frame and returns what Sprite.collectAttackBoxes
     * returns. getFrameC and getFrameD do the same for the other box kinds.
     */
    public final int getFrameA(Rect2[] outRects) {
        return Sprite.collectAttackBoxes(this.frameSet, this.stateIndex, this.frameIndex, outRects);
    }

    /**
     * Always reads state 0, frame 0; b and c are not used.
     */
    public final int getFrameB(Rect2[] outRects, int b, int c) {
        return Sprite.collectTriBoxes(this.frameSet, 0, 0, outRects);
    }

    /**
     * Needs a bound frameSet. It also installs the sprite's replaceFrames as its
     * replaceFrameIndex, and each slot starts at frame 0.
     */
    public final void initSlots() {
        GeneralUtils.logIfEnabled(4, "初始化换装");
        this.frameSet.replaceFrameIndex = this.frameSet.replaceFrames;
        this.slots = new short[this.frameSet.replaceFrameIndex.length][];

        for (int j = 0; j < this.frameSet.replaceFrameIndex.length; j++) {
            this.slots[j] = new short[2];
            this.slots[j][0] = this.frameSet.replaceFrameIndex[j][0];
            this.slots[j][1] = 0;
        }
    }

    /**
     * Restarts at frame 0 and clears ended. A value of -1 is logged but still stored, and advance
     * then does nothing until a valid state is set.
     */
    public final void setState(int a) {
        if (a == -1) {
            GeneralUtils.logIfEnabled(4, "状态设置为-1");
        }
        if (this.locked == 0) {
            this.stateIndex = (short) a;
            this.ended = 0;
            this.frameIndex = 0;
            this.frameTick = 0;
        } else {
            GeneralUtils.logIfEnabled(4, "锁定动画中");
        }
    }

    /**
     * Path.all[idx] supplies block types in xs and frames in ys. Flag 1 applies each pair's frame;
     * any other flag returns each of those block types to frame 0.
     */
    public final void changeEquipOutside(int idx, byte flag) {
        if ((idx >= 0) && (idx < Path.all.length)) {
            for (int i = 0; i < Path.all[idx].pointCount; i++) {
                if (flag == 1) {
                    replaceEquip(Path.all[idx].xs[i],
                            Path.all[idx].ys[i], (byte) 0);
                } else
                    replaceEquip(Path.all[idx].xs[i], 0,(byte) 0);
            }
        } else {
            GeneralUtils.logIfEnabled(4, "changeEquipOutSide换装数据错误,没有数据: "
                    + idx);
        }
    }

    /**
     * The old sprite's reference is dropped before its slots are restored. Slots whose state index
     * is 0 are skipped during the reset.
     */
    public final void bindFrameSet(Sprite paramAnimator) {
        int i = 0;
        if (this.frameSet != null)
            this.frameSet.decRef();
        if (this.slots != null) {
            if (this.slots != null)
                for (int j = 0; j < this.slots.length; j++) {
                    if (this.slots[j][0] == 0)
                        continue;
                    Sprite.replaceEquipImage(this.slots[j][0],
                            this.slots[j][1], this.slots[j][0],
                            0, (byte) 0);
                    this.slots[j][1] = 0;
                }
            while (i < this.slots.length) {
                this.slots[i] = null;
                i++;
            }
        }
        this.slots = null;
        this.frameSet = null;
        this.frameSet = paramAnimator;
        if (paramAnimator != null)
            paramAnimator.addRef();
    }

    public final int getFrameC(Rect2[] outRects) {
        return Sprite.collectTriBoxes(this.frameSet, this.stateIndex, this.frameIndex, outRects);
    }

    public void release() {
        bindFrameSet(null);
    }

    public final int getFrameD(Rect2[] outRects) {
        return Sprite.collectHitBoxes(this.frameSet, this.stateIndex, this.frameIndex, outRects);
    }

    /**
     * With a group of 4 frames, going from frame 2 to 3 clamps at the last frame with ended still
     * 0. The next due tick tries frame 4, sets ended and stays on 3. The call after that restarts
     * at 0 without waiting for a duration, so the last frame shows for about two durations.
     */
    public final void advance() {
        if ((this.stateIndex < 0)
                || (this.stateIndex >= this.frameSet.groupTimes.length)) {
            return;
        }
        if (enabled != 0) {
            long l1 = this.frameSet.getFrameDuration(this.stateIndex, this.frameIndex);
            long l2 = GameConfig.endTime;
            // A step happens when the current frame's duration has passed since lastTime, or at
            // once when the previous step ended the loop.
            if (l2 - this.lastTime >= l1 || this.ended == 1) {
                if (this.ended == 1) {
                    this.ended = 0;
                    this.frameIndex = 0;
                    this.frameTick = 0;
                } else {
                    this.frameIndex++;
                    this.frameTick = 0;
                    if (this.frameIndex >= this.frameSet.blockGroups[this.stateIndex].length - 1) {
                        if (this.frameIndex > this.frameSet.blockGroups[this.stateIndex].length - 1)
                            this.ended = 1;
                        this.frameIndex = (short) (this.frameSet.blockGroups[this.stateIndex].length - 1);
                    }
                }
                this.lastTime = l2;
            }
        }
    }
}
