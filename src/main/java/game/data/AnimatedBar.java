/*
 * Draws the health, mana and experience bars of a battle unit and eases each shown value toward
 * the unit's real one. update copies the owner's current and maximum stat into target and max and
 * sizes a step. animate then moves current one step toward target per call. draw renders the bar
 * kind chosen by type, painting target as the solid fill and the lagging current as a white trail.
 * Segmented bars stack several full bars into one strip, colour the top segment from segmentColors
 * and print the segment number.
 */
package game.data;

import android.sowrdlengend.main.dangle.BattleUnit;
import android.sowrdlengend.main.dangle.DangleScreen;
import app.table.GameConfig;
import app.table.Sprite;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.MathUtils;
import engine.Painter;
import engine.Rect2;

public final class AnimatedBar {
    /**
     * Number of full-bar segments the value is stacked into. It divides 1000, so it must be at
     * least 1, and the colour table has eight rows.
     */
    public byte segments;
    public static short[] redColor;
    public static short[] blueColor;
    public static short[] greenColor;
    public int stepSize;
    public byte type;
    /**
     * Shown value, stepped toward target by animate. target is the latest owner stat, and max is
     * the denominator of every fill ratio, so max must be nonzero.
     */
    public int current;
    public int target;
    public int max;
    public BattleUnit owner;
    public static short[][] segmentColors;

    static {
        AnimatedBar.redColor = new short[]{255, 65, 65};
        AnimatedBar.blueColor = new short[]{65, 65, 255};
        AnimatedBar.greenColor = new short[]{65, 255, 65};
        AnimatedBar.segmentColors = new short[][]{{220, 0, 0}, {255, 255, 0}, {255, 122, 2}, {96, 46, 0}, {0, 220, 0}, {0, 60, 0}, {0, 0, 220}, {204, 0, 221}};
    }

    public AnimatedBar(BattleUnit owner, int type, int current, int segments) {
        super();
        this.segments = 1;
        this.owner = null;
        this.type = ((byte)type);
        this.current = current;
        this.target = this.current;
        this.max = this.current;
        this.segments = ((byte)segments);
        this.owner = owner;
    }

    // Position of value within its current segment, in thousandths
    private static int permille(int value, int total, int segments) {
        int segmentSpan = 1000 / segments;
        // The product is taken in long so value*1000 cannot overflow int. A full bar (exactly
        // 1000) is kept whole; otherwise the remainder within the segment is rescaled. For
        // example, 70 of 100 with two segments gives ratio 700, then 700 % 500 = 200, then 200 *
        // 1000 / 500 = 400. At an exact boundary such as 50 of 100 the result is 0.
        int ratio = (int) (value * 1000L / total);
        if(ratio != 1000) {
            ratio = ratio % segmentSpan * 1000 / segmentSpan;
        }

        return ratio;
    }

    private static int drawSegmentedBar(CanvasHolder holder, int mode, int x, int y, int width, int height, int value, int prevValue, int max, int segments) {
        int segmentSpan = 1000 / segments;
        short[] background = DangleScreen.HIGHLIGHT_FRAMES;
        int prevPermille = AnimatedBar.permille(prevValue, max, segments);
        int valuePermille = AnimatedBar.permille(value, max, segments);
        int ratio = (int) (value * 1000L / max);
        // Finds the segment that holds the value: a ratio on a boundary belongs to the segment
        // below, and the result is capped at the top segment. With two segments, 70 of 100 gives
        // 700/500 - 1 + 1 = 1, and 100 of 100 gives 2 - 1 + 0 = 1. A value of 0 gives -1, which
        // draws only the background with no accent.
        int segmentIndex = ratio % segmentSpan == 0 ? 0 : 1;
        segmentIndex = Math.min(ratio / segmentSpan - 1 + segmentIndex, segments - 1);
        if(segmentIndex < 0) {
            AnimatedBar.drawBarLayers(holder, mode, x, y, width, height, valuePermille, prevPermille, null, background);
        }
        else {
            AnimatedBar.drawBarLayers(holder, mode, x, y, width, height, valuePermille, prevPermille, AnimatedBar.segmentColors[segmentIndex], background);
        }

        // draw type 1 prints this index plus one after an X.
        return segmentIndex;
    }

    /**
     * Splits the distance into about five animate steps, with at least one step when the values
     * differ. For example, current 100 and target 37 give step 12 and reach 37 after six calls,
     * the last one clamped from 28.
     */
    private void setTarget(int target) {
        this.target = target;
        int distance = MathUtils.absInt(this.current - this.target);
        this.stepSize = distance / 5;
        if(distance != 0 && this.stepSize == 0) {
            this.stepSize = 1;
        }
    }

    /**
     * Draws a one-segment gradient bar with value and previous value equal, so no white trail
     * appears, then paints block 5 of the layout over it as its frame.
     */
    public static void drawHeader(CanvasHolder holder, int x, int y, int max, int value) {
        short layoutId = DangleScreen.spriteTable[15];
        Rect2 rect = Sprite.getDrawRect(DangleScreen.renderer, layoutId, 5, 0, 1);
        AnimatedBar.drawSegmentedBar(holder, 1, rect.left + x, rect.top + y, rect.width, rect.height, value, value, max, 1);
        Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 5, -1, x, y);
    }

    /**
     * Paints up to three layers in this order, each over the last: the background (flat in mode 0,
     * gradient in mode 1), a white trail to prevValue when it differs from value, and the accent
     * to value. Both values are thousandths of the width. In any other mode only the trail is
     * painted.
     */
    private static void drawBarLayers(CanvasHolder holder, int mode, int x, int y, int width, int height, int value, int prevValue, short[] accentColors, short[] backgroundColors) {
        if(backgroundColors != null) {
            if(mode == 0) {
                Painter.setColorFromArray(holder, backgroundColors);
                Painter.fillRectStyled(holder, x, y, width, height);
            }
            else if(mode == 1) {
                Painter.drawGradientRect(holder, x, y, width, height, backgroundColors[0], backgroundColors[1], backgroundColors[2]);
            }
        }

        if(prevValue != value) {
            Painter.setColorFromArray(holder, DangleScreen.whiteColor);
            Painter.fillRectStyled(holder, x, y, width * prevValue / 1000, height);
        }

        if(accentColors != null) {
            int accentWidth = width * value / 1000;
            if(mode == 0) {
                Painter.setColorFromArray(holder, accentColors);
                Painter.fillRectStyled(holder, x, y, accentWidth, height);
                return;
            }

            if(mode != 1) {
                return;
            }

            Painter.drawGradientRect(holder, x, y, accentWidth, height, accentColors[0], accentColors[1], accentColors[2]);
        }
    }

    /**
     * Reads stat 64 as bit flags and draws one icon per set flag from block 6 in a fixed order. It
     * moves 40 pixels right after each icon, so the set flags pack together without gaps.
     */
    private static void drawStatusIcons(CanvasHolder holder, int originX, int originY, BattleUnit battleUnit) {
        int x = originX;
        int statusFlags = battleUnit.getStat(64);
        short layoutId = DangleScreen.spriteTable[15];
        if(statusFlags != 0) {
            if((BattleUnit.FLAG_LOCKED & statusFlags) != 0) {
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 6, 0, x, originY);
                x += 40;
            }

            if((BattleUnit.defenseValue & statusFlags) != 0) {
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 6, 1, x, originY);
                x += 40;
            }

            if((BattleUnit.FLAG_READY & statusFlags) != 0) {
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 6, 2, x, originY);
                x += 40;
            }

            if((BattleUnit.flagAlly & statusFlags) != 0) {
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 6, 3, x, originY);
                x += 40;
            }

            if((BattleUnit.FLAG_STUNNED & statusFlags) != 0) {
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 6, 4, x, originY);
                x += 40;
            }

            if((BattleUnit.flagHidden & statusFlags) != 0) {
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 6, 5, x, originY);
                return;
            }
        }
    }

    /**
     * Type 4 tracks experience against the amount needed for the level, type 3 tracks mana, and
     * types 0 to 2 track health. This only retargets; current moves later through animate. Without
     * an owner nothing changes.
     */
    public final void update() {
        if(this.owner != null) {
            switch(this.type) {
                case 4: {
                    this.max = this.owner.getExpToLevel();
                    this.setTarget(this.owner.getExp());
                    break;
                }
                case 3: {
                    this.max = this.owner.getMaxMp();
                    this.setTarget(this.owner.getMp());
                    break;
                }
                case 2:
                case 1:
                case 0: {
                    this.max = this.owner.getMaxHp();
                    this.setTarget(this.owner.getHp());
                }
            }
        }
    }

    public final void draw(CanvasHolder holder, int x, int y, int arg) {
        Rect2 rect;
        int[] xy;
        switch(this.type) {
            case 1: {
                // The argument is read as a flag: 1 shows the owner's name.
                byte isTarget = (byte)arg;
                short layoutId = DangleScreen.spriteTable[15];
                rect = Sprite.getDrawRect(DangleScreen.renderer, layoutId, 4, 0, 1);
                int draw = AnimatedBar.drawSegmentedBar(holder, 1, rect.left + x, rect.top + y, rect.width, rect.height, this.target, this.current, this.max, this.segments);
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 4, -1, x, y);
                if(draw >= 0) {
                    xy = Sprite.getBlockXY(DangleScreen.renderer, layoutId, 4, 3);
                    StringBuffer buf = GeneralUtils.obtainStringBuffer().append("X").append(draw + 1);
                    DangleScreen.drawTextBlock(holder, 6, xy[0] + x, y + xy[1], buf, 6);
                }

                if(this.owner.getStat(64) != 0) {
                    xy = Sprite.getBlockXY(DangleScreen.renderer, layoutId, 4, 6);
                    AnimatedBar.drawStatusIcons(holder, xy[0] + x, xy[1] + y, this.owner);
                }

                if(isTarget == 1) {
                    String name = this.owner.name;
                    xy = Sprite.getBlockXY(DangleScreen.renderer, layoutId, 4, 4);
                    // canMove returning 1 swaps in altName, as the label of type 0 also does.
                    if(BattleUnit.canMove(this.owner) == 1) {
                        name = this.owner.altName;
                    }

                    Painter.drawTextOutlined(holder, name, xy[0] + x, y + xy[1], 36, DangleScreen.BUTTON_FRAMES, DangleScreen.HIGHLIGHT_FRAMES);
                }

                xy = Sprite.getBlockXY(DangleScreen.renderer, layoutId, 4, 2);
                // The first element returned from drawing the letter L is used as the x where the
                // level number starts.
                DangleScreen.drawGlyphOffset(holder, 3,
                        DangleScreen.drawGlyphAt(holder, 3, x + xy[0], y + xy[1], "Lv".charAt(0), 5)[0],
                        y + xy[1], this.owner.getLevel(), 5);
                break;
            }
            case 4: {
                short layoutId = DangleScreen.spriteTable[15];
                rect = Sprite.getDrawRect(DangleScreen.renderer, layoutId, 2, 4, 5);
                int barX = rect.left + x;
                int barY = rect.top + y;
                // Experience bar of one segment: a white band to the target width, then a green
                // band to the current width drawn over it.
                int targetWidth = AnimatedBar.permille(this.target, this.max, 1) * rect.width / 1000;
                Painter.setColorFromArray(holder, DangleScreen.whiteColor);
                Painter.fillRectStyled(holder, barX, barY, targetWidth, rect.height);
                int currentPermille = AnimatedBar.permille(this.current, this.max, 1);
                Painter.setColorFromArray(holder, DangleScreen.whiteColor);
                int currentWidth = rect.width * currentPermille / 1000;
                Painter.setColorFromArray(holder, AnimatedBar.greenColor);
                Painter.fillRectStyled(holder, barX, barY, currentWidth, rect.height);
                break;
            }
            case 3: {
                short layoutId = DangleScreen.spriteTable[15];
                rect = Sprite.getDrawRect(DangleScreen.renderer, layoutId, 2, 2, 3);
                // Mana bar without background: target is the blue accent and current is the white
                // trail, both in thousandths within their segment.
                AnimatedBar.drawBarLayers(holder, 1, x + rect.left, y + rect.top, rect.width, rect.height, AnimatedBar.permille(this.target, this.max, this.segments), AnimatedBar.permille(this.current, this.max, this.segments), AnimatedBar.blueColor, null);
                break;
            }
            case 2: {
                short layoutId = DangleScreen.spriteTable[15];
                rect = Sprite.getDrawRect(DangleScreen.renderer, layoutId, 2, 0, 1);
                AnimatedBar.drawBarLayers(holder, 1, x + rect.left, y + rect.top, rect.width, rect.height, AnimatedBar.permille(this.target, this.max, this.segments), AnimatedBar.permille(this.current, this.max, this.segments), AnimatedBar.redColor, null);
                break;
            }
            case 0: {
                short layoutId = DangleScreen.spriteTable[15];
                StringBuffer labelBuf = GeneralUtils.obtainStringBuffer();
                rect = Sprite.getDrawRect(DangleScreen.renderer, layoutId, 3, 0, 1);
                // Uses the flat mode 0 fill, so the colours come from setColorFromArray rather
                // than gradients.
                AnimatedBar.drawSegmentedBar(holder, 0, rect.left + x, rect.top + y, rect.width, rect.height, this.target, this.current, this.max, this.segments);
                Sprite.drawBlock(DangleScreen.renderer, holder, layoutId, 3, -1, x, y);
                if(this.owner.getStat(64) != 0) {
                    xy = Sprite.getBlockXY(DangleScreen.renderer, layoutId, 3, 4);
                    AnimatedBar.drawStatusIcons(holder, xy[0] + x, xy[1] + y, this.owner);
                }

                labelBuf.append("Lv");
                labelBuf.append(this.owner.getLevel());
                labelBuf.append(" ");
                if(BattleUnit.canMove(this.owner) == 1) {
                    labelBuf.append(this.owner.altName);
                } else {
                    labelBuf.append(this.owner.name);
                }

                String label = labelBuf.toString();
                int labelWidth = Painter.measureText(label);
                xy = Sprite.getBlockXY(DangleScreen.renderer, layoutId, 3, 2);
                int textX = xy[0] + x;
                int textY = xy[1] + y;
                // keep the label inside the right edge of the viewport
                if(textX + labelWidth > GameConfig.viewport.right) {
                    // Moves the label left by its overflow so its right edge lands on the viewport
                    // edge. For example, textX 300, width 80 and right 360 give 300 - 20 = 280.
                    textX -= labelWidth + textX - GameConfig.viewport.right;
                }

                // outline
                Painter.fillRgb(holder, DangleScreen.HIGHLIGHT_FRAMES[0], DangleScreen.HIGHLIGHT_FRAMES[1], DangleScreen.HIGHLIGHT_FRAMES[2]);
                // Eight copies offset by one pixel in each direction are drawn before the face
                // copy on top.
                Painter.drawText(holder, label, textX + 1, textY + 1, 36);
                Painter.drawText(holder, label, textX + 1, textY - 1, 36);
                Painter.drawText(holder, label, textX - 1, textY - 1, 36);
                Painter.drawText(holder, label, textX - 1, textY + 1, 36);
                Painter.drawText(holder, label, textX + 1, textY, 36);
                Painter.drawText(holder, label, textX - 1, textY, 36);
                Painter.drawText(holder, label, textX, textY + 1, 36);
                Painter.drawText(holder, label, textX, textY - 1, 36);
                Painter.fillRgb(holder, DangleScreen.whiteColor[0], DangleScreen.whiteColor[1], DangleScreen.whiteColor[2]);
                // A nonzero stat 28 switches the face colour from white to COST_ICONS.
                if(this.owner.getStat(28) != 0) {
                    Painter.fillRgb(holder, DangleScreen.COST_ICONS[0], DangleScreen.COST_ICONS[1], DangleScreen.COST_ICONS[2]);
                }

                Painter.drawText(holder, label, textX, textY, 36);
                break;
            }
        }
    }

    /**
     * Moves current one stepSize toward target and clamps on arrival, so it never passes target;
     * once the two are equal, further calls do nothing. stepSize comes from setTarget, so update
     * must run before animate can move anything.
     */
    public final void animate() {
        if(this.current != this.target) {
            if(this.current > this.target) {
                this.current -= this.stepSize;
                this.current = (this.current < this.target ? this.target : this.current);
            }
            else {
                this.current += this.stepSize;
                this.current = (this.current > this.target ? this.target : this.current);
            }
        }
    }
}
