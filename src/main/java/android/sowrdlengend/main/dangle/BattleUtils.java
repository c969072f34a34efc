/*
 * Static helpers for units (Item objects) held by a BattleUnit: placing, finding and removing them
 * in the holder's slot arrays, levelling them with step costs from RegionTemplate, deriving their
 * stats, rolling the three status effects of an attack, and drawing unit frames from the
 * renderer's state-71 sprite. Placing a unit through addUnit calls rebuildGroups, which recounts
 * the placed items per level, rebuilds group items in the slots that dataBlock enables and
 * reapplies the summed stats to the holder. The cost from getStepCost drives moveUnit,
 * getMoveInfo, getTotalStat and the progress bar drawn by drawUnit. Several results are shared
 * static buffers (statBuffer, textBuffers, resultBuffer and Item.iconScratch), so each call
 * overwrites the previous result and callers must read it first.
 */
package android.sowrdlengend.main.dangle;

import game.data.EntityGroup;
import game.data.NpcTemplate;
import game.data.RegionTemplate;
import game.data.ScriptNode;
import game.data.SkillTable;
import game.data.UnitInfo;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import engine.SoundPlayer;
import app.table.GameConfig;
import app.table.Sprite;

/**
 * 单位与战斗工具。
 */

public final class BattleUtils {
    /**
     * Six rows of three colour components each, every value within 0..255.
     */
    public static final short[][] colorRgb = {
            {236, 236, 233},
            {150, 61, 57},
            {255, 255, 81},
            {55, 64, 120},
            {108, 71, 70},
            {179, 178, 174}
    };

    public final static String colorNames[] = {"猩红", "靛蓝", "翠金",
            "露白", "黑曜", "凝灰"};
    /**
     * Per-tier tables read by getBonusA, getBonusB and getBonusC. Tiers 0..2 give 0 in all three
     * tables, and a tier outside 0..5 throws ArrayIndexOutOfBoundsException.
     */
    public static int bonusA[] = {0, 0, 0, 100, 200, 300};
    public static int bonusB[] = {0, 0, 0, 0, 1, 1};
    public static int bonusC[] = {0, 0, 0, 60, 80, 100};
    /**
     * Scratch array that loadStats fills and returns: two stat id/value pairs, two zeros, then the
     * level bonus for each pair.
     */
    public static int[] statBuffer = new int[8];
    /**
     * Created on the first buildInfoText call and reused afterwards; each call empties all four
     * buffers before writing.
     */
    public static StringBuffer[] textBuffers = new StringBuffer[4];
    /**
     * Returned by getMoveInfo on every call, so a second call overwrites the first result.
     */
    public static int[] resultBuffer = new int[2];

    /**
     * Returns 0 for units of level 20 or higher and 1 for any lower level.
     */
    public static byte getTypeFlag(Item unit) {
        return (unit.info.level >= 20) ? (byte) 0 : (byte) 1;
    }

    /**
     * Matches by reference, never by equality. With onlyEquipped set to 1 it searches the
     * two-dimensional itemCache; any other value searches the currentItems row. A null unit gives
     * 0.
     */
    public static byte containsUnit(BattleUnit holder, Item unit, byte onlyEquipped) {
        byte result = 0;

        if (unit == null) {
            // none
        } else if (onlyEquipped == 1) {
            for (int row = 0; row < holder.itemCache.length; row++) {
                for (int col = 0; col < holder.itemCache[row].length; col++) {
                    if ((holder.itemCache[row][col] != null) && (holder.itemCache[row][col] == unit)) {
                        return 1;
                    }
                }
            }
        } else {
            for (int idx = 0; idx < holder.currentItems.length; idx++) {
                if ((holder.currentItems[idx] == null)
                        || (holder.currentItems[idx] != unit)) {
                    continue;
                }

                result = 1;
                break;
            }
        }

        return result;
    }

    public static int getBonusB(int tier) {
        return bonusB[tier];
    }


    /**
     * Counts the slots whose sightFlags entry is exactly 1; these are the slots that addUnit may
     * fill.
     */
    public static int countActiveSlots(BattleUnit holder) {
        int sum = 0;

        for (int col = 0; col < holder.sightFlags.length; col++) {
            if (holder.sightFlags[col] == 1) {
                sum += 1;
            }
        }

        return sum;
    }

    /**
     * Commands 102, 131 and 132 take their range from stat 42 of the holder; every other command
     * starts at 0.
     */
    public static int getCommandRange(BattleUnit holder, int command) {
        int range = 0;
        switch (command) {
            case 102:
            case 131:
            case 132:
                range = holder.getStat(42);
                break;
            default:
                break;
        }

        // Clamps to a minimum of 1, so an unknown command or a zero or negative stat still gives
        // range 1.
        range = (range <= 0) ? 1 : range;

        return range;
    }

    /**
     * Returns -2 when no slot is open (sightFlags 1), 0 when open slots exist but all are
     * occupied, and 1 after placing the unit in the first empty open slot. sightFlags must be at
     * least as long as currentItems. Example: flags {0,1,1} with slot 1 filled puts the unit in
     * slot 2.
     */
    public static int addUnit(BattleUnit holder, Item unit) {
        int result = -2;

        for (int col = 0; col < holder.currentItems.length; col++) {
            if (holder.sightFlags[col] != 1) {
                continue;
            }

            // Reaching an open slot lifts the result from -2 to 0, even when that slot turns out
            // to be full.
            result = 0;

            if (holder.currentItems[col] != null) {
                continue;
            }

            holder.currentItems[col] = unit;
            // The group items and accessory stats depend on currentItems, so they are rebuilt as
            // soon as a unit is placed.
            rebuildGroups(holder);
            result = 1;
            break;
        }

        return result;
    }

    /**
     * Reuses the given buffer, or obtains a new Item when it is null. It then resets the item to
     * strengthen 0 with a single attribute (progress) of 0.
     */
    public static Item initUnit(int template, Item buffer) {
        UnitInfo config = NpcTemplate.spriteOf(template);

        Item target = (buffer == null) ? Item.obtain((byte) 0) : buffer;
        target.info = config;
        target.attrs = new int[1];
        target.setAction(config.iconId);
        target.setStrengthen((short) 0);
        target.attrs[0] = 0;

        return target;
    }

    /**
     * Builds a group item from a SkillTable entry. attrs[0] holds the stat id and attrs[1] the
     * amount, and rebuildGroups adds that amount to accessoryStats at that id.
     */
    private static Item createUnitFromSpec(SkillTable spec) {
        Item target = Item.obtain((byte) 0);
        UnitInfo config = spec.effect;
        target = (target == null) ? Item.obtain((byte) 0) : target;
        target.info = config;
        target.attrs = new int[2];
        target.attrs[0] = target.info.stats[0];
        target.attrs[1] = target.info.stats[1];

        return target;
    }

    /**
     * Adds rate (the summed experience of the group) to the amount copied from the spec.
     */
    private static Item createUnitAt(SkillTable spec, int rate) {
        Item target = createUnitFromSpec(spec);
        target.attrs[1] += rate;

        return target;
    }

    /**
     * Gives the label from the unit info whatever mode and style are passed.
     */
    public static String getUnitName(Item entry, byte mode, byte style) {
        return entry.info.label;
    }

    /**
     * Walks flags from last to first and never clears a set flag. Index 2 is set for any value of
     * 0 or more, and indices 0 and 1 only from 100 up. Indices above 2 are left as they are.
     * Example: hp 50 sets only index 2, and a later call with 120 sets indices 0 and 1 too.
     */
    private static void markReady(int hp, byte[] flags) {
        for (int idx = (flags.length - 1); (idx >= 0); idx -= 1) {
            if (flags[idx] == 1) {
                continue;
            }

            switch (idx) {
                case 0:
                    if (hp >= 100) {
                        flags[idx] = 1;
                    }
                    break;
                case 1:
                    if (hp >= 100) {
                        flags[idx] = 1;
                    }
                    break;
                case 2:
                    if (hp >= 0) {
                        flags[idx] = 1;
                    }
                    break;
            }
        }
    }

    /**
     * Feeds stats[9] of the group into markReady to unlock entries of its buffer.
     */
    public static void refreshStatus(EntityGroup holder) {

        int hp = holder.stats[9];
        markReady(hp, holder.buffer);
    }

    /**
     * Adds delta to the unit's progress in attrs[0] and levels it up when progress reaches the
     * step cost. The holder's level caps the unit's level.
     */
    public static void moveUnit(BattleUnit holder, Item entry, int delta) {
        int initialLevel;
        int speed;
        int maxLevel;

        initialLevel = entry.attrs[0];
        speed = getStepCost(entry);
        maxLevel = holder.getLevel();

        // A unit already above the holder's level gets no progress at all.
        if (entry.getStrengthen() > maxLevel) {
            return;
        }

        // Each pass feeds at most one step cost of delta, and a level without a region entry (cost
        // -1) ends the feed. Progress beyond the cost is dropped on a level-up. Example: progress 4,
        // cost 10, delta 15 gives 14 and a level-up with progress reset to 0, then the remaining 5
        // leaves progress 5.
        int remain = delta;
        while (remain > 0) {
            speed = getStepCost(entry);
            if (speed == -1) {
                break;
            }
            if (remain < speed) {
                speed = remain;
            }

            entry.attrs[0] += speed;
            remain -= speed;
            speed = getStepCost(entry);

            if (entry.attrs[0] >= speed) {
                // A level-up needs the next level within the holder's level. When it is not,
                // progress is held at the cost instead of growing.
                if ((entry.getStrengthen() + 1) <= maxLevel) {
                    entry.increaseStrengthen((short) 1);
                    entry.attrs[0] = 0;
                } else {
                    entry.attrs[0] = speed;
                }
            }
        }
    }

    /**
     * Works only when both units exist, the target's life state is not 1 and mode is 1 or 2. One
     * roll picks at most one of three status bands; each band applies its buff and may then
     * inflict a 3000-long resistance effect.
     */
    public static void resolveAttack(BattleUnit attacker, BattleUnit target, int mode) {
        if ((attacker != null)
                && (target != null)
                && (target.getLifeState() != 1)
                && ((mode == 2) || (mode == 1))
                && (mode != 102)) {
            int firstChance = attacker.getStat(46);
            int secondChance = attacker.getStat(45);
            int thirdChance = attacker.getStat(47);

            int firstResist = target.getStat(49);
            int secondResist = target.getStat(48);
            int thirdResist = target.getStat(50);

            // The roll range is at least 1..100. When the three chances sum to less than 100,
            // rolls above the sum hit no band. Example: chances 20, 30 and 10 give bands up to 20,
            // 20..50 and 50..60; a roll of 35 hits the second band and 80 hits none.
            int total = firstChance + secondChance + thirdChance;
            int random = GeneralUtils.randomInRange(1, (total < 100) ? 100 : total);

            boolean attackHit;
            int threshold;
            // First band: buff 131. Its threshold becomes the first chance, so the second band
            // starts there.
            if (firstChance > 0) {
                if ((random >= 0) && (random <= (firstChance + 0))) {
                    attackHit = true;

                    target.applyBuff(attacker, 0, 131);

                    // The inflicted effect needs two further rolls: one of at least 16, and one
                    // above the target's resistance for this band.
                    if ((GeneralUtils.randomInRange(1, 100) >= 16)
                            && (GeneralUtils.randomInRange(1, 100) > firstResist)) {
                        target.getResistance(6, 3000);

                        // The visual effect and its sound are only created when canMove reports 1
                        // for the attacker.
                        if (BattleUnit.canMove(attacker) == 1) {
                            Effect effect = Effect.obtain(19,
                                    Sprite.findById(90), null);
                            effect.params[0] = 1;
                            effect.params[1] = GameConfig.getCenter()[0];
                            effect.params[2] = target.unitId;
                            effect.flags3 = 1;
                            SoundPlayer.play(ScriptNode.findByCode(28));
                            effect.setState(2);
                        }
                    }
                } else {
                    attackHit = false;
                }
                threshold = firstChance + 0;
            } else {
                attackHit = false;
                threshold = 0;
            }

            // Second band, skipped once the first band hit. An edge roll equal to the first chance
            // is claimed by the first band. The threshold then moves past this band for the third.
            if ((secondChance > 0) && (!attackHit)) {
                if ((random >= threshold)
                        && (random <= (threshold + secondChance))) {
                    target.applyBuff(attacker, 0, 102);

                    if ((GeneralUtils.randomInRange(1, 100) >= 16)
                            && (GeneralUtils.randomInRange(1, 100) > secondResist)) {
                        target.getResistance(0, 3000);

                        if (BattleUnit.canMove(attacker) == 1) {
                            Effect effect;

                            // A target with life state 0 gets an effect attached to it; otherwise
                            // the effect is placed at the target's position.
                            if (target.getLifeState() == 0) {
                                effect = Effect.obtain(20,
                                        Sprite.findById(90), target);
                            } else {
                                effect = Effect.obtain(19,
                                        Sprite.findById(90), null);
                                effect.params[0] = 2;
                                effect.params[1] = target.posX;
                                effect.params[2] = target.posY;
                            }
                            effect.setState(0);
                            effect.flags3 = 1;
                            SoundPlayer.play(ScriptNode.findByCode(26));
                        }
                    }

                    attackHit = true;
                }
                threshold += secondChance;
            }

            // Third band, buff 132, reached only when neither earlier band hit.
            if ((thirdChance > 0) && (!attackHit)
                    && (random >= threshold)
                    && (random <= (threshold + thirdChance))) {
                target.applyBuff(attacker, 0, 132);

                // This band needs a further roll of at least 20, where the other two need at least
                // 16.
                if ((GeneralUtils.randomInRange(1, 100) >= 20)
                        && (GeneralUtils.randomInRange(1, 100) > thirdResist)) {
                    target.getResistance(1, 3000);

                    if (BattleUnit.canMove(attacker) == 1) {
                        Effect effect;

                        if (target.getLifeState() == 0) {
                            effect = Effect.obtain(20,
                                    Sprite.findById(90), target);
                        } else {
                            effect = Effect.obtain(19,
                                    Sprite.findById(90), null);
                            effect.params[0] = 2;
                            effect.params[1] = target.posX;
                            effect.params[2] = target.posY;
                        }
                        effect.setState(1);
                        effect.flags3 = 1;
                        SoundPlayer.play(ScriptNode.findByCode(27));
                    }
                }
            }
        }
    }

    /**
     * Rebuilds stack from every non-null runeGrid cell that passes the filters. The list is
     * ordered by action value, highest first, and ties are ordered by strengthen, highest first.
     */
    public static void collectTargets(BattleUnit unitHolder, ObjectList stack,
                                      int filterFlags, Item except, int requiredLevel, int minimumProgress) {
        stack.clearAll();

        for (int col = 0; col < unitHolder.runeGrid.length; col++) {
            for (int row = 0; row < unitHolder.runeGrid[col].length; row++) {
                boolean allowed = true;

                Item checkTarget = unitHolder.runeGrid[col][row];
                if (checkTarget == null) {
                    continue;
                }

                // Filter bit 1 leaves out units that are already placed in currentItems.
                if (((filterFlags & 1) != 0)
                        && (containsUnit(unitHolder, checkTarget, (byte) 0) == 1)) {
                    allowed = false;
                }

                // Filter bit 2 keeps only units whose level equals requiredLevel.
                if (((filterFlags & 2) != 0)
                        && (checkTarget.info.level != requiredLevel)) {
                    allowed = false;
                }

                if (checkTarget == except) {
                    allowed = false;
                }

                int insertPoint = -1;
                if (allowed) {
                    // 从尾部向前比较，遇到排序更靠前的项即停止
                    for (int stackCol = (stack.size - 1); stackCol >= 0; stackCol -= 1) {
                        Item compare = (Item) stack.items[stackCol];

                        // insertPoint ends at the front-most entry the new unit outranks. Example:
                        // action values [9,7,5] and a new 7 with higher strengthen than the
                        // existing 7 gives insertPoint 1, so the new unit goes between 9 and the
                        // old 7; with lower strengthen it gives 2.
                        if (checkTarget.getActionValue() > compare.getActionValue()) {
                            insertPoint = stackCol;
                            continue;
                        }

                        if (checkTarget.getActionValue() == compare.getActionValue()) {
                            insertPoint = (checkTarget.getStrengthen() > compare.getStrengthen()) ? stackCol : insertPoint;
                            continue;
                        }

                        break;
                    }
                    // A unit that outranks nothing in the list is appended at the end.
                    if (insertPoint == -1) {
                        stack.add(checkTarget);
                    } else {
                        stack.insert(checkTarget, insertPoint);
                    }
                }
            }
        }
    }

    /**
     * Resets the flags of every listed unit to 0. Flag value 1 is what hasLargeMarked and sumPower
     * count.
     */
    public static void clearMarks(ObjectList unitStack) {
        for (int idx = 0; idx < unitStack.size; idx++) {
            Item target = ((Item) unitStack.items[idx]);
            target.flags = 0;
        }
    }

    /**
     * Recomputes the group items for sourceRow into outputRow, the same way rebuildGroups does for
     * a holder, but here slots are enabled by the given mask.
     */
    public static void rebuildSlots(Item[] sourceRow, byte[] mask, Item[] outputRow) {
        // Slot cursor shared across all levels. It starts at index 2, so mask and outputRow need
        // at least three entries and at most three group items are placed.
        int col = 2;
        int[][] expQueue = new int[6][2];
        // The old group items are released before new ones are created.
        for (int idx = 0; idx < outputRow.length; idx++) {
            if (outputRow[idx] == null) {
                continue;
            }

            outputRow[idx].release();
            outputRow[idx] = null;
        }

        for (int idx = 0; idx < sourceRow.length; idx++) {
            Item target = sourceRow[idx];
            if (target == null) {
                continue;
            }

            // The unit level is used as a row index, so every unit here must have a level from 0
            // to 5.
            expQueue[target.info.level][0] += 1;
            expQueue[target.info.level][1] += BattleUtils.getExp(target);

        }

        // 槽位从后往前分配，跨组继续递减
        for (int row = 0; row < expQueue.length; row++) {
            // Levels are visited from 0 upward. Example: specs found for levels 1 and 3 with mask
            // {1,0,1} put level 1 in slot 2 and level 3 in slot 0, because slot 1 is masked.
            SkillTable spec = SkillTable.findBest(row, expQueue[row][0]);
            if (spec == null) {
                continue;
            }

            for (; col >= 0; col -= 1) {
                if (mask[col] != 1) {
                    continue;
                }

                outputRow[col] = createUnitAt(spec, expQueue[row][1]);
                col -= 1;
                break;
            }
        }
    }

    /**
     * Ignores cmd and count. It returns the renderer's frame size for state 71, using the group
     * after the one getGroupIndex gives for 5, and passes cfg through.
     */
    public static int[] rollDice(int cmd, int count, int[] cfg) {
        int index = DangleScreen.renderer.indexOfState(71);
        Sprite renderer = DangleScreen.renderer;

        return renderer.getFrameSize(index, renderer.getGroupIndex(index, 5) + 1, 0, cfg);
    }

    /**
     * Predicts the outcome of adding delta without changing the unit. Returns {level reached,
     * tokens left at the first level above threshold, or -1}. Unlike moveUnit, the holder's level
     * is not checked.
     */
    public static int[] getMoveInfo(Item entry, int delta, int threshold) {
        int remainingTokens;
        int speed;
        int tracker;
        int initialLevel;

        entry.getStrengthen();
        initialLevel = entry.getStrengthen();
        // Current progress is counted as tokens, so stored progress helps pay the first step.
        remainingTokens = delta + entry.attrs[0];
        speed = 0;
        tracker = -1;

        while (remainingTokens > 0) {
            speed = getStepCost(entry);

            if (speed == -1) {
                break;
            }

            if (remainingTokens < speed) {
                break;
            }

            remainingTokens -= speed;
            entry.increaseStrengthen((short) 1);
            // Example: progress 4, delta 15, costs 10 then 8, starting level 0 and threshold 0.
            // Paying 10 reaches level 1 with 9 left, which is recorded. Paying 8 then reaches
            // level 2 with 1 left, too few for the next step, so the result is {2, 9}.
            if ((entry.getStrengthen() > threshold)
                    && (tracker == -1)) {
                tracker = remainingTokens;
            }
        }

        resultBuffer[0] = entry.getStrengthen();
        resultBuffer[1] = tracker;
        // The strengthen was raised during the simulation, so it is set back here.
        entry.setStrengthen((short) initialLevel);

        return resultBuffer;
    }

    /**
     * Measures a unit frame and, given graphics, draws it. The empty frame uses block 13; a unit
     * frame uses block 14 with the level badge and progress bar. The result is the frame's width
     * and height in the shared Item.iconScratch.
     */
    private static int[] drawUnitSprite(CanvasHolder graphics, int layer, int style, int iconIndex, int level,
                                        int x, int y, int markStyle, int flags, int progress,
                                        String caption, int[] center, Rect2 holder) {
        Sprite boardSpriteRef;
        int boardSprite;
        int[] sourceBox;

        boardSpriteRef = DangleScreen.renderer;
        boardSprite = DangleScreen.renderer.indexOfState(71);
        sourceBox = Item.iconScratch;

        boardSpriteRef.getGroupIndex(boardSprite, 7);

        boolean controlFlag = layer == 1;

        int blockId;
        if (iconIndex == -1) {
            blockId = 13;
        } else {
            blockId = 14;
        }

        Rect2 box;
        // With a unit present, the frame state is 0 without FLAG_TOP, 1 with FLAG_TOP alone and 2
        // with FLAG_TOP and DISABLED_DELAYS.
        if (iconIndex != -1) {
            if ((Item.FLAG_TOP & flags) != 0) {
                if ((Item.DISABLED_DELAYS & flags) != 0) {
                    box = boardSpriteRef.getBoxForState(boardSprite, blockId, 2);
                } else {
                    box = boardSpriteRef.getBoxForState(boardSprite, blockId, 1);
                }
            } else {
                box = boardSpriteRef.getBoxForState(boardSprite, blockId, 0);
            }
        } else {
            box = boardSpriteRef.getBoxForState(boardSprite, blockId, 0);
        }
        sourceBox[0] = box.width;
        sourceBox[1] = box.height;

        // With no graphics only the size is measured. The returned Item.iconScratch is shared.
        if (graphics != null) {
            int[] drawBlock = Sprite.getBlockXYInto(boardSpriteRef, boardSprite, blockId, 0, center);
            int equip;
            // equip is 0 without FLAG_BACKGROUND. With FLAG_BACKGROUND it is 2 when markStyle is 1
            // and 1 otherwise. Value 1 draws a backing frame and value 2 draws an overlay.
            if ((Item.FLAG_BACKGROUND & flags) != 0) {
                if (markStyle == 1) {
                    equip = 2;
                } else {
                    equip = 1;
                }
            } else {
                equip = 0;
            }

            boolean mirrored = style == 1;

            // The empty frame draws the backing frame at index 2, then frame 0 when style is 1 and
            // frame 1 otherwise.
            if (iconIndex == -1) {
                int x1 = x + drawBlock[0];
                int y1 = y + drawBlock[1];

                Sprite targetSprite = DangleScreen.renderer;
                int actualBlock = DangleScreen.renderer.indexOfState(71);

                if (equip == 1) {
                    Sprite.drawBlock(targetSprite, graphics, actualBlock, 11, 2, x1, y1);
                }

                if (mirrored) {
                    Sprite.drawBlock(targetSprite, graphics, actualBlock, 11, 0, x1, y1);
                } else {
                    Sprite.drawBlock(targetSprite, graphics, actualBlock, 11, 1, x1, y1);
                }
            } else {
                int[] levelBlock = Sprite.getBlockXYInto(boardSpriteRef, boardSprite, blockId, 1, drawBlock);

                boolean active = (Item.FLAG_TOP & flags) != 0;
                boolean stacked = (Item.DISABLED_DELAYS & flags) != 0;

                int x1 = levelBlock[0] + x;
                int y1 = levelBlock[1] + y;
                Sprite targetSprite = DangleScreen.renderer;
                int actualBlock = DangleScreen.renderer.indexOfState(71);

                // FLAG_TOP draws the level badge, with text "L" followed by the level.
                if (active) {
                    Sprite.drawBlock(
                            targetSprite, graphics, actualBlock, 12, 0, x1, y1);

                    int[] textBlock = Sprite.getBlockXYInto(
                            targetSprite, actualBlock, 12, 2, levelBlock);

                    StringBuffer buf = GeneralUtils.obtainStringBuffer();
                    buf.append("L");
                    buf.append(level);
                    DangleScreen.drawTextBlock(
                            graphics, 15, x1 + textBlock[0], y1 + textBlock[1], buf, 36);
                    buf.setLength(0);
                }

                if (stacked) {
                    Sprite.drawBlock(
                            targetSprite, graphics, actualBlock, 12, 1, x1, y1);
                    Rect2 progressBox = Sprite.fillDrawRect(targetSprite,
                            actualBlock, 12, 5, 6, holder);
                    // Bar width is progress percent of the box width. Example: box width 40 and
                    // progress 25 give 10.
                    int barWidth = ((progressBox.width) * progress) / 100;

                    Painter.drawShadowedBox(graphics,
                            progressBox.left + x1,
                            progressBox.top + y1,
                            barWidth,
                            progressBox.height,
                            DangleScreen.ICON_CLIP);
                }

                int[] iconBlock = Sprite.getBlockXYInto(
                        boardSpriteRef, boardSprite,
                        blockId, 0, levelBlock);
                int iconX = x + iconBlock[0];
                int iconY = y + iconBlock[1];

                Sprite iconSprite = DangleScreen.renderer;
                int iconSheet = DangleScreen.renderer.indexOfState(71);

                // layer 1 switches to the block set 10 in place of 6. Icon frames start at 1,
                // because frame 0 is the backing.
                int styleBlock = 6;
                if (controlFlag) {
                    styleBlock = 10;
                }

                if (equip == 1) {
                    Sprite.drawBlock(iconSprite, graphics, iconSheet, styleBlock, 0, iconX, iconY);
                }

                Sprite.drawBlock(iconSprite, graphics, iconSheet, styleBlock, iconIndex + 1, iconX, iconY);

                if (equip == 2) {
                    Sprite.drawBlock(iconSprite, graphics, iconSheet, 14, 2, iconX, iconY);
                }
            }

            // The caption is centred on the frame width, just below the frame height.
            if (caption != null) {
                Painter.setColorFromArray(graphics, DangleScreen.textColor);
                Painter.drawText(graphics, caption, (sourceBox[0] / 2) + x, sourceBox[1] + y, 40);
            }

        }

        return sourceBox;
    }

    /**
     * Smaller marker variant on block 15. Empty markers use block 8, and units use block 5, or 9
     * when layer is 1. Here a style of 1 selects frame 1 of the empty marker, not frame 0.
     */
    private static int[] drawUnitMarker(CanvasHolder graphics, int layer, int style, int iconIndex,
                                        int x, int y, int flags, String caption, int[] center) {
        int boardSprite;
        Sprite boardSpriteRef;
        int[] ret;

        ret = Item.iconScratch;
        boardSpriteRef = DangleScreen.renderer;
        boardSprite = DangleScreen.renderer.indexOfState(71);

        int blockDrawLevel = 0;

        boolean controlFlag = (layer == 1);

        // With no graphics, only the size is written into the shared Item.iconScratch.
        if (graphics == null) {
            Rect2 box = boardSpriteRef.getBoxForState(boardSprite, 15, 0);

            ret[0] = box.width;
            ret[1] = box.height;
        } else {
            // FLAG_BACKGROUND draws the backing frame 2 or 0 under the marker; no overlay exists
            // in this variant.
            if ((Item.FLAG_BACKGROUND & flags) != 0) {
                blockDrawLevel = 1;
            }

            boolean mirrored = (style == 1);
            int[] drawBlock = Sprite.getBlockXYInto(boardSpriteRef, boardSprite, 15, 0, center);

            if (iconIndex == -1) {

                int x1 = x + (drawBlock[0]);
                int y1 = y + (drawBlock[1]);

                Sprite targetSprite = DangleScreen.renderer;
                int actualBlock = DangleScreen.renderer.indexOfState(71);

                if (blockDrawLevel == 1) {
                    Sprite.drawBlock(
                            targetSprite, graphics, actualBlock, 8, 2, x1, y1);
                }

                if (mirrored) {
                    Sprite.drawBlock(
                            targetSprite, graphics, actualBlock, 8, 1, x1, y1);
                } else {
                    Sprite.drawBlock(
                            targetSprite, graphics, actualBlock, 8, 0, x1, y1);
                }
            } else {
                int x1 = x + (drawBlock[0]);
                int y1 = y + (drawBlock[1]);

                Sprite targetSprite = DangleScreen.renderer;
                int actualBlock = DangleScreen.renderer.indexOfState(71);

                int styleBlock = 5;

                if (controlFlag) {
                    styleBlock = 9;
                }

                if (blockDrawLevel == 1) {
                    Sprite.drawBlock(
                            targetSprite, graphics, actualBlock, styleBlock, 0, x1, y1);
                }

                Sprite.drawBlock(
                        targetSprite, graphics, actualBlock,
                        styleBlock, iconIndex + 1, x1, y1);

            }

            if (caption != null) {
                Painter.setColorFromArray(graphics, DangleScreen.textColor);
                Painter.drawText(graphics, caption, (ret[0] / 2) + x, ret[1] + y, 40);
            }

        }

        return ret;
    }

    /**
     * Draws a unit frame with its level, and progress as a percentage of the current step cost. A
     * null entry draws the empty frame.
     */
    public static int[] drawUnit(CanvasHolder graphics, int layer, Item entry, int x,
                                 int y, int markStyle, int flags, String caption, int[] center, Rect2 holder) {
        int rank;
        int hp;
        int speed;
        int blockIndex;

        blockIndex = -1;
        rank = 0;
        hp = 0;
        if (entry != null) {
            blockIndex = entry.info.width;
            rank = entry.getStrengthen();
            {
                entry.getActionValue();
                speed = BattleUtils.getStepCost(entry);
                // Example: progress 5 with step cost 20 gives 25. The step cost must be non-zero
                // for this division.
                hp = (entry.attrs[0] * 100) / speed;
            }
        }

        // The second argument of drawUnitSprite is fixed at 0, and this method's layer lands in
        // the style slot, so it picks the mirrored empty frame.
        return BattleUtils.drawUnitSprite(graphics, 0, layer, blockIndex, rank, x, y, markStyle, flags, hp,
                caption, center, holder);
    }

    /**
     * marked is passed as the flag set, so Item.FLAG_BACKGROUND in it draws the backing. layer
     * becomes the marker's style.
     */
    public static int[] drawUnitSimple(CanvasHolder graphics, int layer, Item entry, int x, int y,
                                       int marked, String caption, int[] center, Rect2 holder) {
        int width;

        width = -1;
        if (entry != null) {
            width = entry.info.width;
        }

        return drawUnitMarker(graphics, 0,
                layer, width, x, y, marked, caption, center);
    }

    /**
     * Draws the layer-1 marker with no flags, style or caption; holder is not used.
     */
    public static int[] drawUnitIcon(CanvasHolder graphics, Item entry, int x, int y, int[] center, Rect2 holder) {
        int width;

        width = -1;
        if (entry != null) {
            width = entry.info.width;
        }

        return drawUnitMarker(graphics, 1, 0, width, x, y, 0,
                null, center);
    }

    /**
     * Draws the layer-1 frame with level 0, no flags and no progress.
     */
    public static int[] drawUnitBadge(CanvasHolder graphics, Item entry, int x, int y, int[] center, Rect2 holder) {
        int horizontalSize;

        horizontalSize = -1;
        if (entry != null) {
            horizontalSize = entry.info.width;
        }

        return BattleUtils.drawUnitSprite(graphics, 1, 0, horizontalSize, 0, x, y, 0, 0, 0, null, center, holder);
    }

    /**
     * Fills up to four shared buffers as name/value pairs for the unit's two stats. A positive
     * level bonus is shown as "+n" after the value. Example: id 3, value 12 and bonus 5 give a
     * name, then "12+5".
     */
    public static StringBuffer[] buildInfoText(Item entry, BattleUnit holder) {

        int[] buffer = loadStats(entry);
        int bufferLength = 0;
        int[] stats = buffer;

        if (textBuffers[0] == null) {
            textBuffers[0] = new StringBuffer();
            textBuffers[1] = new StringBuffer();
            textBuffers[2] = new StringBuffer();
            textBuffers[3] = new StringBuffer();
        }

        textBuffers[0].setLength(bufferLength);
        textBuffers[1].setLength(bufferLength);
        textBuffers[2].setLength(bufferLength);
        textBuffers[3].setLength(bufferLength);

        // The loop stops at 8 - 4, so only steps 0 and 2 are read, which are the two stat id/value
        // pairs.
        for (int step = 0, bufferIdx = 0; step < (stats.length - 2 - 2); ) {
            int statId = stats[step];

            // A zero stat id is skipped without using buffers, so a missing first stat moves the
            // second into buffers 0 and 1.
            if (statId != 0) {
                String attrName = Item.getStatNames(statId)[0];
                textBuffers[bufferIdx++].append(attrName);
                textBuffers[bufferIdx++].append(stats[step + 1]);
                if (step == 0) {
                    if (stats[6] > 0) {
                        textBuffers[bufferIdx - 1].append("+");
                        textBuffers[bufferIdx - 1].append(stats[6]);
                    }

                } else if (step == 2) {
                    if (stats[7] > 0) {
                        textBuffers[bufferIdx - 1].append("+");
                        textBuffers[bufferIdx - 1].append(stats[7]);
                    }

                }
            }

            step += 2;
        }

        return textBuffers;
    }

    /**
     * The level byte, which rebuildGroups and rebuildSlots use as the row of their per-level
     * tally.
     */
    public static byte getUnitType(Item entry) {
        return entry.info.level;
    }

    /**
     * Returns 1 as soon as a unit flagged 1 has action value 4 or more.
     */
    public static byte hasLargeMarked(ObjectList checkStack) {
        byte hasBig;

        hasBig = 0;
        for (int idx = 0; idx < checkStack.size; idx++) {
            Item target = ((Item) checkStack.items[idx]);

            if (target.flags == 1) {
                if (target.getActionValue() >= 4) {
                    hasBig = 1;

                    break;
                }
            }
        }

        return hasBig;
    }

    public static int getBonusA(int tier) {
        return bonusA[tier];
    }

    /**
     * Flattens the grid position as col * 7 + row. Example: column 2, row 3 gives 17. The index
     * only stays unique while no column has more than seven cells. -1 means not found.
     */
    public static int findUnitIndex(BattleUnit holder, Item unit) {
        for (int col = 0; col < holder.runeGrid.length; col++) {
            for (int row = 0; row < holder.runeGrid[col].length; row++) {
                if (holder.runeGrid[col][row] == unit) {
                    return ((col * 7) + row);
                }
            }
        }
        return -1;
    }

    /**
     * The holder's level unlocks dataBlock slots through markReady: slot 2 at any level of 0 or
     * more, slots 0 and 1 at 100 or more.
     */
    public static void recalcStats(BattleUnit holder) {
        int hp;

        hp = holder.getLevel();
        markReady(hp, holder.dataBlock);
    }

    /**
     * Clears the unit from runeGrid and itemCache by reference and returns 1 if any cell was
     * cleared.
     */
    public static byte removeUnit(BattleUnit holder, Item unit) {
        boolean removed = false;

        for (int col = 0; col < holder.runeGrid.length; col++) {
            for (int row = 0; row < holder.runeGrid[col].length; row++) {
                if (holder.runeGrid[col][row] == unit) {
                    holder.runeGrid[col][row] = null;
                    removed = true;

                    // This break leaves only the inner loop, so runeGrid keeps being searched in
                    // the remaining columns. itemCache has every match cleared.
                    break;
                }
            }
        }

        for (int col = 0; col < holder.itemCache.length; col++) {
            for (int row = 0; row < holder.itemCache[col].length; row++) {
                if (holder.itemCache[col][row] == unit) {
                    holder.itemCache[col][row] = null;
                    removed = true;
                }
            }
        }
        return removed ? (byte) 1 : (byte) 0;
    }

    public static int getBonusC(int tier) {
        return bonusC[tier];
    }

    /**
     * Gives info.iconId, the same value initUnit passes to setAction.
     */
    public static int getMaxHp(Item entry) {
        return entry.info.iconId;
    }

    /**
     * Counts dataBlock entries that are not 1. A count of 1 gives 1, a count of 2 or 3 gives 100,
     * and any other count gives 0. Example: a three-entry block with only slot 2 set gives 100.
     */
    public static int getMorale(BattleUnit holder) {
        int morale;
        int blankCount;

        blankCount = 0;
        for (int col = 0; col < holder.dataBlock.length; col++) {
            if (holder.dataBlock[col] != 1) {
                blankCount += 1;
            }
        }

        morale = 0;
        switch (blankCount) {
            case 1:
                morale = 1;
                break;
            case 2:
                morale = 100;
                break;
            case 3:
                morale = 100;
                break;
        }

        return morale;
    }

    /**
     * Sums getTotalStat over the units flagged 1.
     */
    public static int sumPower(ObjectList entries) {
        int power;

        power = 0;
        for (int col = 0; col < entries.size; col++) {
            Item entry = (Item) entries.items[col];

            if (entry.flags == 1) {
                power += getTotalStat(entry);
            }
        }

        return power;
    }

    /**
     * Reads attrs[0], the slot that moveUnit advances as level progress.
     */
    public static int getCurrentHp(Item entry) {
        return entry.attrs[0];
    }

    /**
     * The template must name a SkillTable entry, since createUnitFromSpec reads its effect
     * directly.
     */
    public static Item createUnit(int template) {
        Item target;
        SkillTable spec;

        spec = SkillTable.findById(template);
        target = createUnitFromSpec(spec);

        return target;
    }

    /**
     * Rebuilds everything the holder derives from currentItems. It releases the old group items,
     * sums each placed unit's stats into accessoryStats, places one group item per qualifying
     * level and then calls applyStats.
     */
    public static void rebuildGroups(BattleUnit holder) {
        int[][] expQueue = new int[6][2];

        for (int col = 0; col < holder.accessories.length; col++) {
            if (holder.accessories[col] == null) {
                continue;
            }

            holder.accessories[col].release();
            holder.accessories[col] = null;
        }
        // accessoryStats is indexed by stat id and is rebuilt from zero on each call.
        for (int row = 0; row < holder.accessoryStats.length; row++) {
            holder.accessoryStats[row] = 0;
        }
        holder.getStat(4);
        for (int col = 0; col < holder.currentItems.length; col++) {
            Item entry = holder.currentItems[col];
            if (entry != null) {
                expQueue[entry.info.level][0] += 1;
                expQueue[entry.info.level][1] += BattleUtils.getExp(entry);
                {
                    // Each stat adds its value plus its level bonus at its id. Example: id 3,
                    // value 12 and bonus 5 add 17 to accessoryStats[3]. The loadStats buffer is
                    // read before the next call overwrites it.
                    int[] stats = BattleUtils.loadStats(entry);
                    holder.accessoryStats[stats[0]] += stats[1]
                            + stats[6];
                    holder.accessoryStats[stats[2]] += stats[3]
                            + stats[7];
                }

            }

        }

        // 槽位从后往前分配，跨组继续递减
        int col = 2;
        // Same slot allocation as rebuildSlots, but a slot is open only when dataBlock is 1, which
        // recalcStats sets from the holder's level.
        for (int row = 0; row < expQueue.length; row++) {
            SkillTable spec = SkillTable.findBest(row, expQueue[row][0]);
            if (spec == null) {
                continue;
            }

            for (; col >= 0; col -= 1) {
                if (holder.dataBlock[col] != 1) {
                    continue;
                }

                holder.accessories[col] = BattleUtils
                        .createUnitAt(spec, expQueue[row][1]);
                {

                    // The new group item's amount is added at its stat id, so groups stack with
                    // the unit stats summed above.
                    holder.accessoryStats[holder.accessories[col].attrs[0]] += holder.accessories[col].attrs[1];
                }

                col -= 1;
                break;
            }
        }
        holder.applyStats((int[]) null);
    }

    /**
     * The step cost for the unit's current level in its tier, where the tier is derived from
     * info.spriteX. Gives -1 when RegionTemplate has no entry, and the levelling loops stop on
     * that value.
     */
    public static int getStepCost(Item entry) {
        RegionTemplate config = RegionTemplate.find(entry.getStrengthen(),
                NpcTemplate.levelOf(entry.info.spriteX));

        return (config == null) ? -1 : config.code;
    }

    /**
     * Always builds into a newly obtained Item, never into an existing one.
     */
    public static Item createUnitById(int id) {
        return BattleUtils.initUnit(id, Item.obtain((byte) 0));
    }

    /**
     * Base extraStats[0] plus the region code of every level below the current one. Example: base
     * 50 with codes 10 and 12 at strengthen 2 gives 72. Each of those levels needs a
     * RegionTemplate entry.
     */
    public static int getTotalStat(Item unit) {
        int sum = unit.info.extraStats[0];
        short level = unit.getStrengthen();
        for (int idx = 0; idx < level; idx += 1) {
            int tier = NpcTemplate.levelOf(unit.info.spriteX);
            RegionTemplate config = RegionTemplate.find(idx, tier);
            sum += config.code;
        }

        return sum;
    }

    /**
     * Copies the unit's two stat pairs into the shared statBuffer. It zeroes indices 4..7 and sums
     * each lower level's region params into the bonus for each pair.
     */
    private static int[] loadStats(Item entry) {
        int[] result;

        result = statBuffer;

        result[0] = entry.info.stats[0];
        result[1] = entry.info.stats[1];
        result[2] = entry.info.stats[2];
        result[3] = entry.info.stats[3];
        result[4] = 0;
        result[5] = 0;
        result[6] = 0;
        result[7] = 0;

        for (int idx = 0; idx < entry.getStrengthen(); idx++) {
            RegionTemplate config = RegionTemplate.find(
                    idx, NpcTemplate.levelOf(entry.info.spriteX)
            );

            result[6] += config.params[0];
            result[7] += config.params[1];
        }
        return result;
    }

    /**
     * Experience value that the group builders add up per level.
     */
    private static int getExp(Item entry) {
        return entry.info.extraStats[1];
    }
}
