/*
 * Animates letterbox bars across the top and bottom of the viewport. In state 1 the bars grow from
 * 0 to maxOffset pixels tall, and in state 2 they shrink back to 0, moving step pixels each time a
 * countdown timer runs out. The timer loses GameConfig.baseTime on each draw call, so draw both
 * advances the animation and paints. setFilmscreen ties ScriptEngine.selectDepth to each bar's
 * filmActive flag, so the depth counts each bar at most once.
 */
package game.data;

import android.sowrdlengend.main.dangle.DangleScreen;
import app.table.GameConfig;
import app.table.ScriptEngine;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.Painter;

public final class ScrollBar {
  /**
   * 0 is idle and draws nothing, 1 is opening, 2 is closing, and 3 holds the bars fully open while
   * still drawing them.
   */
  public byte state = 0;
  public short maxOffset = 0;
  public short offset = 0;
  public long timer = 0L;
  public static int moveInterval = 33;
  public static int step = 5;
  public byte filmActive = 0;

  public ScrollBar() {
    // Each bar grows to one fifth of the viewport height: a height of 480 gives 96.
    this.maxOffset = (short)(GameConfig.viewport.height / 5);
  }

  /**
   * selectDepth rises only when filmActive goes from 0 to 1 and falls only when it goes from 1 to
   * 0, so repeating a call with the same value leaves the count unchanged.
   */
  public static void setFilmscreen(ScrollBar scrollBar, byte active) {
    if (active == 1) {
      if (scrollBar.filmActive == 0) {
        scrollBar.filmActive = 1;
        ScriptEngine.selectDepth++;
        GeneralUtils.logIfEnabled(8, "byScript filmscreen+:" + ScriptEngine.selectDepth);
      }
    } else if (scrollBar.filmActive == 1) {
      scrollBar.filmActive = 0;
      ScriptEngine.selectDepth--;
      GeneralUtils.logIfEnabled(8, "byScript filmscreen-:" + ScriptEngine.selectDepth);
    }

  }

  /**
   * maxOffset is zeroed too, so a later startIncrease finds offset 0 already at maxOffset 0 and
   * moves to state 3 on the next draw.
   */
  public final void clear() {
    this.state = 0;
    this.offset = 0;
    this.maxOffset = 0;
    this.timer = 0L;
  }

  public final void draw(CanvasHolder canvas) {
    if (this.state != 0) {
      if (this.state == 1) {
        if (this.offset < this.maxOffset) {
          // Both start methods zero the timer, so the first step lands on the first draw. After
          // that, each 5-pixel step waits until moveInterval (33) has been used up by baseTime.
          this.timer -= GameConfig.baseTime;
          if (this.timer <= 0L) {
            this.offset = (short)(this.offset + step);
            if (this.offset > this.maxOffset) {
              this.offset = this.maxOffset;
            }

            this.timer = moveInterval;
          }
        } else {
          // Once fully open, the film flag is released, but state 3 keeps painting the bars at
          // full height.
          setFilmscreen(this, (byte)0);
          this.state = 3;
        }
      } else if (this.state == 2) {
        if (this.offset > 0) {
          this.timer -= GameConfig.baseTime;
          if (this.timer <= 0L) {
            this.offset = (short)(this.offset - step);
            if (this.offset < 0) {
              this.offset = 0;
            }

            this.timer = moveInterval;
          }
        } else {
          // When fully closed the bar returns to idle, so from the next draw nothing is painted.
          this.state = 0;
          setFilmscreen(this, (byte)0);
        }
      }

      // letterbox bars at the top and bottom of the viewport
      Painter.fillRgb(canvas, DangleScreen.HIGHLIGHT_FRAMES[0], DangleScreen.HIGHLIGHT_FRAMES[1], DangleScreen.HIGHLIGHT_FRAMES[2]);
      Painter.fillRectStyled(canvas, GameConfig.viewport.left, GameConfig.viewport.top, GameConfig.viewport.width, this.offset);
      Painter.fillRectStyled(canvas, GameConfig.viewport.left, GameConfig.viewport.bottom - this.offset, GameConfig.viewport.width, this.offset);
    }
  }

  public final void startIncrease() {
    // Opening always restarts from 0 height.
    this.offset = 0;
    this.state = 1;
    this.timer = 0L;
  }

  public final void startDecrease() {
    // Closing starts from the current offset, so it can reverse an opening that has not finished.
    this.state = 2;
    this.timer = 0L;
  }
}
