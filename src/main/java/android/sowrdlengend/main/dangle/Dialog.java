/*
 * Shows and drives the game's on-screen dialogs: conversation boxes with a speaker name and an
 * optional portrait (types 0–2), boxes that follow a battle unit (type 2), full-screen text that
 * scrolls upward (type 3), and full-screen pages that fade in, hold and fade out (type 4). Each
 * create method lays the text out into a TextLayout, adds the dialog to the static dialogs list
 * and GameMain.spriteList, and enables buttons on touch panel 34. Each frame, updateAll reads that
 * panel once and turns it into one confirm or skip signal that every open dialog uses, then moves
 * pages, timers or positions forward. draw renders one dialog according to its type. dispose
 * reverses the registration and nulls body, so it must be the last call made on a dialog.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.ScriptEngine;
import app.table.Sprite;
import engine.GeneralUtils;
import engine.KeyHandler;
import engine.ObjectList;
import engine.Painter;
import engine.CanvasHolder;
import engine.Rect2;
import engine.TextFormat;
import engine.TouchPanel;

public final class Dialog
{
   /**
    * Page of body currently shown; set to -1 once the dialog has moved past its last page.
    */
   public byte frameIndex;
   
   /**
    * Every live dialog in creation order; updateAll walks this list and dispose removes entries
    * from it.
    */
   public static ObjectList dialogs = new ObjectList();
   
   public String text;
   
   /**
    * Selects both the drawing style in draw and the per-frame behaviour in updateAll.
    */
   public byte type;
   public byte phase;
   public byte extraFlag;
   /**
    * Type 0 phase 1 counts up to 40 here; type 4 counts its page hold down from values[1].
    */
   public short timer;
   public short posX;
   public Rect2 bounds;
   public short posY;
   public String[] labels;
   /**
    * Scratch values that depend on type: type 3 keeps its scroll threshold in [0]; type 4 keeps
    * its brightness offset, hold time and colour mode in [0] to [2].
    */
   public int[] values;
   /**
    * Set to 1 only while this dialog is counted in ScriptEngine.selectDepth, so the count is
    * undone only once.
    */
   public byte dialogActive;
   
   public TextLayout body;
   
   /**
    * For type 2, updateAll reads slot 0 as the BattleUnit the box follows.
    */
   public Object[] sprites;
   
   /**
    * Sprite id of the portrait; 0 means no portrait is drawn.
    */
   public int scriptId;
   
   public byte scriptFlag;




   
   public Dialog()
   {
      this.values = new int[10];
      this.scriptId = 0;
      this.scriptFlag = 0;
      this.text = "";
      this.labels = new String[3];
      this.sprites = null;
      this.body = null;
      this.extraFlag = 0;
      this.dialogActive = 0;
   }
   
   public static Dialog createDialog(String text)
   {
      Dialog dlg = new Dialog();
      // The box is inset 10 pixels on each side and loses a further 24 pixels at the bottom.
      dlg.bounds = new Rect2(
    		  GameConfig.viewport.left + 10,
    		  GameConfig.viewport.top + 10,
    		  GameConfig.viewport.width - 20,
    		  GameConfig.viewport.height - 20 - 24);
      dlg.frameIndex = 0;
      dlg.type = 3;
      dlg.body = new TextLayout();
      dlg.body.layout(text,
    		  dlg.bounds.left, dlg.bounds.top,
    		  dlg.bounds.width, dlg.bounds.height);
      // updateAll advances a page once posY has risen to minus this line offset.
      dlg.values[0] = dlg.body.getLineStart(dlg.frameIndex);
      dlg.posX = (short)dlg.bounds.left;
      // Scrolling starts 10 pixels below the box, so the first line enters from underneath.
      dlg.posY = (short)(dlg.bounds.bottom + 10);
      setDialogActive(dlg, (byte)1);
      register(dlg);
      configureInput(dlg, (byte)0);
      return dlg;
   }
   
   public static Dialog createTimed(String text, int timerMs, int colorMode)
   {
      Dialog dlg = new Dialog();
      dlg.bounds = new Rect2(
    		  GameConfig.viewport.left + 10,
    		  GameConfig.viewport.top + 10,
    		  GameConfig.viewport.width - 20,
    		  GameConfig.viewport.height - 20 - 24);
      dlg.frameIndex = 0;
      dlg.type = 4;
      dlg.body = new TextLayout();
      dlg.body.layout(text,
    		  dlg.bounds.left, dlg.bounds.top,
    		  dlg.bounds.width, dlg.bounds.height);
      // timer starts equal to values[1], which is the condition updateAll uses to begin the
      // fade-in.
      dlg.timer = (short)timerMs;
      // 254 is the starting brightness offset that the fade lowers in steps of 10.
      dlg.values[0] = 254;
      dlg.values[1] = timerMs;
      dlg.values[2] = colorMode;
      setDialogActive(dlg, (byte)1);
      register(dlg);
      configureInput(dlg, (byte)0);
      return dlg;
   }
   
   public static Dialog createScripted(String scriptText, String bodyText)
   {
      Dialog dlg = new Dialog();
      // The returned Rect2 is only scratch here; all four of its fields are overwritten just
      // below.
      Rect2 rect = GeneralUtils.obtainLineSegment();
      
      int layoutIdx = DangleScreen.spriteTable[34];
      int[] offsets = Sprite.getBlockXY(DangleScreen.renderer, layoutIdx, 0, 1);
      rect.left = GameConfig.viewport.left;
      // The band sits at the bottom of the viewport, and its height comes from block 1 of the
      // layout sprite.
      rect.top = GameConfig.viewport.height - offsets[1];
      rect.width = GameConfig.viewport.width;
      rect.height = offsets[1];

      dlg.bounds = new Rect2(rect.left, rect.top, rect.width, rect.height);
      dlg.frameIndex = 0;
      // The text is laid out in the same rectangle, with one line spacing removed, that draw later
      // uses, so the page breaks match what is shown.
      Rect2 bodyBounds = computeBounds();
      bodyBounds.height -= Painter.getLineSpacing();
      dlg.body = new TextLayout();
      dlg.body.layout(bodyText, bodyBounds.left, bodyBounds.top,
    		  bodyBounds.width, bodyBounds.height);
      // A prefix of the form "{id,flag}" is parsed out; for example "{12,1}Hero" gives scriptId
      // 12, scriptFlag 1 and the name "Hero". The braces must come in that order and hold two
      // integers, or substring or parseInt throws.
      int braceStart = scriptText.indexOf("{");
      int braceEnd = scriptText.indexOf("}");
      if (braceStart != -1 && braceEnd != -1)
      {
         String params = scriptText.substring(braceStart + 1, braceEnd);
         String[] parts = TextFormat.split(params, ",");
         dlg.scriptId = Integer.parseInt(parts[0]);
         dlg.scriptFlag = (byte)Integer.parseInt(parts[1]);
         dlg.text = scriptText.substring(braceEnd + 1, scriptText.length());
      }
      else
      {
         // With no prefix the whole string is the name, and scriptId stays 0, so no portrait is
         // drawn.
         dlg.text = scriptText;
      }
      dlg.type = 0;
      dlg.phase = 0;
      setDialogActive(dlg, (byte)1);
      register(dlg);
      configureInput(dlg, (byte)0);
      return dlg;
   }
   
   /**
    * Works out the text area inside the conversation frame from blocks 1 to 4 of the layout
    * sprite. For example, with a 480x320 viewport, block 1 at (20,100), block 3 y 10, block 2 x 15
    * and block 4 y 8, the result is left 20, top 230, width 445, height 82.
    */
   public static Rect2 computeBounds()
   {
      Rect2 rect = GeneralUtils.obtainLineSegment();
      int layoutIdx = DangleScreen.spriteTable[34];
      int[] offsets = Sprite.getBlockXY(DangleScreen.renderer, layoutIdx, 0, 1);
      rect.left = offsets[0];
      rect.top = GameConfig.viewport.height - offsets[1];
      rect.height = offsets[1];
      rect.width = GameConfig.viewport.width - offsets[0];
      offsets = Sprite.getBlockXY(DangleScreen.renderer, layoutIdx, 0, 3);
      rect.top += offsets[1];
      rect.height -= offsets[1];
      offsets = Sprite.getBlockXY(DangleScreen.renderer, layoutIdx, 0, 2);
      rect.width -= offsets[0];
      offsets = Sprite.getBlockXY(DangleScreen.renderer, layoutIdx, 0, 4);
      rect.height -= offsets[1];
      // The writes to individual fields above do not touch right or bottom, so the final values
      // are applied again through set.
      rect.set(rect.left, rect.top, rect.width, rect.height);
      return rect;
   }
   
   /**
    * Each created dialog is added to both lists, and key handling goes back to MODE_ABC.
    */
   private static void register(Dialog dlg)
   {
      dialogs.add(dlg);
      GameMain.spriteList.add(dlg);
      GameConfig.dataCache.setMode(KeyHandler.MODE_ABC);
   }
   
    /**
     * A dialog is counted in ScriptEngine.selectDepth only if a script is running when the dialog
     * opens. The dialogActive flag pairs each increment with exactly one decrement, and repeated
     * calls do nothing.
     */
    private static void setDialogActive(Dialog dlg, byte on)
    {
        if (on == 1)
        {
            if (GameConfig.dataCache.runningScripts != 0 && dlg.dialogActive == 0)
            {
                dlg.dialogActive = 1;
                ScriptEngine.selectDepth++;
                GeneralUtils.logIfEnabled(8, "byScript dialog+:" + ScriptEngine.selectDepth);
            }
        }
        else if (dlg.dialogActive == 1)
        {
            dlg.dialogActive = 0;
            ScriptEngine.selectDepth--;
            GeneralUtils.logIfEnabled(8, "byScript dialog-:" + ScriptEngine.selectDepth);
        }
    }

   
   public static void draw(Dialog dlg, CanvasHolder g)
   {
      String text = null;
      switch (dlg.type)
      {
      case 0:
      case 1:
      case 2:
         int layoutIdx = DangleScreen.spriteTable[34];

         // 按 scriptFlag 在左侧或右侧绘制脚本指定的精灵
         int blockIdx = 0;
         if (dlg.scriptId > 0)
         {
            Sprite sprite = Sprite.findById(dlg.scriptId);
            if (dlg.scriptFlag == 1)
            {
               // The portrait frame is taken from the running time modulo 100, so it animates
               // without any per-dialog state.
               blockIdx = (int)(GameConfig.totalTime % 100);
               Sprite.drawBlock(sprite, g, 0, blockIdx, -1, dlg.bounds.left, dlg.bounds.top);
            }
            else
            {
               blockIdx = (int)(GameConfig.totalTime % 100);
               Sprite.drawBlock(sprite, g, 1, blockIdx, -1, dlg.bounds.right, dlg.bounds.top);
            }
         }

         Sprite layout = DangleScreen.renderer;
         // 绘制框架背景
         Sprite.drawBlock(layout, g, layoutIdx, 0, 5, dlg.bounds.left , dlg.bounds.top );

         // Block 0 of the layout gives the offset of the name inside the frame.
         int[] tmps = Sprite.getBlockXY(layout, layoutIdx, 0, 0);
         int tx = tmps[0], ty = tmps[1];

         // 绘制名称
         text = dlg.text;
         Painter.setColorFromArray(g, DangleScreen.fontSet);
         Painter.drawText(g, text, dlg.bounds.left + tx, dlg.bounds.top +ty, 36);
         
         DangleScreen.drawPanel(g, 5, dlg.bounds.left, dlg.bounds.top, 0, 0, 0, null, null, 0);

         // 绘制文本框架
         Rect2 rect = computeBounds();
         rect.height -= Painter.getLineSpacing();
         
         Painter.setColorFromArray(g, DangleScreen.fontSet);
         dlg.body.draw(g, dlg.frameIndex, rect, rect.left, rect.top);
         
         drawOverlay(g);
         break;
      // Fills the whole viewport with the tempShorts colour, then draws the text in the
      // tempShorts2 colour at the scrolling posX/posY.
      case 3:
         Painter.fillRgb(g,
        		 DangleScreen.tempShorts[0],
        		 DangleScreen.tempShorts[1],
        		 DangleScreen.tempShorts[2]);
         Painter.fillRectStyled(g,
        		 GameConfig.viewport.left, GameConfig.viewport.top,
        		 GameConfig.viewport.width, GameConfig.viewport.height);
         
         Painter.fillRgb(g,
        		 DangleScreen.tempShorts2[0],
        		 DangleScreen.tempShorts2[1],
        		 DangleScreen.tempShorts2[2]);
         dlg.body.draw(g, dlg.frameIndex, dlg.bounds, dlg.posX, dlg.posY);
         drawOverlay(g);
         break;
      case 4:
         // Colour mode 0 draws a tempShorts background with tempShorts2 text darkened by
         // values[0]; any other mode draws a tempShorts2 background with grey text at level
         // values[0].
         if (dlg.values[2] == 0)
         {
            Painter.setColorFromArray(g, DangleScreen.tempShorts);
         }
         else
         {
            Painter.setColorFromArray(g, DangleScreen.tempShorts2);
         }
         Painter.fillRectStyled(g,
        		 GameConfig.viewport.left, GameConfig.viewport.top,
        		 GameConfig.viewport.width, GameConfig.viewport.height);
         if (dlg.values[2] == 0)
         {
            Painter.fillRgb(g,
        		   DangleScreen.tempShorts2[0] - dlg.values[0],
        		   DangleScreen.tempShorts2[1] - dlg.values[0],
        		   DangleScreen.tempShorts2[2] - dlg.values[0]);
         }
         else
         {
            Painter.fillRgb(g, dlg.values[0], dlg.values[0], dlg.values[0]);
         }
         dlg.body.draw(g, dlg.frameIndex, dlg.bounds, dlg.bounds.left, dlg.bounds.top);
         drawOverlay(g);
         break;
      }
   }
   
   /**
    * Draws blocks 6 and 7 of the layout at the origin, after the body, so they appear on top of
    * the text.
    */
   private static void drawOverlay(CanvasHolder g)
   {
      int layoutIdx = DangleScreen.spriteTable[34];
      
      Sprite layout = DangleScreen.renderer;
      Sprite.drawBlock(layout, g, layoutIdx, 0, 6, 0, 0);

      Sprite.drawBlock(layout, g, layoutIdx, 0, 7, 0, 0);
   }
   
   private void advanceFrame(boolean skipAnim)
   {
      // 翻到下一页，最后一页之后置为 -1
      int frameCount = this.body.lineCount;
      // lineCount is used as the page count. For example, with 3 pages the index runs 0, 1, 2 and
      // then -1; callers dispose the dialog at -1.
      this.frameIndex = (byte)(this.frameIndex + 1 >= frameCount ? -1 : this.frameIndex + 1);
      if (this.frameIndex != -1)
      {
         byte currentType = this.type;
      }
   }
   
	/**
	 * Returns 1 and applies the chosen key mode when the last dialog processed reports that it
	 * handled input, and returns 0 otherwise, including when the dialogs list is empty.
	 */
	public static int updateAll() {
		byte mode = KeyHandler.MODE_ABC;
		TouchPanel tp = TouchPanel.findPanel(34);

		// Touch id 2 is read first, with 16 as the fallback; ids 4 or 64 cancel the input and
		// reset the panel.
		int rc = tp.getTouchId(2);
		if (rc == -1) {
			rc = tp.getTouchId(16);
		}
		if (tp.getTouchId(4) != -1
				|| tp.getTouchId(64) != -1) {
			tp.reset();
			rc = -1;
		}
		if (rc != -1) {
			tp.reset();
		}

		int btn = -120;

		// Panel buttons 0 and 2 map to confirm (i = 1), and buttons 1 and 3 map to skip (j = 1).
		// Any other value leaves both at 0.
		switch (rc) {
		case 0:
		case 2:
			btn = 15;
			break;
		case 1:
		case 3:
			btn = 21;
			break;
		}

		int i = 0;
		int j = 0;
		switch (btn) {
		case 5:
		case 15:
		case 20:
			i = 1;
			j = 0;
			break;
		case 21:
			i = 0;
			j = 1;
			break;
		default:
			i = 0;
			j = 0;
		}

		// While tutorialFlag is 1, every open dialog takes the skip path on this update.
		if (GameMain.tutorialFlag == 1) {
			j = 1;
		}

		boolean handled = false;
		int speed = 0;

		// Every branch that disposes a dialog decrements k, because the dialog has been removed
		// from the list and the next one has moved into index k.
		for (int k = 0; k < dialogs.size; k++) {
			Dialog dialog = (Dialog) dialogs.items[k];
			switch (dialog.type) {
			case 0:
				switch (dialog.phase) {
				case 0:
					if (i == 1) {
						dialog.advanceFrame(true);
						if (dialog.frameIndex == -1) {
							setDialogActive(dialog, (byte) 0);
							dialog.dispose();
							k--;
							handled = true;
							break;
						}
					} else if (j == 1) {
						setDialogActive(dialog, (byte) 0);
						dialog.dispose();
						// Skipping a script conversation also sets ScriptEngine.phase to 1.
						ScriptEngine.phase = 1;
						k--;
						handled = true;
						break;
					}

					handled = true;
					break;
				case 1:
					// Runs for 40 updates while labels[1] shows the remaining count, then turns
					// the page automatically.
					if (dialog.timer < 40) {
						dialog.timer++;
						dialog.labels[1] = null;
						dialog.labels[1] = "" + (40 - dialog.timer);
						handled = false;
					} else {
						dialog.advanceFrame(true);
						if (dialog.frameIndex == -1) {
							dialog.dispose();
							k--;
						}
						dialog.timer = 0;
						handled = false;
					}

					break;
				default:
					handled = true;
				}
				break;
			case 2:
				BattleUnit p = (BattleUnit) dialog.sprites[0];
				// The box is anchored at the unit's map position converted to screen space, plus
				// the unit's intellect and agility fields as offsets.
				dialog.posX = (short) (p.posX - GameMap.current.offsetX + p.intellect);
				dialog.posY = (short) (p.posY - GameMap.current.offsetY + p.agility);
				// Centres the box horizontally on posX with its bottom at posY; for example, posX
				// 200 and width 80 give left 160 and right 240.
				dialog.bounds.left = dialog.posX - dialog.bounds.width / 2;
				dialog.bounds.top = (dialog.posY - dialog.bounds.height);
				dialog.bounds.right = (dialog.bounds.left + dialog.bounds.width);
				dialog.bounds.bottom = (dialog.bounds.top + dialog.bounds.height);
				handled = true;
				break;
			case 3:
				if (i == 1) {
					// Holding confirm doubles the scroll step from 3 to 6 pixels and switches key
					// handling to MODE_FAST.
					mode = KeyHandler.MODE_FAST;
					speed = 3;
				}

				if (j == 1) {
					dialog.dispose();
					setDialogActive(dialog, (byte) 0);
					k--;
					handled = true;
					break;
				}

				dialog.posY = (short) (dialog.posY - (speed + 3));
				if (dialog.posY <= -dialog.values[0]) {
					dialog.advanceFrame(true);
					if (dialog.frameIndex == -1) {
						dialog.dispose();
						setDialogActive(dialog, (byte) 0);
						k--;
					}
					// The next page restarts 10 pixels below the box.
					dialog.posY = (short) (dialog.bounds.bottom + 10);
				}

				handled = true;
				break;
			case 4:
				if (i == 1) {
					mode = KeyHandler.MODE_FAST;
					// With confirm held, each update subtracts baseTime plus 500 from the hold,
					// which cuts it short almost immediately.
					speed = 500;
				}

				if (j == 1) {
					setDialogActive(dialog, (byte) 0);
					dialog.dispose();
					k--;
					handled = true;
					break;
				}

				// Type 4 cycle: while timer equals values[1], values[0] drops 10 per update (254
				// reaches 0 on the 26th update). The hold then counts timer down to 0, values[0]
				// climbs back past 254, and the next page starts with timer reset to values[1].
				// phase 1 marks the fade-in as done, so a hold of 0 (timer back at values[1]) fades
				// out instead of fading in again.
				if (dialog.phase == 0 && dialog.timer == dialog.values[1]) {
					dialog.values[0] -= 10;
					if (dialog.values[0] < 0) {
						dialog.values[0] = 0;
						dialog.timer--;
						dialog.phase = 1;
						handled = true;
						break;
					}
				}
				else if (dialog.timer == 0) {
					dialog.values[0] += 10;
					if (dialog.values[0] > 254) {
						dialog.values[0] = 254;
						dialog.advanceFrame(true);
						dialog.timer = (short) dialog.values[1];
						dialog.phase = 0;

						if (dialog.frameIndex == -1) {
							setDialogActive(dialog, (byte) 0);
							dialog.dispose();
							k--;
							handled = true;
							break;
						}
					}
				} // 文字等待段落
				else {
					// The hold is clamped at 0 so that the fade-out branch, which tests for
					// exactly 0, is reached.
					dialog.timer = (short) (dialog.timer - (int) (GameConfig.baseTime + speed));
					dialog.timer = (dialog.timer < 0) ? 0 : dialog.timer;
					handled = true;
				}
				handled = true;
				break;
			default:
				handled = true;
				break;
			}
		}

		if (handled == true)
			GameConfig.dataCache.setMode(mode);
		else {
			return 0;
		}
		return 1;
	}

	/**
	 * A dispose value of 1 turns off every button on panel 34. Otherwise type 0 enables 0, 1 and
	 * 3, and types 3 and 4 enable 2, 1 and 3, which match the confirm and skip ids read in
	 * updateAll.
	 */
	private static void configureInput(Dialog dialog, byte dispose) {
		int h = 34;
		TouchPanel tp = TouchPanel.findPanel(h);
		if (dispose == 1) {
			tp.disableAll();
			return;
		}
		switch (dialog.type) {
		case 0:
			tp.increaseEnable(0);
			tp.increaseEnable(1);
			tp.increaseEnable(3);
			break;
		case 3:
		case 4:
			tp.increaseEnable(1);
			tp.increaseEnable(3);
			tp.increaseEnable(2);
			break;
		}
	}

	/**
	 * <p>
	 * 释放对象
	 * </p>
	 *
	 */
	private void dispose() {
		// Turns off the buttons on panel 34 even if other dialogs remain open.
		configureInput(this, (byte) 1);
		// Removes every occurrence from both lists; the j-- keeps the scan from skipping the entry
		// that moves into slot j.
		for (int j = 0; j < dialogs.size; j++) {
			Dialog dialog = (Dialog) dialogs.items[j];
			if (dialog != this) {
				continue;
			}
			GameMain.spriteList.remove(this);
			dialogs.removeAt(j);
			j--;
		}

		this.body.clear();
		// After this, draw or updateAll would fail on body, so a disposed dialog must not be used
		// again.
		this.body = null;
		if (this.labels[0] != null) {
			this.labels[0] = null;
		}
		if (this.labels[1] != null) {
			this.labels[1] = null;
		}
		if (this.labels[2] != null) {
			this.labels[2] = null;
		}
	}

}
