/*
 * Holds one skill's per-owner state and draws it as a framed icon: its level, a counter value
 * stored with an offset, unlock and activation flags, and a cooldown timer. tryLevelUp is the main
 * write path. It checks the unlock, gold, skill points, owner level, max level and a prerequisite
 * skill in a fixed order. It then raises the level, recomputes screenX/screenY through
 * updatePosition, charges costs taken from RangeTable and may extend the timer. value and
 * timestamp are each kept with a random offset that setValue/setTimestamp re-roll, so reads must
 * go through getValue/getAdjustedTime. renderSkill returns the shared static scratch array, so
 * callers must read it before the next render.
 */
package android.sowrdlengend.main.dangle;

import app.table.Sprite;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.Painter;
import game.data.LevelExpTable;
import game.data.RangeTable;
import game.data.SkillTemplate;
import game.data.StatExpTable;

public final class SkillState
{
	static int[] thresholds;
	public int screenX;
	public int screenY;
	public int level;
	// Stored with a random offset (valueJitter); read through getValue().
	public int value;
	public int valueJitter;
	public byte activated;
	public byte unlocked;
	// Stored with a random offset (timeJitter); read through getAdjustedTime().
	public long timestamp;
	public int timeJitter;
	public byte timerActive;
	public SkillTemplate template;
	/**
	 * Returned by renderSkill as its frame width/height result and overwritten on every call, so a
	 * caller that keeps the reference sees it change.
	 */
	private static int[] scratch;
	
	static {
		SkillState.thresholds = new int[] { 340, 1590, 4200, 6100 };
		SkillState.scratch = new int[2];
	}
	
	/**
	 * Jitters start at 0, so getValue and getAdjustedTime read the raw zero fields until the first
	 * setValue/setTimestamp.
	 */
	public SkillState(final SkillTemplate template) {
		this.template = null;
		this.level = 0;
		this.value = 0;
		this.valueJitter = 0;
		this.activated = 0;
		this.unlocked = 0;
		this.timestamp = 0L;
		this.timerActive = 0;
		this.template = template;
	}
	
	/**
	 * Seconds left until the adjusted end time. As a side effect, an expired timer is cleared:
	 * with endAt 1000 and now 1200, delta is -200, so it returns 0 and resets timestamp and
	 * timerActive. Merely asking can therefore stop the timer.
	 */
	private long remainingTime() {
		long remaining = 0L;
		final long endAt = this.getAdjustedTime();
		final long now = GeneralUtils.secondsSince2013();
		final long delta = endAt - now;
		if (delta <= 0L) {
			this.setTimestamp(0L);
			this.timerActive = 0;
		}
		else {
			remaining = delta;
		}
		return remaining;
	}
	
	public final int getValue() {
		return this.value - this.valueJitter;
	}
	
	/**
	 * Each call flips the jitter's sign and draws a fresh magnitude, then stores n plus jitter.
	 * Example: n = 300 and jitter -1200 store -900, and getValue gives -900 - (-1200) = 300.
	 */
	public final void setValue(final int n) {
		if (this.valueJitter >= 0) {
			this.valueJitter = -GeneralUtils.randomInRange(0, 50000);
		}
		else {
			this.valueJitter = GeneralUtils.randomInRange(0, 50000);
		}
		this.value = n;
		this.value += this.valueJitter;
	}
	
	/**
	 * Same scheme as setValue: setTimestamp(0) leaves a nonzero raw timestamp, but getAdjustedTime
	 * still returns 0.
	 */
	public final void setTimestamp(final long timestamp) {
		this.timestamp = timestamp;
		if (this.timeJitter >= 0) {
			this.timeJitter = -GeneralUtils.randomInRange(0, 50000);
		}
		else {
			this.timeJitter = GeneralUtils.randomInRange(0, 50000);
		}
		this.timestamp += this.timeJitter;
	}
	
	public final void release() {
		this.template = null;
	}
	
	/**
	 * Raw value and timestamp are copied together with their jitters, so the copy's
	 * getValue/getAdjustedTime match the source; the template reference is shared, not duplicated.
	 */
	public static SkillState copy(final SkillState skillState) {
		final SkillState newState = new SkillState(skillState.template);
		newState.level = skillState.level;
		newState.screenX = skillState.screenX;
		newState.screenY = skillState.screenY;
		newState.valueJitter = skillState.valueJitter;
		newState.activated = skillState.activated;
		newState.unlocked = skillState.unlocked;
		newState.timestamp = skillState.timestamp;
		newState.timeJitter = skillState.timeJitter;
		newState.timerActive = skillState.timerActive;
		newState.value = skillState.value;
		return newState;
	}
	
	/**
	 * A locked skill gives the fixed locked label. Otherwise it gives the template name, with
	 * "(+level)" added only when b is 1 and level is positive, e.g. "name(+3)".
	 */
	public static String describe(final SkillState skillState, final byte n, final byte b) {
		String out = "";
		out = ((skillState.unlocked == 0) ? "未开启" : (out + skillState.template.name));
		if (b == 1 && skillState.level > 0) {
			out = out + "(+" + skillState.level + ")";
		}
		return out;
	}
	
	/**
	 * n is a 1-based frame in group 4 of sprite entry 32, so n = 3 draws frame 2, and -1 draws
	 * nothing.
	 */
	public static void drawSpriteBlock(final CanvasHolder ch, final int n, final int n2, final int n3, final byte b) {
		if (n == -1) {
			return;
		}
		Sprite.drawBlock(DangleScreen.renderer, ch, DangleScreen.spriteTable[32], 4, n - 1, n2, n3);
	}
	
	/**
	 * Packs template.grade and screenY into a pooled two-int array, in that order.
	 */
	private static int[] queryIconData(final SkillState skillState, final byte b) {
		final int[] array = GeneralUtils.obtainIntArray(2);
		if (skillState == null) {
			GeneralUtils.logIfEnabled(4, "\u6280\u80fd\u672a\u83b7\u53d6\u5230");
		}
		array[0] = skillState.template.grade;
		array[1] = skillState.screenY;
		return array;
	}
	
	/**
	 * Converts byte switches into renderSkill mask bits: b gives 0x40, b2 gives 0x4, b4 gives
	 * 0x200, and 0x1 (background) is always set. Example: b = 1, b2 = 0, b4 = 1 gives mask 0x241.
	 * b is also passed as the highlight frame and b5 as the mode.
	 */
	public static int[] render(final CanvasHolder ch, final SkillState skillState, final int n, final int n2, final byte b, final byte b2, final byte b3, final byte b4, final char c, final byte b5, final int n3) {
		int flags = 0;
		if (b != 0) {
			flags |= 0x40;
		}
		if (b2 != 0) {
			flags |= 0x4;
		}
		flags |= 0x1;
		if (b4 != 0) {
			flags |= 0x200;
		}
		final int[] array = renderSkill(ch, skillState, n, n2, flags, b, b5, null);
		return array;
	}
	
	/**
	 * mask bits: 0x1 background, 0x4 value counter, 0x8 timer bar, 0x20 level number, 0x40
	 * highlight frame, 0x80 lock/activation marks, 0x100 overlay text, 0x200 clipped counter
	 * block. frameSize is read right after the switch, so btn must be 5 or 6. With ch null it only
	 * measures and returns the frame size.
	 */
	public static int[] renderSkill(final CanvasHolder ch, final SkillState back, final int dx, final int dy, final int mask, final int highlightFrame, final byte btn, final String overlayText) {
		final int[] offset = SkillState.scratch;
		offset[1] = 0;
		offset[0] = 0;
		final short layoutId = DangleScreen.spriteTable[32];
		int iconGroup = 2;
		DangleScreen.ensureUiLoaded();
		int blockGroup = 0;
		final int[] blockXY = GeneralUtils.obtainIntArray(2);
		int heroBadge;
		int[] frameSize;
		// The mode selects the sprite groups and the overall frame size.
		switch (btn) {
			case 5: {
				heroBadge = (BattleUnit.hero != null && BattleUnit.hero.getSlotCount(back) != -1) ? 1 : 0;
				iconGroup = 4;
				blockGroup = 1;
				frameSize = DangleScreen.getOffsets(0, 8);
				break;
			}
			case 6: {
				blockGroup = 0;
				iconGroup = 3;
				frameSize = DangleScreen.getOffsets(0, 6);
				heroBadge = 0;
				break;
			}
			default: {
				heroBadge = 0;
				frameSize = null;
				break;
			}
		}
		final byte frameW = (byte)frameSize[0];
		final byte frameH = (byte)frameSize[1];
		offset[0] = frameW;
		offset[1] = frameH;
		if (ch != null) {
			// Each getBlockXYInto call writes into the array returned by the previous one, so
			// coordinates are copied into locals before the next call overwrites them.
			final int[] frameXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 1, blockXY);
			final int[] counterXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 2, frameXY);
			final byte counterX = (byte)counterXY[0];
			final byte counterY = (byte)counterXY[1];
			final int[] iconXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 3, counterXY);
			final byte iconX = (byte)iconXY[0];
			final byte iconY = (byte)iconXY[1];
			int[] levelXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 5, iconXY);
			final byte levelX = (byte)levelXY[0];
			final byte levelY = (byte)levelXY[1];
			final int[] counterSize = DangleScreen.getOffsets(0, 7);
			final byte counterW = (byte)counterSize[0];
			final byte counterH = (byte)counterSize[1];
			if ((mask & 0x1) != 0) {
				Sprite.drawBlock(DangleScreen.renderer, ch, layoutId, blockGroup, 0, dx, dy);
			}
			if (back != null) {
				// Icon frame is rarity - 1, so rarity is 1-based.
				Sprite.drawBlock(DangleScreen.renderer, ch, layoutId, iconGroup, back.template.rarity - 1, dx + iconX, dy + iconY);
				// Not activated draws frame 1 at block 9, and locked draws frame 2 at block 8,
				// both from sprite group 2.
				if ((mask & 0x80) != 0) {
					if (back.activated == 0) {
						levelXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 9, levelXY);
						final byte markX = (byte)levelXY[0];
						final byte markY = (byte)levelXY[1];
						Sprite.drawBlock(DangleScreen.renderer, ch, layoutId, 2, 1, dx + markX, dy + markY);
					}
					if (back.unlocked == 0) {
						levelXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 8, levelXY);
						final byte markX = (byte)levelXY[0];
						final byte markY = (byte)levelXY[1];
						Sprite.drawBlock(DangleScreen.renderer, ch, layoutId, 2, 2, dx + markX, dy + markY);
					}
				}
				// heroBadge is set only in mode 5, when the hero has this skill in a slot
				// (getSlotCount is not -1).
				if (heroBadge == 1) {
					final int heroIconId = DangleScreen.renderer.indexOfState(31);
					Sprite.drawBlock(DangleScreen.renderer, ch, heroIconId, 6, 0, dx + iconX, dy + iconY);
				}
			}
			if ((mask & 0x100) != 0 && overlayText != null) {
				Painter.setColorFromArray(ch, DangleScreen.textColor);
				Painter.drawText(ch, overlayText, dx + frameW + 10, frameH / 2 + dy, 17);
			}
			// Shows getValue()/100 with integer division, so 250 shows "2". The nonzero test uses
			// the full value, so 50 still draws "0".
			if ((mask & 4) != 0 && back != null && back.getValue() != 0) {
				final int cx = dx + counterX;
				final int cy = dy + counterY;
				Sprite.drawBlock(DangleScreen.renderer, ch, layoutId, 2, 0, cx, cy);
				Painter.initFont(3);
				Painter.setColorFromArray(ch, DangleScreen.textColor);
				Painter.drawText(ch, "" + back.getValue() / 100, counterW / 2 + cx, counterH / 2 + cy, 48);
				Painter.initDefaultFont(ch);
			}
			if ((mask & 0x200) != 0 && back != null) {
				final int cx = dx + counterX;
				final int cy = dy + counterY;
				Painter.clipToRectBase(ch, cx, cy, counterW, counterH);
				Sprite.drawBlock(DangleScreen.renderer, ch, layoutId, 2, 0, cx, cy);
				Painter.restoreClipAlt(ch);
			}
			StringBuffer buf;
			// buf is kept so the timer block below can reuse the pooled buffer.
			if ((mask & 0x20) != 0 && back.level > 0) {
				buf = GeneralUtils.obtainStringBuffer();
				buf.append(back.level);
				DangleScreen.drawTextBlock(ch, 16, dx + levelX, dy + levelY, buf, 10);
				buf.setLength(0);
			}
			else {
				buf = null;
			}
			if ((mask & 0x40) != 0) {
				DangleScreen.drawSpriteFrame(ch, 12, dx + 0, dy + 0, frameW, frameH, (byte)1, highlightFrame);
			}
			// remainingTime can clear an expired timer here, in which case nothing is drawn. The
			// bar spans from the block 6 position to the block 7 position.
			if ((mask & 0x8) != 0 && back.timerActive == 1) {
				final long remaining = back.remainingTime();
				if (remaining > 0L) {
					final int[] minXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 6, levelXY);
					final int minX = minXY[0];
					final int minY = minXY[1];
					final int[] maxSizeXY = Sprite.getBlockXYInto(DangleScreen.renderer, layoutId, blockGroup, 7, minXY);
					final int maxSize = maxSizeXY[0] - minX;
					final int maxH = maxSizeXY[1] - minY;
					Painter.setColorFromArray(ch, DangleScreen.HIGHLIGHT_FRAMES);
					Painter.fillRectStyled(ch, dx + minX, dy + minY, maxSize, maxH);
					Painter.setColorFromArray(ch, DangleScreen.whiteColor);
					Painter.drawRectOutline(ch, dx + minX, dy + minY, maxSize, maxH);
					// No zero padding: 125 seconds prints "2:5".
					final int minutes = (int)(remaining / 60L);
					final int seconds = (int)(remaining % 60L);
					if (buf == null) {
						buf = GeneralUtils.obtainStringBuffer();
					}
					buf.append(minutes);
					buf.append(":");
					buf.append(seconds);
					if (back.timerActive == 1) {
						Painter.setColorFromArray(ch, DangleScreen.colorRed);
						Painter.initFont(2);
						Painter.drawText(ch, buf.toString(), maxSize / 2 + (dx + minX), maxH / 2 + (dy + minY), 48);
						Painter.initDefaultFont(ch);
					}
					else {
						DangleScreen.drawTextBlock(ch, 15, maxSize / 2 + (dx + minX), dy + 3 + minY, buf, 40);
					}
					// The pooled buffer is emptied after use so the next borrower starts clean.
					buf.setLength(0);
				}
			}
		}
		return offset;
	}
	
	public static int[] getIconData(final SkillState skillState) {
		return queryIconData(skillState, (byte)0);
	}
	
	/**
	 * screenX = template.stack + StatExpTable.sumExpUpTo(code, level) and screenY = price +
	 * LevelExpTable.sumExpRange(code, attackBonus + 1, level); level 0 is computed as level 1.
	 */
	public static void updatePosition(final SkillState skillState) {
		if (skillState.level == 0) {
			final int n = skillState.template.stack;
			final short code = skillState.template.code;
			final short attackBonus = skillState.template.attackBonus;
			skillState.screenX = n + StatExpTable.sumExpUpTo(code, 1);
			skillState.screenY = skillState.template.price + LevelExpTable.sumExpRange(skillState.template.code, skillState.template.attackBonus + 1, 1);
		}
		else {
			final int n = skillState.template.stack;
			final short code = skillState.template.code;
			final short attackBonus = skillState.template.attackBonus;
			skillState.screenX = n + StatExpTable.sumExpUpTo(code, skillState.level);
			skillState.screenY = skillState.template.price + LevelExpTable.sumExpRange(skillState.template.code, skillState.template.attackBonus + 1, skillState.level);
		}
	}
	
	/**
	 * Builds names[0] + screenY + names[1] + " " + tooltip from the stat names for the template
	 * grade. Example: screenY 120 gives names[0] + "120" + names[1] + " " + tooltip.
	 */
	public static String getLabel(final SkillState s) {
		final int[] data = queryIconData(s, (byte)1);
		final int category = data[0];
		final int position = data[1];
		final String[] names = Item.getStatNames(category);
		final String text = "" + position + names[1];
		return new String(names[0] + text + " " + s.template.tooltip);
	}
	
	/**
	 * Codes 76, 90–93, 95, 99 and 100 give 2; codes 88 and 89 give 3; all others give 1.
	 */
	public static int kindOf(final SkillTemplate s) {
		int type = 1;
		switch (s.code) {
			case 76:
			case 90:
			case 91:
			case 92:
			case 93:
			case 95:
			case 99:
			case 100: {
				type = 2;
				break;
			}
			case 88:
			case 89: {
				type = 3;
				break;
			}
		}
		return type;
	}
	
	public final int getScreenX() {
		return this.screenX;
	}
	
	/**
	 * Goes through setValue, so every addition also re-rolls the jitter.
	 */
	public final void addValue(final int amount) {
		this.setValue(this.getValue() + amount);
	}
	
	/**
	 * Results: 0 for null input, 1 for success, 2 locked, 3 short of gold, 4 short of skill
	 * points, 8 level would pass the owner's level, 5 max level, 6 prerequisite skill (found by
	 * template.defenseBonus) is below template.speedBonus, 7 timer still running. Checks run in
	 * that order and the first failure wins. When isBoss is nonzero, mode 0 does the full check;
	 * any other mode except 1 returns 1 and changes nothing.
	 */
	public static byte tryLevelUp(final SkillState skillState, final BattleUnit battleUnit, final byte mode) {
		byte result = 0;
		if (skillState == null || battleUnit == null) {
			result = 0;
		}
		else {
			final SkillState skill = battleUnit.findSkill(skillState.template.defenseBonus, (byte)0);
			if (BattleUnit.isBoss(battleUnit) != 0 && mode != 1) {
				if (mode == 0) {
					final int temp = BattleUnit.counter;
					BattleUnit.onSaveHook();
					// Both costs are read at the current level before the increment. The duration
					// value is charged as gold and the cost value as skill points.
					final int energy = skillState.getDuration();
					final int magic = skillState.getCost();
					checkUnlock(skillState, battleUnit.getLevel());
					if (skillState.unlocked == 0) {
						result = 2;
					}
					else if (battleUnit.getGold() < energy) {
						result = 3;
					}
					else if (battleUnit.getSkillPoints() < magic) {
						result = 4;
					}
					else if (skillState.level + 1 > battleUnit.getLevel()) {
						result = 8;
					}
					else if (skillState.level + 1 > skillState.template.maxLevel) {
						result = 5;
					}
					else if (skill != null && skill.level < skillState.template.speedBonus) {
						result = 6;
					}
					else if (skillState.remainingTime() > 0L && skillState.timerActive == 1) {
						if (AggroManager.levelFlagsD[battleUnit.vipLevel] == 1) {
							result = 7;
						}
						else {
							skillState.stopTimer();
							result = 1;
						}
					}
					else {
						result = 1;
					}
					if (result == 1) {
						// The first upgrade starts from template.attackBonus, so the first real
						// level is attackBonus + 1.
						if (skillState.activated == 0) {
							skillState.activated = 1;
							skillState.level = skillState.template.attackBonus;
						}
						++skillState.level;
						updatePosition(skillState);
						battleUnit.addGold(-energy);
						battleUnit.addSkillPoints(-magic);
						// The range row is looked up at the new level.
						final RangeTable range = RangeTable.findByRange(skillState.level);
						// An expired timer restarts from now, and bonusC seconds are then added.
						// It turns active only once the remaining time reaches bonusD. Example:
						// with bonusC 600 and bonusD 1200, the first upgrade leaves 600 s
						// inactive; the second makes 1200 s and active, so the next upgrade
						// returns 7.
						if (AggroManager.levelFlagsD[battleUnit.vipLevel] == 1) {
							if (skillState.remainingTime() <= 0L) {
								skillState.setTimestamp(GeneralUtils.secondsSince2013());
							}
							final long curTime = range.bonusC;
							skillState.setTimestamp(skillState.getAdjustedTime() + curTime);
							if (skillState.remainingTime() >= range.bonusD) {
								skillState.timerActive = 1;
							}
						}
					}
					final int temp2 = BattleUnit.counter;
					BattleUnit.onLoadHook();
				}
				else {
					result = 1;
				}
			}
			else {
				// The free path also unlocks the skill and charges nothing.
				if (skillState.activated == 0) {
					skillState.activated = 1;
					skillState.unlocked = 1;
					skillState.level = skillState.template.attackBonus;
				}
				final SkillState skillState3 = skillState;
				++skillState3.level;
				updatePosition(skillState);
				result = 1;
			}
		}
		return result;
	}
	
	/**
	 * Sums bonusB over levels start to end - 1, so totalDuration(2, 5) adds levels 2, 3 and 4, and
	 * start ≥ end gives 0.
	 */
	public static int totalDuration(final int start, final int end) {
		int total = 0;
		for (int i = start; i < end; ++i) {
			total += RangeTable.findByRange(i).bonusB;
		}
		return total;
	}
	
	/**
	 * Matches getCost level by level, so totalCost(level, target) equals the skill points
	 * tryLevelUp would charge stepping from level to target.
	 */
	public static int totalCost(final int start, final int end) {
		int total = 0;
		for (int i = start; i < end; ++i) {
			total += RangeTable.findByRange(i).bonusA;
		}
		return total;
	}
	
	/**
	 * One-way: it never resets unlocked to 0.
	 */
	public static void checkUnlock(final SkillState state, final int heroLevel) {
		if (state.unlocked == 0 && heroLevel >= state.template.minLevel) {
			state.unlocked = 1;
		}
	}
	
	public final int getCost() {
		return RangeTable.findByRange(this.level).bonusA;
	}
	
	/**
	 * Same test tryLevelUp uses for result 5.
	 */
	public final byte limitReached() {
		return (this.level + 1 > this.template.maxLevel) ? (byte)1 : 0;
	}
	
	public final int getDuration() {
		return RangeTable.findByRange(this.level).bonusB;
	}
	
	public final void stopTimer() {
		this.setTimestamp(0L);
		this.timerActive = 0;
	}
	
	public final long getAdjustedTime() {
		return this.timestamp - this.timeJitter;
	}
}
