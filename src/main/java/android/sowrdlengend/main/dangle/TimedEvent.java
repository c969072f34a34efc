/*
 * Keeps a shared static list of game timers that fire map triggers. Type 0 timers count down from
 * hours, minutes and seconds converted to milliseconds, and type 1 timers wait for a wall-clock
 * time. tick, called repeatedly, lowers countdowns by GameConfig.baseTime and checks clock timers.
 * On firing, it runs GameMap.runTrigger with the timer's kind and callback, then drops the timer
 * from the list. drawAll paints the active countdowns as stacked boxes, and every removal path
 * calls reset first.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.Sprite;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Painter;
import engine.TextFormat;

public final class TimedEvent
{
    public int id;
    public int type;
    /**
     * Nonzero makes drawAll show the timer; tick ignores this flag.
     */
    public int active;
    public int hours;
    public int minutes;
    /**
     * Milliseconds remaining for type 0; for type 1 it holds the target second times 1000.
     */
    public int timeLeft;
    /**
     * Passed to GameMap.runTrigger as its first argument when the timer fires.
     */
    public int kind;
    public BattleUnit callback;
    public String label;
    public static ObjectList timers;

    static {
        TimedEvent.timers = new ObjectList();
    }

    /**
     * Only type 0 folds hours and minutes into timeLeft: 0 h, 2 min, 30 s gives 150000 ms. Type 1
     * keeps just seconds * 1000 and reads hours and minutes from their own fields.
     */
    public TimedEvent(final int id, final int type, final int active, final int hours, final int minutes, final int seconds, final int kind, final BattleUnit callback, final String label) {
        this.id = id;
        this.type = type;
        this.active = active;
        this.hours = hours;
        this.minutes = minutes;
        this.timeLeft = seconds * 1000;
        this.kind = kind;
        this.callback = callback;
        this.label = label;
        if (type == 0) {
            this.timeLeft += (this.hours * 3600 + this.minutes * 60) * 1000;
        }
    }

    /**
     * Always takes index 0, so the list shrinks until it is empty.
     */
    public static void clearAll() {
        while (TimedEvent.timers.size > 0) {
            ((TimedEvent)TimedEvent.timers.items[0]).reset();
            TimedEvent.timers.removeAt(0);
        }
    }

    /**
     * Removes only the first timer with that id; no match leaves the list unchanged.
     */
    public static void removeById(final int id) {
        for (int i = 0; i < TimedEvent.timers.size; ++i) {
            final TimedEvent timedEvent = (TimedEvent)TimedEvent.timers.items[i];
            if (timedEvent.id == id) {
                timedEvent.reset();
                TimedEvent.timers.removeAt(i);
                break;
            }
        }
    }

    public static void add(final TimedEvent timedEvent) {
        TimedEvent.timers.add(timedEvent);
    }

    public static void drawAll(final CanvasHolder canvasHolder) {
        if (TimedEvent.timers.size <= 0) {
            return;
        }
        int labelWidth = 0;
        // Two-slot array that receives the x, y anchor of a sprite block; the boxes stack downward
        // from it.
        final int[] obtainIntArray = GeneralUtils.obtainIntArray(2);
        final int[] blockXYInto = Sprite.getBlockXYInto(DangleScreen.renderer, DangleScreen.spriteTable[15], 0, 21, obtainIntArray);
        // Box width starts at the width of a full time string and widens to the widest label
        // measured so far, so later boxes are never narrower.
        int maxWidth = Painter.measureText("00:00:00");
        final int lineSpacing = Painter.getLineSpacing();
        final int x = blockXYInto[0];
        int y = blockXYInto[1];
        for (int i = 0; i < TimedEvent.timers.size; ++i) {
            final TimedEvent timedEvent = (TimedEvent)TimedEvent.timers.items[i];
            if (timedEvent.active != 0) {
                boolean hasLabel = false;
                // One text line plus 3 units of padding above and below, with a second line added
                // when there is a label.
                int boxHeight = lineSpacing + 3 + 3;
                if (timedEvent.label != null) {
                    labelWidth = Painter.measureText(timedEvent.label);
                    boxHeight += lineSpacing;
                    hasLabel = true;
                }
                if (labelWidth > maxWidth) {
                    maxWidth = labelWidth;
                }
                final int boxWidth = maxWidth + 3 + 3;
                // Only countdown timers are drawn, and only they move y down, by the box height
                // plus 20.
                if (timedEvent.type == 0) {
                    Painter.setColorWithAlpha(DangleScreen.tempShorts, 120);
                    Painter.fillRectStyled(canvasHolder, x, y, boxWidth, boxHeight);
                    Painter.setColorFromArray(canvasHolder, DangleScreen.fontSet);
                    // Splits the remaining time: 3725000 ms gives 1 h, 2 min, 5 s.
                    final int totalSeconds = timedEvent.timeLeft / 1000;
                    final int hours = totalSeconds / 3600;
                    final int minutes = totalSeconds % 3600 / 60;
                    final int seconds = totalSeconds % 3600 % 60;
                    int textY;
                    if (hasLabel) {
                        Painter.drawText(canvasHolder, timedEvent.label, boxWidth / 2 + x, y + 3, 40);
                        textY = lineSpacing + 1 + y;
                    }
                    else {
                        textY = y;
                    }
                    Painter.drawText(canvasHolder, TextFormat.formatTime(hours, minutes, seconds), boxWidth / 2 + x, textY, 40);
                    y += boxHeight + 20;
                }
            }
        }
    }

    /**
     * Returns the first timer with that id, or null.
     */
    public static TimedEvent findById(final int id) {
        for (int i = 0; i < TimedEvent.timers.size; ++i) {
            final TimedEvent timedEvent = (TimedEvent)TimedEvent.timers.items[i];
            if (timedEvent.id == id) {
                return timedEvent;
            }
        }
        return null;
    }

    // type 0 counts down, type 1 fires at a clock time
    public static void tick() {
        for (int i = 0; i < TimedEvent.timers.size; ++i) {
            final TimedEvent timedEvent = (TimedEvent)TimedEvent.timers.items[i];
            boolean fired;
            if (timedEvent.type == 0) {
                // Each call subtracts one GameConfig.baseTime from the countdown.
                timedEvent.timeLeft = (int)(timedEvent.timeLeft - GameConfig.baseTime);
                fired = timedEvent.timeLeft <= 0;
            }
            else if (timedEvent.type == 1) {
                // Refreshes the calendar before reading it; the timer fires once the current hour,
                // minute and second are each at least the stored values.
                GeneralUtils.refreshCalendar();
                fired = GeneralUtils.hour >= timedEvent.hours && GeneralUtils.minute >= timedEvent.minutes && GeneralUtils.second >= timedEvent.timeLeft / 1000;
            }
            else {
                fired = false;
            }
            if (fired) {
                GameMap.runTrigger(timedEvent.kind, 15, timedEvent.callback);
                timedEvent.reset();
                // Stepping i back makes the timer that shifted into slot i get checked in the same
                // pass.
                TimedEvent.timers.removeAt(i);
                --i;
            }
        }
    }

    /**
     * Drops the label and callback references of a timer leaving the list.
     */
    private void reset() {
        this.label = null;
        this.callback = null;
    }
}
