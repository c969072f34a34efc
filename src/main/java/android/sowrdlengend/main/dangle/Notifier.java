/*
 * Builds, runs and draws the game's pop-up message boxes: menus, yes/no prompts, quantity pickers,
 * reward lists, item and quest panels, wait boxes and fatal-error notices. Each create method
 * takes a Notifier from newNotifier, fills in its type, button set, size and content, and calls
 * register, which pushes it onto the shared queue and sprite list. Every frame, update handles
 * input for the top of the queue only: it turns touches into button actions, scrolls rows and sets
 * result and state 2 when the box closes. drawDialog paints one box by type and, through
 * drawFrames, places the button regions that update hit-tests next frame. release frees the
 * content by type, returns the box to state 0 and unlinks it from the queue and from boxes chained
 * through next and extra.
 */
package android.sowrdlengend.main.dangle;

import game.data.ScriptNode;
import game.data.PooledBuffer;
import engine.ObjectList;
import engine.TouchPanel;
import engine.Rect2;
import engine.FlingAnimation;
import engine.CanvasHolder;
import engine.Painter;
import engine.GeneralUtils;
import engine.SoundPlayer;
import engine.KeyHandler;
import engine.MathUtils;
import engine.TextFormat;
import app.table.GameConfig;
import app.table.ScriptEngine;
import app.table.Sprite;
import battle.DrawHelper;

public final class Notifier {
	/**
	 * Number of opening frames. drawDialog grows types 0, 1, 10, 11 and 17 from a fraction of
	 * their height while enterFrames is below this, and update swallows input for types 0, 1, 10,
	 * 11 and 16 until then.
	 */
	public static byte delayLimit = 2;
	/**
	 * Scanned by newNotifier for an entry whose state is 0.
	 */
	public static Notifier[] pool = new Notifier[5];
	/**
	 * Open boxes in order of registration; the last element is the top box, the only one update
	 * handles.
	 */
	public static ObjectList queue = new ObjectList();
	/**
	 * Text layout shared by every type-4 item panel; createItemInfo drops it so that drawDialog
	 * lays out the new item's text.
	 */
	public static TextLayout activeTextBox = null;
	/**
	 * Laid-out message for types 20, 21 and 22, and the quest description for type 9, which
	 * drawDialog builds on first draw.
	 */
	public TextLayout textBox;
	/**
	 * Box rectangle. Types 0, 1, 10, 11 and 17 recompute it on every draw, so values set at
	 * creation do not last for them.
	 */
	public int x;
	public int y;
	public int width;
	public int height;
	/**
	 * Button styles read by drawFrames. 1 draws the label text; 2, 3 and 4 draw icons; 0 or any
	 * other value draws nothing. A button appears only when its bit in flags2 is set.
	 */
	public byte leftButtonType;
	public byte rightButtonType;
	public byte centerButtonType;
	public String leftLabel;
	public String centerLabel;
	public String rightLabel;
	/**
	 * Counts draws up to Painter.getIndent(0); while below it, drawDialog applies a transform.
	 * release resets it to 0.
	 */
	public byte drawCount = 0;
	/**
	 * Opening frames drawn so far; compared against delayLimit.
	 */
	public byte enterFrames = 0;
	/**
	 * Set to 1 only by createInput and cleared by release; nothing in this class reads it.
	 */
	public byte persistent = 0;
	/**
	 * Selects both the input branch in update and the drawing branch in drawDialog.
	 */
	public int type = 0;
	/**
	 * When 1, update releases the box in the same frame its state becomes 2, so the caller never
	 * sees it closed in the queue.
	 */
	public byte autoClose = 0;
	/**
	 * 1 while this box is counted in ScriptEngine.selectDepth; setBusy uses it so the count
	 * changes only once per box.
	 */
	public byte scriptFlag = 0;
	/**
	 * 0 free for reuse, 1 open and taking input, 2 closed with a result. update handles input only
	 * at 1.
	 */
	public byte state = 0;
	/**
	 * -1 while undecided. Buttons set 1 (confirm) or 0 (cancel); a type-17 timeout sets 100.
	 */
	public short result = -1;
	/**
	 * Only for type 11 without an Item. [0], [1] and [2] go to Item.drawSlotIconAt, and [1] also
	 * picks the name colour.
	 */
	public int itemPos[] = null;
	/**
	 * Its class depends on type: Item for 4, 11 and 21, QuestTask for 9, TextLayout for 14,
	 * ObjectList for 16, PooledBuffer for 18.
	 */
	public Object content = null;
	/**
	 * For type 18, decides whether closing stores the items (1 or 2) or only shows them (0).
	 */
	public int layer = 0;
	/**
	 * Strings for type 3 and TextLayouts for type 13; the selection index runs over this array.
	 */
	public Object options[] = null;
	/**
	 * One-element upper bound: the quantity cap for types 7 and 15, and the option count for
	 * menus.
	 */
	public int maxValue[] = new int[1];
	/**
	 * attachTo(v) sets this.next = v and v.extra = this, so release walks the chain in both
	 * directions.
	 */
	public Notifier extra = null;
	public Notifier next = null;
	/**
	 * Bits 2, 4 and 8 enable the left, right and center buttons in update and drawFrames. A value
	 * of exactly 16 makes types 0 and 1 confirm themselves when timer runs out.
	 */
	public byte flags2 = 0;
	/**
	 * When 1, drawing and some create methods call Painter.onStop rather than onStart.
	 */
	public byte modal = 0;
	public String description = "";
	public String message = "";
	/**
	 * Countdown reduced by GameConfig.baseTime on each update for type 17, and for types 0 and 1
	 * when flags2 is 16.
	 */
	public int timer = 0;
	/**
	 * One-element holder of the current choice. The helper setters replace the array rather than
	 * writing into it, so any reference kept to the old array stops seeing changes.
	 */
	public int selected[] = new int[1];
	/**
	 * Anchor point. Type 11 adds it to a sprite rectangle, type 14 draws there, and other types
	 * centre on the screen from it.
	 */
	public int originX = 0;
	public int originY = 0;
	/**
	 * Measured content sizes. For types 16 and 18, textHeight is the per-row height the scroll
	 * limit is computed from.
	 */
	public int textWidth = 0;
	public int textHeight = 0;
	/**
	 * Type 3 keeps the cursor position here. Type 14 uses focusY as its vertical scroll offset,
	 * kept between minScroll and 0.
	 */
	public int focusX = 0;
	public int focusY = 0;
	/**
	 * Index of the first option on the visible page of a type-3 menu.
	 */
	public int scrollOffset = 0;
	/**
	 * Lowest allowed focusY for type 14, recomputed on each draw from the text height.
	 */
	public int minScroll = 0;
	// Per-row scroll state: offsets, limits and pending deltas
	public int rows[][] = null;
	public byte pendingFlag = 0;
	/**
	 * Fling that drives rows[i][3] for the row i whose index it holds in offset; dropped when
	 * finished or when a new touch starts.
	 */
	public FlingAnimation tween = null;
	/**
	 * Same as tween but drives rows[i][2].
	 */
	public FlingAnimation tweenY = null;
	/**
	 * Touch regions: 0 left, 1 center and 2 right buttons, 3 the box or first option, and 4 and up
	 * for extra controls or option rows.
	 */
	public TouchPanel regions = new TouchPanel(43, "msgbox");

	public Notifier(){
		// Region ids 0 to 3 must exist before updateRegion can move them, so they are added with
		// empty bounds, then reset.
		regions.addRegion(0, 0, 0, 0, 0);
		regions.addRegion(1, 0, 0, 0, 0);
		regions.addRegion(2, 0, 0, 0, 0);
		regions.addRegion(3, 0, 0, 0, 0);
		regions.resetRegions();
	}

	/**
	 * This handles input for the top dialog only. It returns 1 when that dialog is open (state 1)
	 * and the frame's input was consumed, and 0 when the queue is empty or the top dialog is not
	 * open. A touch on a button region, or a fade with GameMain.fadeState 1, is turned into key
	 * state 4 plus an action code.
	 */
	public static byte update(int key, int state, int[] keyStates) {
		int handled;
		if (queue.size > 0) {
			// Only the last queued box is examined; boxes below it get no input this frame.
			Notifier dialog = (Notifier) queue.items[queue.size - 1];
			// Written back through setMode at the end of every handled frame, which replaces the
			// MODE_ABC set by register.
			byte inputMode = KeyHandler.MODE_B;
			TouchPanel regions = dialog.regions;
			if (dialog.state != 1) {
				handled = 0;
			} else {
				// Region hit by a touch of event mask 4 this frame, or -1 if none.
				int touchId = regions.getTouchId(4);
				switch (dialog.type) {
				case 0:
				case 1:
				case 10:
				case 11:
				case 16: {
					// Opening animation: until drawDialog has counted enterFrames up to
					// delayLimit, these types swallow the frame and report it as handled without
					// acting.
					if (queue.items[queue.size - 1] != dialog && dialog.enterFrames < delayLimit) {
						return 1;
					}

					if (dialog.enterFrames < delayLimit) {
						return 1;
					}
					break;
				}
				default:
					break;
				}
				// -120 means "no action". A touch on region 0 (left) or 1 (center) becomes 15,
				// which counts as left plus center. Region 2 (right) becomes 21. Any other touch
				// keeps the sentinel, but it still forces key state 4.
				int dir = -120;
				if (touchId != -1) {
					switch (touchId) {
					case 0:
					case 1:
						dir = 15;
						regions.reset();
						break;
					case 2:
						dir = 21;
						regions.reset();
						break;
					default:
						break;
					}
					// The key state becomes 4 even when the touched region has no action, so the
					// confirm and cancel checks below always run on a touch.
					state = 4;
				}

				// With dir 15, a fade works like left plus center: a type-1 box takes its current
				// selection and a flag-gated box confirms with result 1.
				if (GameMain.fadeState == 1) {
					regions.reset();
					state = 4;
					dir = 15;
				}

				// Action codes 2/18 give dirX +1, 8/12 give dirX -1, 6/16 give dirY +1 and 4/14
				// give dirY -1; any other code leaves both 0.
				int dirX;
				int dirY;
				switch (dir) {
				case 2:
				case 18:
					dirX = 1;
					dirY = 0;
					break;
				case 4:
				case 14:
					dirX = 0;
					dirY = -1;
					break;
				case 6:
				case 16:
					dirX = 0;
					dirY = 1;
					break;
				case 8:
				case 12:
					dirX = -1;
					dirY = 0;
					break;
				default:
					dirX = 0;
					dirY = 0;
					break;
				}

				// The click sound plays once for any frame that carries a mapped action.
				if (dir != -120) {
					SoundPlayer.play(ScriptNode.findByCode(21));
				}

				if (dialog.rows != null) {
					TouchPanel panel = dialog.regions;
					// A new touch with event mask 2 or 16 on this box stops both flings, so the
					// finger takes over from the animation.
					if (panel != null && (panel.getTouchId(2) != -1 || panel.getTouchId(16) != -1)) {
						if (dialog.tweenY != null) {
							dialog.tweenY = null;
						}
						if (dialog.tween != null) {
							dialog.tween = null;
						}
					}
					int j;
					int i = 0;
					// Pending deltas in rows[i][6] and [7] ease into offsets [2] and [3], a third
					// per frame; once the third rounds to 0 the rest is applied at once. A pending
					// 10 moves by 3, 2, 1, 1, 1, then the last 2.
					while (i < dialog.rows.length) {
						if (dialog.rows[i][6] != 0) {
							j = dialog.rows[i][6] / 3;
							if (j == 0) {
								dialog.rows[i][2] += dialog.rows[i][6];
								dialog.rows[i][6] = 0;
							} else {
								dialog.rows[i][2] += j;
								dialog.rows[i][6] -= j;
							}

							// Offsets stay between the row's limit (column 4 or 5, never above 0)
							// and 0, so content never scrolls past its top.
							dialog.rows[i][2] = dialog.rows[i][2] < dialog.rows[i][4] ? dialog.rows[i][4] : dialog.rows[i][2];
							dialog.rows[i][2] = dialog.rows[i][2] > 0 ? 0 : dialog.rows[i][2];
						}
						if (dialog.rows[i][7] != 0) {
							j = dialog.rows[i][7] / 3;
							if (j == 0) {
								dialog.rows[i][3] += dialog.rows[i][7];
								dialog.rows[i][7] = 0;
							} else {

								dialog.rows[i][3] += j;
								dialog.rows[i][7] -= j;
							}

							dialog.rows[i][3] = dialog.rows[i][3] < dialog.rows[i][5] ? dialog.rows[i][5] : dialog.rows[i][3];
							dialog.rows[i][3] = dialog.rows[i][3] > 0 ? 0 : dialog.rows[i][3];
						}
						// A running fling for this row overrides the eased value: its position
						// becomes the offset directly, clamped the same way.
						if (dialog.tween != null && dialog.tween.offset == i) {
							dialog.tween.advance(GameConfig.endTime);
							dialog.rows[i][3] = (int) dialog.tween.position;
							dialog.rows[i][3] = dialog.rows[i][3] < dialog.rows[i][5] ? dialog.rows[i][5] : dialog.rows[i][3];
							dialog.rows[i][3] = dialog.rows[i][3] > 0 ? 0 : dialog.rows[i][3];

							if (dialog.tween.finished == 1) {
								dialog.tween = null;
							}
						}
						// The second fling does the same for offset column 2 with limit column 4.
						if (dialog.tweenY != null && dialog.tweenY.offset == i) {
							dialog.tweenY.advance(GameConfig.endTime);
							dialog.rows[i][2] = (int) dialog.tweenY.position;
							dialog.rows[i][2] = dialog.rows[i][2] < dialog.rows[i][4] ? dialog.rows[i][4] : dialog.rows[i][2];
							dialog.rows[i][2] = dialog.rows[i][2] > 0 ? 0 : dialog.rows[i][2];

							if (dialog.tweenY.finished == 1) {
								dialog.tweenY = null;
							}
						}

						++i;
					}
				}

				if (state == 4) {
					int leftKey;
					int centerKey;
					int rightKey;
					// Codes 5, 15 and 20 press left and center together; 21 presses right;
					// anything else presses nothing.
					switch (dir) {
					case 5:
					case 15:
					case 20:
						centerKey = 1;
						leftKey = 1;
						rightKey = 0;
						break;
					case 21:
						centerKey = 0;
						rightKey = 1;
						leftKey = 0;
						break;
					default:
						leftKey = 0;
						centerKey = 0;
						rightKey = 0;
						break;
					}

					// Yes/no box: center takes the current choice (selection 0 gives result 1,
					// selection 1 gives result 0) and right cancels with 0. Left is ignored here,
					// but dir 15 always sets center as well.
					if (dialog.type == 1) {
						if (centerKey == 1) {
							if (dialog.selected[0] == 0) {
								dialog.result = 1;
							} else if (dialog.selected[0] == 1) {
								dialog.result = 0;
							}
							dialog.state = 2;
						} else if (rightKey == 1) {
							dialog.result = 0;
							dialog.state = 2;
						}
					} else {
						// Each enabled button sets the result in turn, so the last matching check
						// wins. With flags2 12 and right pressed, bit 8 sets result 1 and bit 4
						// then sets 0, leaving 0.
						if ((dialog.flags2 & 8) != 0 && (centerKey == 1 || rightKey == 1)) {
							dialog.result = 1;
							dialog.state = 2;
						}

						if ((dialog.flags2 & 2) != 0 && leftKey == 1) {
							dialog.result = 1;
							dialog.state = 2;
						}

						if ((dialog.flags2 & 4) != 0 && rightKey == 1) {
							dialog.result = 0;
							dialog.state = 2;
						}
					}
				}

				switch (dialog.type) {
				case 0:
				case 1:
					if (dialog.state != 2) {
						if (dialog.type == 1) {
							// The yes/no choice moves with vertical direction and is clamped to 0
							// or 1.
							dialog.addSelected(dirY);
							dialog.setSelected(dialog.selected[0] > 1 ? 1 : dialog.selected[0]);
							dialog.setSelected(dialog.selected[0] < 0 ? 0 : dialog.selected[0]);
						}

						// The timer is tested before it is decreased, so the box confirms on the
						// first update after it reaches 0 or below. 5000 with a baseTime of 100
						// confirms on the 51st update.
						if (dialog.flags2 == 16) {
							if (dialog.timer <= 0) {
								dialog.result = 1;
								dialog.state = 2;
							}
							dialog.timer = (int)(dialog.timer - GameConfig.baseTime);
						}
					}
					break;
				// Option i answers to touch region i+3, which drawDialog registers (type 3: the
				// i-th row of the page shown from scrollOffset). Touching the row that is already
				// selected confirms with result 1; touching another row only moves the selection;
				// a page's 更多 turns to the next page (after the last, the first again) and selects
				// its first row. The selection wraps: below 0 goes to the last row, past the end
				// goes to 0.
				case 3:
				case 13:
					if (dialog.state != 2) {
						if (touchId != -1) {
							// For type 3 the touched row is offset by the page start: scrollOffset
							// 4 and region 5 give option 6.
							int row = touchId - 3 + (dialog.type == 3 ? dialog.scrollOffset : 0);
							// With PAGE_ROWS 4 and 10 options, region 7 is the 更多 row. At offset 0
							// it moves to 4; at offset 8 the target 12 is past the end, so it goes
							// back to 0.
							if (dialog.type == 3 && touchId - 3 == dialog.pageRows() && dialog.pageRows() < dialog.options.length) {
								dialog.scrollOffset = row < dialog.options.length ? row : 0;
								dialog.setSelected(dialog.scrollOffset);
							} else if (row < dialog.options.length) {
								if (dialog.selected[0] == row) {
									dialog.state = 2;
									dialog.result = 1;
								}
								dialog.setSelected(row);
							}
							regions.reset();
						}
						// After wrapping a negative index to the last option, the break skips the
						// upper-bound check.
						if (dialog.selected[0] < 0) {
							dialog.setSelected(dialog.options.length - 1);
							break;
						}
						if (dialog.selected[0] >= dialog.options.length) {
							dialog.setSelected(0);
						}
					}
					break;
				case 4: {
					// Any tap of event mask 4 commits the pending drag into rows[0][3] and stops
					// the fling.
					if (regions.getTouchId(4) != -1) {
						applyScroll(dialog, regions, 0, 0, 1, 4);
						regions.reset();
						break;
					}
					// A drag report (16) is tried first; only without one is a release report (64)
					// read, and only a release resets the regions.
					int b = 16;
					int region1 = regions.getTouchId(16);
					if (region1 == -1) {
						b = 64;
						region1 = regions.getTouchId(64);
						if (region1 != -1) {
							regions.reset();
						}
					}
					// Scrolling reacts only to region 3, which createItemInfo sets to the item
					// panel.
					if (region1 != -1 && region1 == 3) {
						applyScroll(dialog, regions, 0, 0, 1, b);
					}
					break;
				}
				case 6:
				case 14: {
					// Each horizontal step scrolls half a line: spacing 16 moves focusY by 8,
					// downward for dirX +1, kept between minScroll and 0.
					if (dialog.state != 2 && dirX != 0) {
						int travel = Painter.getLineSpacing() / 2 * dirX;
						inputMode = KeyHandler.MODE_B;
						dialog.focusY -= travel;
						dialog.focusY = dialog.focusY > 0 ? 0 : dialog.focusY;
						dialog.focusY = dialog.focusY < dialog.minScroll ? dialog.minScroll : dialog.focusY;
					}

					break;
				}
				case 7:
				case 15: {
					if (dialog.state != 2) {
						// Regions 4, 5 and 6 are minus one, plus one and jump to the maximum; they
						// come from createItemDialog.
						if (touchId != -1) {
							switch (touchId) {
							case 4:
								dialog.subtractSelected(1);
								break;
							case 5:
								dialog.addSelected(1);
								break;
							case 6:
								dialog.setSelected(dialog.maxValue[0]);
								break;
							default:
								break;
							}
							regions.reset();
						}

						// With no tap this frame, a report of event mask 256 on region 4 or 5
						// steps the count by one, and the regions are not reset afterwards.
						if (touchId == -1) {
							switch (regions.getTouchId(256)) {
							case 4:
								dialog.subtractSelected(1);
								break;
							case 5:
								dialog.addSelected(1);
								break;
							default:
								break;
							}
						}

						// With maxValue 35: right from 7 jumps to 35, and right from 27 adds 10 to
						// 37, which the clamp below cuts to 35. Left from 32 shares the max's tens
						// digit, so it goes to 2; left from 12 adds 10 to 22.
						if (dirX != 0) {
							if (dirX > 0) {
								if (dialog.selected[0] / 10 == 0) {
									dialog.setSelected(dialog.maxValue[0]);
								} else {
									dialog.subtractSelected(-10);
								}

							} else if (dialog.selected[0] / 10 == dialog.maxValue[0] / 10) {
								dialog.setSelected(dialog.selected[0] % 10);
							} else {
								dialog.addSelected(10);
							}

						} else if (dirY != 0) {
							// Vertical steps cycle the units digit inside its ten: up from 19
							// gives 10, up from 14 gives 15, down from 20 gives 29, down from 23
							// gives 22.
							if (dirY > 0) {
								if (dialog.selected[0] % 10 == 9) {
									dialog.setSelected(dialog.selected[0] / 10 * 10);
								} else {
									dialog.addSelected(1);
								}
							} else if (dialog.selected[0] % 10 == 0) {
								dialog.setSelected(dialog.selected[0] + 9);
							} else {
								dialog.subtractSelected(1);
							}
						}

						// The result is always kept between 1 and maxValue, so 0 or below becomes
						// 1.
						dialog.setSelected(dialog.selected[0] <= 0 ? 1 : dialog.selected[0]);
						dialog.setSelected(dialog.selected[0] > dialog.maxValue[0] ? dialog.maxValue[0] : dialog.selected[0]);
					}
					break;
				}
				case 9: {
					// Two scroll rows: region 4 drives row 0 (description) and region 5 drives row
					// 1 (rewards), both set by createTaskDialog.
					int button4 = regions.getTouchId(4);
					if (button4 != -1) {
						if (button4 == 4) {
							applyScroll(dialog, regions, 0, 0, 1, 4);
						} else if (button4 == 5) {
							applyScroll(dialog, regions, 1, 0, 1, 4);
						}
						regions.reset();
						break;
					}
					int b = 16;
					int region1 = regions.getTouchId(16);
					if (region1 == -1) {
						b = 64;
						region1 = regions.getTouchId(64);
						if (region1 != -1) {
							regions.reset();
						}
					}
					if (region1 != -1) {
						if (region1 == 4) {
							applyScroll(dialog, regions, 0, 0, 1, b);
							break;
						}
						if (region1 == 5) {
							applyScroll(dialog, regions, 1, 0, 1, b);
						}
					}
					break;
				}
				case 10:
					// This tests the key-state parameter as reassigned above, not dialog.state.
					if (dir != -120 && state == 2) {
						dialog.result = 1;
						dialog.state = 2;
					}
					break;
				case 12: {
					// Horizontal steps move between two choices; the value is clamped to 0 or 1.
					if (dialog.state != 2) {
						dialog.addSelected(dirX);

						dialog.setSelected(dialog.selected[0] < 0 ? 0 : dialog.selected[0]);
						dialog.setSelected(dialog.selected[0] >= 2 ? 1 : dialog.selected[0]);
					}

					break;
				}
				case 16:
					if (dialog.state != 2) {
						// Same scrolling as type 4, but only while the box is still open.
						if (regions.getTouchId(4) != -1) {
							applyScroll(dialog, regions, 0, 0, 1, 4);
							regions.reset();
							break;
						}
						int b = 16;
						int region1 = regions.getTouchId(16);
						if (region1 == -1) {
							b = 64;
							region1 = regions.getTouchId(64);
							if (region1 != -1) {
								regions.reset();
							}
						}

						if (region1 != -1 && region1 == 3) {
							applyScroll(dialog, regions, 0, 0, 1, b);
						}
					}
					break;
				case 17: {
					// A result written from outside closes the box at once. Otherwise, when the
					// timer runs out, result 100 is set, AggroManager.disconnect runs and message
					// 82 is raised.
					if (dialog.result != -1) {
						dialog.state = 2;
					} else if (dialog.timer <= 0) {
						dialog.result = 100;
						dialog.state = 2;
						AggroManager.disconnect();
						RaceMessage.createMessageByIndex((byte) 82);
					}

					// The timer keeps falling on every update, including the one that closes the
					// box.
					dialog.timer = (int)(dialog.timer - GameConfig.baseTime);
					break;
				}
				// Layer 1 stores, and so does layer 2 (createMessage opened it only when the bag had
				// room: reward parcels and warehouse claims); layer 0 only shows. Pass one calls storeItem with flags 0 on every
				// item, and if any call returns 0 nothing is stored. Pass two stores for real
				// under the save lock. The argument registers are set after the first item only.
				// Finally the buffer's items are cleared.
				case 18: {
					if (dialog.state == 2) {
						BattleUnit message1 = BattleUnit.hero;
						boolean success = true;
						PooledBuffer dlg = (PooledBuffer) dialog.content;
						if (dialog.layer == 1 || dialog.layer == 2) {
							int i = 0;
							while (i < dlg.items.size) {
								if (message1.storeItem((Item) dlg.items.items[i], (byte) 0,
										(byte) 0, (byte) 0) == 0) {
									success = false;
								}
								++i;
							}

							if (success == true) {
								SaveManager.lockSave();
								i = 0;
								while (i < dlg.items.size) {
									message1.storeItem((Item) dlg.items.items[i],
											(byte) 0, (byte) 1, (byte) 1);
									if (i == 0) {
										ScriptEngine.setArgRegisters(BattleUnit.dx[0],
												BattleUnit.dx[1]);
									}
									++i;
								}
								SaveManager.unlockSave();

								byte v0_5 = SaveManager.saveSlot;
								SaveManager.updateSave(16);
								v0_5 = SaveManager.saveSlot;
								SaveManager.updateSave(32);
								// The fields map to different grants: energy goes to addEnergy,
								// health to gainExp and morale to addGold.
								if (dlg.energy > 0) {
									message1.addEnergy(dlg.energy);
								}

								if (dlg.health > 0) {
									message1.gainExp(dlg.health);
								}

								if (dlg.morale > 0) {
									message1.addGold(dlg.morale);
								}

								// Sound 16 plays only when every item fit and the rewards were
								// granted.
								SoundPlayer.play(ScriptNode.findByCode(16));
								dlg.items.clear();
							}
						}
						break;
					}
					// While the list is still open, its scrolling follows the type-4 rules on
					// region 3.
					if (regions.getTouchId(4) != -1) {
						applyScroll(dialog, regions, 0, 0, 1, 4);
						regions.reset();
						break;
					}
					int b = 16;
					int region1 = regions.getTouchId(16);
					if (region1 == -1) {
						b = 64;
						region1 = regions.getTouchId(64);
						if (region1 != -1) {
							regions.reset();
						}
					}

					if (region1 != -1 && region1 == 3) {
						applyScroll(dialog, regions, 0, 0, 1, b);
					}

					break;
				}
				case 20:
					break;
				case 21:
					break;
				case 22: {
					if (dialog.state == 2) {
						// Types 22 come from createRoleError, createResourceUpdated and
						// createDisconnected; closing one ends the application.
						Midlet.instance.finish();
					}

					break;
				}
				default:
					break;
				}

				if (dialog.state == 2) {
					// setBusy runs first and clears scriptFlag, so the later call inside release
					// does not lower selectDepth a second time; the result then goes to the script
					// through setTimerRegister.
					if (dialog.scriptFlag != 0) {
						setBusy(dialog, (byte) 0);
						ScriptEngine.setTimerRegister(dialog.result);
					}

					// Without autoClose the box stays queued in state 2. update then returns 0 for
					// it and ignores every box below until the caller releases it.
					if (dialog.autoClose == 1) {
						dialog.release();
					}
				}
				// Handled frames return 1, which tells the caller the input was consumed.
				GameConfig.dataCache.setMode(inputMode);
				handled = 1;
			}
		} else {
			handled = 0;
		}
		return (byte) handled;
	}

	/**
	 * Moves one scroll row. Button 4 commits the pending drag, 16 tracks a drag, and 64 commits
	 * and starts a fling. Only button 4 returns something other than -1.
	 */
	private static int applyScroll(Notifier dialog, TouchPanel regions, int rowIdx, int v, int higher, int button) {
		int result = -1;
		switch (button) {
		case 4: {
			// The pending delta in column 1 is folded into offset column 3, then clamped between
			// the limit in column 5 and 0.
			dialog.rows[rowIdx][3] = dialog.rows[rowIdx][3] + dialog.rows[rowIdx][1];
			dialog.rows[rowIdx][3] = dialog.rows[rowIdx][3] > 0 ? 0 : dialog.rows[rowIdx][3];
			dialog.rows[rowIdx][3] = dialog.rows[rowIdx][3] < dialog.rows[rowIdx][5] ? dialog.rows[rowIdx][5] : dialog.rows[rowIdx][3];
			dialog.rows[rowIdx][1] = 0;
			// Result is the block at the scrolled content position, found with the offset
			// sign-flipped.
			result = regions.hitBlockIndex(0, -dialog.rows[rowIdx][3]);
			dialog.rows[rowIdx][1] = 0;
			if (dialog.tween != null) {
				dialog.tween = null;
			}
			break;
		}
		case 16: {
			// A drag only counts once the touch has lasted more than 50 and moved at least 30.
			// Until committed, the target goes into column 1, so drawing shows offset plus
			// pending.
			int diff = (int) GameConfig.dataCache.channels[0].getDragDistance();
			if (GameConfig.dataCache.channels[0].longDuration() > 50L) {
				if (MathUtils.absInt(diff) >= 30) {
					int newV = dialog.rows[rowIdx][3] + diff;
					if (newV > 0) {
						newV = 0;
					}
					// Offset -40, limit -100, drag -80: the target -120 is clamped to -100, so
					// pending becomes -60.
					int clamped = newV < dialog.rows[rowIdx][5] ? dialog.rows[rowIdx][5] : newV;
					dialog.rows[rowIdx][1] = clamped - dialog.rows[rowIdx][3];
				}
				// A drag downward while a fling is moving the other way stops the fling.
				if (dialog.tween != null && dialog.tween.direction < 0 && diff > 0) {
					dialog.tween = null;
				}
			}
			break;
		}
		case 64: {
			// A release first commits the drag the same way as button 4.
			dialog.rows[rowIdx][3] = dialog.rows[rowIdx][3] + dialog.rows[rowIdx][1];
			dialog.rows[rowIdx][3] = dialog.rows[rowIdx][3] > 0 ? 0 : dialog.rows[rowIdx][3];
			dialog.rows[rowIdx][3] = dialog.rows[rowIdx][3] < dialog.rows[rowIdx][5] ? dialog.rows[rowIdx][5]	: dialog.rows[rowIdx][3];
			dialog.rows[rowIdx][1] = 0;
			// An unfinished fling keeps running; a finished one is replaced, and a new one starts
			// when none exists.
			boolean restart = true;
			if (dialog.tween != null) {
				if (dialog.tween.finished == 1) {
					restart = true;
					dialog.tween = null;
				} else {
					restart = false;
				}
			}

			if (restart == true) {
				float startPos = GameConfig.dataCache.channels[0].getVelocity();
				// The fling starts from the touch channel's velocity, with the current offset
				// multiplied by 1000, and records rowIdx so update knows which row it drives.
				dialog.tween = new FlingAnimation(startPos, dialog.rows[rowIdx][3] * 1000, 1, rowIdx);
			}

			break;
		}
		}
		return result;
	}

	/**
	 * -1 shows the plain message; any other value appends the number of free slots to keep. Both
	 * boxes close themselves.
	 */
	public static Notifier createBagFull(int index) {
		if (index == -1) {
			return createInfoBox(0, "背包空间不足", (byte) 1);
		}
		StringBuffer calString = new StringBuffer();
		calString.append("背包空间不足请留下").append(index).append("格空间");
		return createInfoBox(0, calString.toString(), (byte) 1);
	}

	/**
	 * The two int parameters are not read; the message always ends with ':' and 10. Type 22 ends
	 * the application when closed.
	 */
	public static Notifier createRoleError(int a0, int a1) {
		StringBuffer calString = new StringBuffer();
		calString.append("角色数据出错，即将退出游戏，请重新登录").append(':').append(10);
		Notifier result = createInfoBox(1, calString.toString(), (byte) 1);
		result.type = 22;
		return result;
	}

	/**
	 * Quantity picker: the count starts at 1, the cap is maxCount, and left and right buttons are
	 * enabled through flags2 6.
	 */
	public static Notifier createItemDialog(int type, int messageFlag, int dialogFlag, int arg2, int arg3, int arg4, int maxCount, String message, Item content) {
		Notifier dialog = newNotifier();
		TouchPanel regions = dialog.regions;
		dialog.message = message;
		dialog.type = type;

		dialog.flags2 = 6;
		dialog.result = -1;
		dialog.setSelected(1);
		dialog.state = 1;
		dialog.timer = 0;

		dialog.modal = 1;
		dialog.layer = messageFlag;
		dialog.setMaxValue(maxCount);
		dialog.originX = dialogFlag;
		dialog.originY = arg2;

		dialog.content = content;
		dialog.leftButtonType = 3;
		dialog.rightButtonType = 3;
		dialog.centerButtonType = 0;

		dialog.originX = 0;
		dialog.originY = 0;

		// Regions 4, 5 and 6 (minus, plus, max for update's type 7/15 branch) take the boxes of
		// states 4 to 6 of sprite frame 2.
		Rect2 rect = DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[43], 2, 4);
		// addRegion is given the rect's right and bottom, while updateRegion is given its width
		// and height.
		if (regions.getRegionBounds(4) == null) {
			regions.addRegion(4, rect.left, rect.top, rect.right, rect.bottom);
		} else {
			regions.updateRegion(4, rect.left, rect.top, rect.width, rect.height);
		}
		Rect2 rect2 = DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[43], 2, 5);
		if (regions.getRegionBounds(5) == null) {
			regions.addRegion(5, rect2.left, rect2.top, rect2.right, rect2.bottom);
		} else {
			regions.updateRegion(5, rect2.left, rect2.top, rect2.width, rect2.height);
		}
		Rect2 rect3 = DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[43], 2, 6);
		if (regions.getRegionBounds(6) == null) {
			regions.addRegion(6, rect3.left, rect3.top, rect3.right, rect3.bottom);
		} else {
			regions.updateRegion(6, rect3.left, rect3.top, rect3.width, rect3.height);
		}
		register(dialog);
		return dialog;
	}

	/**
	 * Types 1, 0 and 10 are delegated to createSimple, so those boxes become type 20 and answer
	 * through the flag-bit branch of update. Type 1 gets left 确定 and right 取消; 0 and 10 get only a
	 * center 确定.
	 */
	public static Notifier createPopup(int type, int layer, String text, int depth,
			int font) {
		Notifier dialog;
		if (type == 1) {
			dialog = createSimple("{c}" + text, layer, 2, 0, 2, "确定", null, "取消", 0);
		} else if ((type != 10) && (type != 0)) {
			dialog = newNotifier();
			dialog.message = text;
			dialog.type = type;
			// On this path depth becomes flags2 as it stands, so it decides which buttons are
			// live.
			dialog.flags2 = (byte) depth;
			dialog.result = -1;
			dialog.state = 1;
			dialog.setSelected(0);
			dialog.timer = 0;
			dialog.modal = 0;
			dialog.layer = layer;
			dialog.autoClose = 0;
			setBusy(dialog, (byte) 1);

			if (type == 1) {
				dialog.setSelected(1);
			}

			// A depth of 16 starts the 5000 countdown; update reads that countdown only for types
			// 0 and 1.
			if (depth == 16) {
				dialog.timer = 5000;
			}

			dialog.textWidth = Painter.measureText(text);
			register(dialog);
		} else {
			dialog = createSimple("{c}" + text, layer, 0, 1, 0, null, "确定", null, 0);
		}
		return dialog;
	}

	/**
	 * Type 3 menu. Its width is the widest of the two icons together, the message and each option,
	 * plus 5. Its height is two rows for the message, one per option of a page (pageRows, and 更多
	 * when there are more) with the 10 px that the drawing steps between them, and one for the
	 * buttons. A spacing of 16 gives 36-px rows, so three options and a message come to 246.
	 */
	public static Notifier createMenu(int id, int layer, String message, Object[] options, int flags,
			int arg3, int arg4, int arg5, int arg6, byte mode) {
		Notifier dialog = newNotifier();
		int[] buttonSets = GeneralUtils.obtainIntArray(2);
		int[] center = GameConfig.getCenter();
		dialog.message = message;
		dialog.type = 3;
		dialog.flags2 = (byte) flags;
		dialog.result = -1;
		dialog.state = 1;
		dialog.timer = 0;
		dialog.options = options;
		dialog.scrollOffset = 0;
		dialog.setSelected(0);
		dialog.textWidth = 0;
		dialog.setMaxValue(options.length);
		dialog.modal = 0;
		dialog.layer = layer;
		dialog.leftButtonType = 3;
		dialog.centerButtonType = 0;
		dialog.rightButtonType = 3;
		dialog.leftLabel = "O";
		dialog.rightLabel = "X";
		int rowHeight = Painter.getLineSpacing() + 20;
		Rect2 bounds = GeneralUtils.obtainLineSegment();
		// drawIcon with a null target is used only to measure the two icons into bounds.
		DangleScreen.drawIcon(null, DangleScreen.acceptIcon, 0, 0, 0, bounds);
		int acceptWidth = bounds.width;
		DangleScreen.drawIcon(null, DangleScreen.rejectIcon, 0, 0, 0, bounds);
		int maxWidth = acceptWidth + bounds.width;
		int totalHeight;
		if (dialog.message != null) {
			int messageWidth = Painter.measureText(dialog.message);
			maxWidth = maxWidth >= messageWidth ? maxWidth : messageWidth;
			totalHeight = rowHeight + rowHeight + 0;
		} else {
			totalHeight = 0;
		}
		int i = 0;
		while (i < options.length) {
			int optionWidth = Painter.measureText((String) options[i]);
			if (maxWidth < optionWidth) {
				maxWidth = optionWidth;
			}
			i++;
			// i is incremented before the test, so options 1 through PAGE_ROWS+1 add a row; with
			// PAGE_ROWS 4 and 10 options, five rows are counted: one page plus the 更多 row.
			totalHeight += i <= HudMenu.PAGE_ROWS + 1 ? rowHeight + 10 : 0;
		}
		int[] size = DangleScreen.layoutBounds(2, maxWidth + 5, totalHeight + rowHeight, buttonSets);
		dialog.width = size[0];
		dialog.height = size[1];
		// The padded size from layoutBounds is centred on the screen centre.
		dialog.originX = center[0] - dialog.width / 2;
		dialog.originY = center[1] - dialog.height / 2;
		dialog.originX += 0;
		dialog.originY += 0;
		dialog.x = dialog.originX;
		dialog.y = dialog.originY;
		register(dialog);
		return dialog;
	}

	/**
	 * Rewards are granted here, under the save lock, before the box is shown. Each item is copied
	 * for display and rolled by Item.rollDrop before it is stored. Exp goes to addEnergy and gold to
	 * addGold. The box is opened with layer 0, so closing it does not store anything again.
	 */
	public static Notifier createQuestDone(int arg0, QuestTask task) {
		BattleUnit.setMode(0);
		PooledBuffer items = PooledBuffer.obtain();
		int itemSize = task.config.bag.size();
		SaveManager.lockSave();
		for (int i = 0; i < itemSize; i++) {
			Item item = task.config.bag.get(i);
			if (item != null) {
				items.add(Item.copyOf(item));
				Item.rollDrop(item);
				BattleUnit.hero.storeItem(item, (byte) 0, (byte) 1, (byte) 1);
			}
		}
		if (task.config.bag.exp != 0) {
			BattleUnit.hero.addEnergy(task.config.bag.exp);
			// Exp and gold are added as createFixed and createGold item rows rather than buffer
			// fields, so they appear in the list.
			items.add(Item.createFixed(task.config.bag.exp));
		}

		if (task.config.bag.gold != 0) {
			BattleUnit.hero.addGold(task.config.bag.gold);
			items.add(Item.createGold(task.config.bag.gold));
		}

		SaveManager.unlockSave();

		// Save sections 16, 32 and 128 are refreshed after the grants.
		byte v0_5 = SaveManager.saveSlot;
		SaveManager.updateSave(16);
		v0_5 = SaveManager.saveSlot;
		SaveManager.updateSave(32);
		v0_5 = SaveManager.saveSlot;
		SaveManager.updateSave(128);
		String message = "<" + task.config.name + ">完成";
		return createMessage(items, message, (byte)0, (byte) 0);
	}

	/**
	 * Only energy is set. At layer 0, closing the box shows the energy row but does not add it.
	 */
	public static Notifier createEnergyReward(int energy, String message) {
		PooledBuffer list = PooledBuffer.obtain();
		list.energy = energy;
		return createMessage(list, message, (byte)0, (byte)0);
	}

	/**
	 * Only the right button, labelled 返回, is shown (flags2 4, cancel icon), so pressing it gives
	 * result 0; the box then releases itself.
	 */
	public static Notifier createReturn(int arg0, String message, byte dim3) {
		Notifier dialog = createSimple("{c}" + message, 0, 0, 0, 2, null, null, "返回", 0);
		dialog.autoClose = 1;
		return dialog;
	}

	/**
	 * Returns null without opening anything when layer is 2 and BattleUnit.compare(items, hero)
	 * returns 0; a bag-full message is raised instead.
	 */
	public static Notifier createMessage(PooledBuffer items, String message, byte modal, byte layer) {
		Notifier dialog = null;
		if ((layer != 2) || (BattleUnit.compare(items, BattleUnit.hero) != 0)) {
			dialog = newNotifier();
			dialog.type = 18;
			int buttonSets[] = GeneralUtils.obtainIntArray(2);
			int offsets[] = GameConfig.getCenter();
			// One scroll row for the reward list, which update drives through region 3.
			allocRows(dialog, 1);
			dialog.content = items;
			// Only the center 确定 button is live, so center or right confirms with result 1.
			dialog.flags2 = 8;

			dialog.originX = offsets[0];
			dialog.originY = offsets[1];

			dialog.layer = layer;
			dialog.state = 1;
			dialog.modal = modal;
			dialog.message = message;
			dialog.autoClose = 1;
			dialog.centerButtonType = 2;
			dialog.leftButtonType = 0;
			dialog.rightButtonType = 0;

			dialog.centerLabel = "确定";
			dialog.leftLabel = null;
			dialog.rightLabel = null;

			// A modal box's onStop is paired with the resetState call after measuring.
			if (modal == 1) {
				Painter.onStop();
			}

			// getOffsets gives the box size, and the box is centred on the screen centre by half
			// of it.
			int os[] = DangleScreen.getOffsets(0, buttonSets);
			dialog.originX -= os[0] / 2;
			dialog.originY -= os[1] / 2;
			dialog.x = dialog.originX;
			dialog.y = dialog.originY;
			dialog.width = os[0];
			dialog.height = os[1];

			int i = 0;
			int textWidth = 0;
			int idx = 0;
			// idx keeps the widest item description: widths 40, 70 and 55 leave 70. Both branches
			// below leave textWidth equal to that value.
			while (i < items.items.size) {
				String desc = Item.describeItem(
						(Item) items.items.items[i],
						(byte) 1, (byte) 1,
						(byte) 0, (byte) 1, (byte) 1);
				textWidth = Painter.measureText(desc);
				++i;
				idx = idx < textWidth ? textWidth : idx;
			}

			if (items.energy > 0) {
				Item item = Item.createSpecialFrom(items.energy, Item.obtain((byte) 1));
				Item.describeItem(item, (byte) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 1);
				if (idx < textWidth) {
					idx = textWidth;
				}
				item.release();
			}
			if (items.morale > 0) {
				Item item = Item.createGoldFrom(items.morale, Item.obtain((byte) 1));
				Item.describeItem(item, (byte) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 1);
				if (idx >= textWidth) {
					textWidth = idx;
				}
				item.release();
			} else {
				textWidth = idx;
			}
			int iconSize[] = DangleScreen.getOffsets(0, 1);
			// Row width is the text plus one icon and 2 px of gap.
			int boxWidth = textWidth + (iconSize[0] + 2);
			int fontHeight = iconSize[1];
			int lineSpacing = Painter.getLineSpacing();
			// Rows take the taller of icon and line plus 4: a 24-px icon with spacing 16 gives 28.
			// drawDialog advances each reward row by this height.
			int rowHeight = (fontHeight >= lineSpacing ? fontHeight : lineSpacing) + 4;
			int titleWidth = Painter.measureText(message);
			if (boxWidth >= titleWidth) {
				titleWidth = boxWidth;
			}
			// textWidth becomes the wider of the title and a row, plus 4 px.
			titleWidth += 4;
			dialog.textWidth = titleWidth;
			dialog.textHeight = rowHeight;
			if (modal == 1) {
				Painter.resetState();
			}
			// Region 3 spans the whole box, so a drag anywhere on it scrolls the list.
			dialog.regions.updateRegion(3, dialog.x, dialog.y,
					dialog.width, dialog.height);
			setBusy(dialog, (byte) 1);
			register(dialog);
			return dialog;
		}
		RaceMessage.createBagFullMessage(items.items.size);
		return dialog;
	}

	/**
	 * Quest offer box (type 9) with two independently scrolled areas and a center 确定 that confirms
	 * with 1 and closes itself.
	 */
	public static Notifier createTaskDialog(QuestTask task) {
		Notifier dialog = newNotifier();
		TouchPanel regions = dialog.regions;
		GameConfig.getCenter();
		GeneralUtils.obtainIntArray(2);
		Rect2 list = GeneralUtils.obtainLineSegment();
		short areaId = DangleScreen.spriteTable[43];
		Painter.getLineSpacing();

		// Regions 4 and 5 take boxes 0 and 1 of sprite frame 3; update maps them to scroll rows 0
		// and 1.
		Rect2 leftBounds = DangleScreen.renderer.getBoxForState(areaId, 3, 0);
		regions.addRegion(4, leftBounds.left, leftBounds.top,
				leftBounds.right, leftBounds.bottom);

		Rect2 rightBounds = DangleScreen.renderer.getBoxForState(areaId, 3, 1);
		regions.addRegion(5, rightBounds.left, rightBounds.top,
				rightBounds.right, rightBounds.bottom);

		int sizes[] = Sprite.getBlockXY(DangleScreen.renderer,
				areaId, 3, 0);
		DangleScreen.layoutPanel(0, sizes[0],
				sizes[1], 0, 0, list);

		allocRows(dialog, 2);
		dialog.autoClose = 1;

		dialog.x = list.left;
		dialog.y = list.top;
		dialog.width = list.width;
		dialog.height = list.height;

		dialog.content = task;
		dialog.type = 9;
		dialog.state = 1;
		dialog.modal = 0;

		dialog.centerLabel = "确定";
		// The description text is stored now but only laid out on first draw.
		dialog.description = task.description();

		dialog.leftButtonType = 0;
		dialog.rightButtonType = 0;
		dialog.centerButtonType = 2;
		dialog.flags2 = 8;

		setBusy(dialog, (byte) 1);

		register(dialog);
		return dialog;
	}

	/**
	 * Item detail panel (type 4). Drag and fling on region 3 scroll its text; a center button
	 * closes it with result 1.
	 */
	public static Notifier createItemInfo(Item item, int baseId, byte drag) {
		Notifier dialog = newNotifier();
		allocRows(dialog, 1);
		Sprite table = DangleScreen.renderer;
		short areaId = DangleScreen.spriteTable[43];
		Rect2 list = GeneralUtils.obtainLineSegment();
		dialog.type = 4;
		// Dropping the shared layout makes drawDialog lay out this item's text instead of the last
		// one shown.
		if (activeTextBox != null) {
			activeTextBox.clear();
			activeTextBox = null;
		}
		dialog.autoClose = 1;
		dialog.state = 1;
		dialog.result = -1;
		dialog.setSelected(0);
		dialog.layer = 0;
		dialog.type = 4;
		dialog.content = item;
		// The panel rectangle spans boxes 0 and 1 of sprite frame 5.
		Rect2 bounds =
			Sprite.fillDrawRect(
					table, areaId, 5, 0, 1, list);
		dialog.width = bounds.width;
		dialog.height = bounds.height;

		dialog.x = bounds.left;
		dialog.y = bounds.top;

		dialog.leftLabel = null;
		dialog.rightLabel = null;
		dialog.centerLabel = null;
		dialog.leftButtonType = 0;
		dialog.rightButtonType = 0;
		dialog.centerButtonType = 2;

		dialog.flags2 |= 8;

		Rect2 rect = table.getBoxForState(areaId, 5, 0);

		// Region 3 becomes the box that update's type-4 branch scrolls on.
		dialog.regions.updateRegion(3, rect.left, rect.top, rect.width, rect.height);

		setBusy(dialog, (byte) 1);
		register(dialog);

		return dialog;
	}

	/**
	 * Item notice (type 21) with left and right icon buttons: left confirms with 1 and right
	 * cancels with 0. It does not close itself, so the caller releases it.
	 */
	public static Notifier createItemMessage(Item a0, int a1, String title) {
		Notifier result = Notifier.newNotifier();
		int[] centerXY = GameConfig.getCenter();

		int fontHeight = Painter.getLineSpacing();

		int quality = Item.getKeyId(a0);

		result.autoClose = 0;
		result.state = 1;
		result.result = -1;
		result.setSelected(0);
		result.textBox = new TextLayout(0);
		// The title wraps within the screen width minus 120 px on each side.
		result.textBox.layout(title, 120, 0, GameConfig.mapX - 120 - 120,
				GameConfig.mapY);
		result.layer = 100;
		result.type = 21;
		result.content = a0;

		// The value getLineStart(0) returns is taken as the text height, and it is never less than
		// two lines.
		int textBoxHeight = result.textBox.getLineStart(0);
		int textHeight = textBoxHeight < fontHeight * 2 ? fontHeight * 2 : textBoxHeight;
		int boxWidth = GameConfig.mapX - 120 - 120;
		// The icon height comes from a measuring draw with a null target, and the text sits below
		// it.
		int contentHeight = Item.drawSlotIconAt(null, Item.getEffectValue(quality), 0, 0, 1, 0, 0, Item.FLAG_ALL, '\0', (byte) 1, 0, 0)[1] + textHeight;

		int buttonSizes[] = GeneralUtils.obtainIntArray(2);
		int[] buttonSize = DangleScreen.renderer.getFrameSize(
				DangleScreen.spriteTable[33], 2, 2, buttonSizes);

		int[] totalSize = DangleScreen.layoutBounds(
				9, boxWidth, contentHeight + (buttonSize[1] + 10), buttonSize);
		result.width = totalSize[0];
		result.height = totalSize[1];
		result.x = centerXY[0] - totalSize[0] / 2;
		result.y = centerXY[1] - totalSize[1] / 2;
		result.leftLabel = null;
		result.rightLabel = null;
		result.centerLabel = null;
		result.leftButtonType = 2;
		result.rightButtonType = 2;
		result.centerButtonType = 0;
		result.flags2 |= 2;
		result.flags2 |= 4;
		setBusy(result, (byte) 1);
		register(result);
		return result;
	}

	/**
	 * One item at layer 0, so closing the box shows it without storing it.
	 */
	public static Notifier createItemReward(Item item, String title) {
		PooledBuffer bag = PooledBuffer.obtain();
		bag.items.add(item);
		return createMessage(bag, title, (byte)0, (byte)0);
	}

	/**
	 * Single-item preview (type 16) that scrolls through region 3 and closes with the center
	 * button.
	 */
	public static Notifier createItemPreview(Item item, String message, byte mode) {
		ObjectList list = new ObjectList();
		list.add(item);
		Notifier dialog = newNotifier();
		dialog.type = 16;
		int[] offsets = GameConfig.getCenter();
		allocRows(dialog, 1);
		dialog.content = list;
		dialog.flags2 = 8;
		dialog.originX = offsets[0];
		dialog.originY = offsets[1];
		dialog.state = 1;
		dialog.autoClose = 1;
		dialog.centerButtonType = 2;
		dialog.leftButtonType = 0;
		dialog.rightButtonType = 0;
		dialog.centerLabel = "确定";
		dialog.rightLabel = null;
		dialog.leftLabel = null;
		dialog.modal = 0;
		dialog.message = message;
		int[] buttonSets = GeneralUtils.obtainIntArray(2);
		Rect2 bounds = GeneralUtils.obtainLineSegment();
		int[] os = DangleScreen.getOffsets(0, buttonSets);
		dialog.originX -= os[0] / 2;
		dialog.originY -= os[1] / 2;
		dialog.x = dialog.originX;
		dialog.y = dialog.originY;
		dialog.width = os[0];
		dialog.height = os[1];
		Painter.onStart();
		// drawUnit with a null target only measures; its height becomes the row height used for
		// the scroll limit.
		int[] rowSize = BattleUtils.drawUnit(null, 1, null, 0, 0, 0, Item.FLAG_ALL, null, os, bounds);
		int maxWidth = 0;
		int i = 0;
		// maxWidth ends as the widest unit name in the list.
		while (i < list.size) {
			int rowWidth = Painter.measureText(BattleUtils.getUnitName((Item) list.items[i], (byte) 0, (byte) 0));
			if (maxWidth >= rowWidth) {
				rowWidth = maxWidth;
			}
			i++;
			maxWidth = rowWidth;
		}
		dialog.textHeight = rowSize[1];
		dialog.textWidth = maxWidth;
		Painter.resetState();
		dialog.regions.updateRegion(3, dialog.x, dialog.y, dialog.width, dialog.height);
		setBusy(dialog, (byte) 1);
		register(dialog);
		return dialog;
	}

	/**
	 * The buffer holds Item.copyOf of each entry rather than the entries themselves; at layer 0,
	 * closing stores nothing.
	 */
	public static Notifier createItemList(ObjectList items, String title, byte modal, int arg0, int mouseX) {
		PooledBuffer bag = PooledBuffer.obtain();
		for (int i = 0; i < items.size; i++) {
			bag.add(Item.copyOf((Item) items.items[i]));
		}
		return createMessage(bag, title, (byte)0, (byte)0);
	}

	/**
	 * Wait box (type 17) that times out after 10000 units of baseTime unless a result is written
	 * first.
	 */
	public static Notifier createWaiting(String message, int layer, int arg0) {
		Notifier dialog = newNotifier();
		dialog.type = 17;
		dialog.message = message;
		dialog.flags2 = 0;
		dialog.result = -1;
		dialog.setSelected(0);
		dialog.modal = 0;
		dialog.layer = layer;
		dialog.timer = 10000;
		dialog.autoClose = 0;
		dialog.state = 1;
		setBusy(dialog, (byte) 1);
		// Measured with three dots, the longest form the dot animation draws.
		dialog.textWidth = Painter.measureText(message + "...");
		register(dialog);
		return dialog;
	}

	/**
	 * Generic text box (type 20). a1, a2 and a3 are the left, center and right button styles, and
	 * msg2, msg3 and msg4 their labels in the same order.
	 */
	public static Notifier createSimple(String message, int layer, int a1, int a2, int a3, String msg2,
			String msg3, String msg4, int modal) {
		Notifier dialog = newNotifier();
		int[] dlgXY = GameConfig.getCenter();
		int buttonSets[] = GeneralUtils.obtainIntArray(2);

		if (modal == 1) {
			Painter.onStop();
		}
		int lineHeight = Painter.getLineSpacing();
		dialog.layer = layer;
		dialog.type = 20;
		dialog.message = message;
		dialog.state = 1;
		dialog.modal = (byte) modal;
		dialog.leftLabel = msg2;
		dialog.rightLabel = msg4;
		dialog.centerLabel = msg3;
		dialog.setSelected(0);
		dialog.textBox = new TextLayout(0);
		// The message wraps within the screen width minus 120 px on each side.
		dialog.textBox.layout(message, 120, 0, GameConfig.mapX - 120 - 120,
				GameConfig.mapY);

		dialog.autoClose = 0;
		// Text height is at least two lines: with spacing 16, at least 32.
		int textHeight = dialog.textBox.getLineStart(0);
		if (textHeight < lineHeight * 2) {
			textHeight = lineHeight * 2;
		}
		int textWidth = GameConfig.mapX - 120 - 120;
		int buttonHeight;

		// Text-only or empty buttons need one line plus 10; any icon style takes the icon frame's
		// height plus 10 instead.
		if (a1 <= 1 && a3 <= 1 && a2 <= 1) {
			buttonHeight = lineHeight + 10;
		} else {
			buttonSets = DangleScreen.renderer.getFrameSize(
					DangleScreen.spriteTable[33], 2, 2, buttonSets);
			buttonHeight = buttonSets[1] + 10;
		}
		int[] totalSets = DangleScreen.layoutBounds(9,
				textWidth, textHeight + buttonHeight, buttonSets);
		dialog.width = totalSets[0];
		dialog.height = totalSets[1];
		dialog.x = dlgXY[0] - totalSets[0] / 2;
		dialog.y = dlgXY[1] - totalSets[1] / 2;
		dialog.leftButtonType = (byte) a1;
		dialog.rightButtonType = (byte) a3;
		dialog.centerButtonType = (byte) a2;

		// Each non-zero style enables its button. createInfoBox passes 0, 2, 0 and gets flags2 8
		// (center only); createNoDiamonds passes 2, 0, 2 and gets left and right.
		if (a1 != 0) {
			dialog.flags2 |= 2;
		}
		if (a3 != 0) {
			dialog.flags2 |= 4;
		}
		if (a2 != 0) {
			dialog.flags2 |= 8;
		}
		setBusy(dialog, (byte) 1);
		register(dialog);
		if (modal == 1) {
			Painter.resetState();
		}

		return dialog;
	}

	/**
	 * Scrollable read-only text (type 14) with only a right reject button (flags2 4, result 0); it
	 * releases itself on close.
	 */
	public static Notifier createInput(String prompt, String value,
			int timeout, int minWidth, int minHeight, int maxWidth,
			int maxHeight, byte mode) {
		Notifier result = Notifier.newNotifier();
		result.message = prompt;
		result.persistent = 1;
		result.rightButtonType = 3;
		result.leftButtonType = 0;
		result.centerButtonType = 0;
		Rect2 rect = DangleScreen.layoutPanel(0, 0, 0, 0, 0, null);
		TextLayout tab = new TextLayout();
		int offsets[] = GameConfig.getCenter();
		int os[] = DangleScreen.getOffsets(0, null);
		int screenX = offsets[0] - os[0] / 2;
		int screenY = offsets[1] - os[1] / 2;
		// Laid out 3 px inside the centred panel, 6 px narrower; focusY later shifts it
		// vertically.
		tab.layout(value, rect.left + screenX + 3, rect.top
				+ screenY + 3, rect.width - 6, 9999);
		result.content = tab;
		result.width = rect.width;
		result.height = rect.height;
		result.type = 14;
		result.originX = screenX;
		result.originY = screenY;
		result.modal = 0;
		result.state = 1;
		result.autoClose = 1;
		result.layer = 0;
		result.focusY = 0;
		result.focusX = 0;
		result.scrollOffset = 0;
		result.minScroll = 0;
		result.flags2 = 4;
		register(result);
		return result;
	}

	/**
	 * Counts boxes opened while scripts run, so scripts can wait on them; scriptFlag keeps each
	 * box from being counted or uncounted twice.
	 */
	private static void setBusy(Notifier v, byte flag) {
		if (flag == 1) {
			if (GameConfig.dataCache.runningScripts != 0 && v.scriptFlag == 0) {
				v.scriptFlag = 1;
				ScriptEngine.selectDepth++;
				GeneralUtils.logIfEnabled(8, "byScript msgbox+:"
						+ ScriptEngine.selectDepth);
			}
		} else {
			if (v.scriptFlag == 1) {
				v.scriptFlag = 0;
				ScriptEngine.selectDepth--;
				GeneralUtils.logIfEnabled(8, "byScript msgbox-:"
						+ ScriptEngine.selectDepth);
			}
		}
	}

	/**
	 * Old rows and flings are dropped first. Each row has 14 ints; a size of 0 leaves rows null,
	 * and update then skips row scrolling.
	 */
	private static void allocRows(Notifier v, int size) {
		Notifier.clearRows(v);

		if (size > 0) {
			v.rows = new int[size][14];
		}
	}

	/**
	 * Paints one box by type and, through drawFrames, sets the touch regions that the next update
	 * reads, so input tracks the last drawn layout.
	 */
	public static void drawDialog(CanvasHolder target, Notifier dialog) {
		byte state = dialog.state;
		TouchPanel regions = dialog.regions;
		int buttonSets[] = GeneralUtils.obtainIntArray(2);
		short msgAreaId = DangleScreen.spriteTable[7];
		short buttonAreaId = DangleScreen.spriteTable[43];
		if (dialog.modal == 1) {
			Painter.onStop();
		} else {
			Painter.onStart();
		}

		int lineHeight = Painter.getLineSpacing();
		Painter.getCharWidth();
		Painter.getMarkWidth();

		// During the first getIndent(0) draws a transform is applied; it is undone at the end with
		// resetScale.
		if (dialog.drawCount < Painter.getIndent(0)) {
			Painter.applyTransform(0, dialog.drawCount, 0);
		}
		switch (dialog.type) {
		case 0:
		case 1:
		case 10:
		case 17: {
			String message = dialog.message;
			if (dialog.type == 17) {
				// The dots cycle every 22 ticks: 0-5 none, 6-10 one, 11-15 two, 16-21 three.
				int phase = (int) (GameConfig.totalTime % 22L);
				if (phase >= 6 && phase <= 10) {
					message = message + ".";
				} else if (phase >= 11 && phase <= 15) {
					message = message + "..";
				} else if (phase >= 16 && phase <= 21) {
					message = message + "...";
				}
			}

			int textWidth = Painter.measureText(message);
			Rect2 pos = Sprite.getDrawRect(DangleScreen.renderer, DangleScreen.spriteTable[34], 1, 0, 1);
			int textX = pos.left;
			int width = pos.width;
			int height = GameConfig.viewport.height;
			// Whole lines of overflow plus three lines: 300 px of text in a 200-px box with
			// spacing 16 gives 1*16 + 48 = 64.
			int textAreaHeight = textWidth / width * lineHeight + lineHeight + lineHeight + lineHeight;
			// The box sits a third of the way down the viewport's free space.
			int textY = GameConfig.viewport.top + (height - textAreaHeight) / 3;

			dialog.x = textX;
			dialog.y = textY;
			dialog.width = width;
			dialog.height = textAreaHeight;

			int[] boxSize = DangleScreen.layoutBounds(5, dialog.width, dialog.height, null);
			dialog.width = boxSize[0];
			dialog.height = boxSize[1];

			// A box that is not on top and still opening is not drawn at all.
			if (queue.items[queue.size - 1] != dialog && dialog.enterFrames < delayLimit) {
				break;
			}

			// With delayLimit 2 the panel is drawn at height/2, then at full height, and the text
			// appears on the third draw.
			if (dialog.enterFrames < delayLimit) {
				DangleScreen.drawPanel(target, 5,
						textX, textY,
						dialog.width, dialog.height / (delayLimit - dialog.enterFrames),
						0, null, null, 0);
				dialog.enterFrames++;
				break;
			}

			Rect2 panel = DangleScreen.drawPanel(target, 5, textX,
					textY, dialog.width, dialog.height, 0, null, null, 0);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			// Text at least as wide as the box is wrapped inside the panel; shorter text is
			// centred on a single line.
			if (textWidth >= width) {
				Painter.drawWrappedText(target, message, panel.left, panel.top,
						panel.left,
						panel.top,
						panel.width, panel.height, 0);
			} else {
				Painter.drawText(target, message, panel.left
						+ panel.width / 2, panel.top, 40);
			}

			drawButtons(target, dialog, panel.left, panel.top,
					panel.width, panel.height);
			break;
		}
		case 3: {
			Object list[] = dialog.options;
			String description = dialog.message;
			Painter.initFont(0);
			int rowHeight = Painter.getLineSpacing() + 20;
			Rect2 panel = DangleScreen.drawPanel(target, 2,
					dialog.x, dialog.y, dialog.width,
					dialog.height, 0, null, null, 0);
			int j = panel.left;
			int width = panel.width;
			int startX = panel.left + panel.width / 2;
			int startY = panel.top;
			Painter.setColorFromArray(target, DangleScreen.textColor);
			if (dialog.message != null) {
				Painter.drawTextOutlined(target, dialog.message, startX, startY, 40,
						DangleScreen.highlightColor, DangleScreen.outlineColor);
				// A divider line is drawn below the message, and options start one row below it.
				int lineY = startY + rowHeight + 2;
				Painter.drawLineSegment(target, j, lineY, j + width, lineY);
				startY = lineY + 2 + rowHeight;
			}

			// All-zero bounds make drawFrames use the box's own rectangle.
			drawButtons(target, dialog, 0, 0, 0, 0);
			// the page from scrollOffset, then 更多 when the list is longer than a page
			int page = dialog.pageRows();
			for (int i = 0; i < page + (page < dialog.options.length ? 1 : 0); i++) {
				int row = dialog.scrollOffset + i;
				Painter.setColorFromArray(target, DangleScreen.textColor);
				Painter.drawTextBounds(target, i == page ? "更多" : row < dialog.options.length ? (String) dialog.options[row] : "", startX, startY,
								40, panel);
				// Each drawn row gets region i+3, created off screen if missing, then spread 10 px
				// past the panel on each side and 5 px above the row.
				if (regions.getRegionBounds(i + 3) == null) {
					regions.addRegion(i + 3, -50, -50, 1, 1);
				}
				regions.updateRegion(i + 3, panel.left - 10, startY - 5, panel.width + 20, rowHeight + 10);
				// The cursor follows whichever drawn row matches the selection; if none matches,
				// it stays where it was.
				if (dialog.selected[0] == row) {
					dialog.focusX = startX;
					dialog.focusY = rowHeight / 2 + startY;
				}
				startY = startY + rowHeight + 10;
			}

			DangleScreen.drawCursor(target, 0, dialog.focusX + 9, dialog.focusY, 0);
			break;
		}
		case 4: {
			// The drawn scroll position is the committed offset plus any pending drag.
			int scroll = dialog.rows[0][3] + dialog.rows[0][1];
			int[] buffer = GeneralUtils.obtainIntArray(2);
			Rect2 bounds = GeneralUtils.obtainLineSegment();
			Sprite table = DangleScreen.renderer;
			Item item = (Item) dialog.content;
			Rect2 panel = DangleScreen.drawPanel(target, 0, dialog.x, dialog.y,
					dialog.width, dialog.height, 0, null, null, 1);
			int panelX = panel.left;
			int panelY = panel.top;
			int panelWidth = panel.width;
			int panelHeight = panel.height;
			int[] iconPos = Sprite.getBlockXYInto(table, buttonAreaId, 5, 2, buffer);
			int iconX = iconPos[0];
			int iconY = iconPos[1];
			Rect2 textArea = Sprite.fillDrawRect(table, buttonAreaId, 5, 3, 4, bounds);
			if (activeTextBox == null) {
				activeTextBox = new TextLayout(0);
			}
			int[] namePos = Sprite.getBlockXYInto(table, buttonAreaId, 5, 6, iconPos);
			int nameX = namePos[0];
			int nameY = namePos[1];
			int[] levelPos = Sprite.getBlockXYInto(table, buttonAreaId, 5, 7, namePos);
			int levelX = levelPos[0];
			int levelY = levelPos[1];
			DangleScreen.drawItemDetail(target, item, iconX, iconY, textArea.left, textArea.top,
					textArea.width, textArea.height, activeTextBox, 0, 2, scroll,
					nameX, nameY, levelX, levelY, textArea, levelPos);
			// The limit is minus the overflow of the laid-out text: 300 px in a 120-px area gives
			// -180, and text that fits gives 0.
			dialog.rows[0][5] = -(activeTextBox.getLineStart(0) - textArea.height);
			dialog.rows[0][5] = dialog.rows[0][5] > 0 ? 0 : dialog.rows[0][5];
			drawFrames(target, dialog, panelX, panelY, panelWidth, panelHeight);
			break;
		}
		case 7:
		case 15: {
			Rect2 panel = Sprite.getDrawRect(DangleScreen.renderer, buttonAreaId, 2, 0, 1);
			DangleScreen.drawPanel(target, 5, panel.left, panel.top, panel.width, panel.height, 0, null, null, 0);
			Sprite.drawBlock(DangleScreen.renderer, target, buttonAreaId, 2, -1, 0, 0);
			int[] titlePos = Sprite.getBlockXY(DangleScreen.renderer, buttonAreaId, 2, 2);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			Painter.drawText(target, dialog.message, titlePos[0], titlePos[1], 40);
			int[] countPos = Sprite.getBlockXYInto(DangleScreen.renderer, buttonAreaId, 2, 3, titlePos);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			Painter.drawText(target, "" + dialog.selected[0], countPos[0], countPos[1], 36);
			if (dialog.type == 15) {
				int[] pricePos = Sprite.getBlockXY(DangleScreen.renderer, buttonAreaId, 2, 4);
				Painter.setColorFromArray(target, DangleScreen.highlightColor);
				// The total is Item.getCounterValue() multiplied by the chosen count.
				Painter.drawText(target, "总价:" + Item.getCounterValue() * dialog.selected[0], pricePos[0], pricePos[1], 40);
			}
			drawFrames(target, dialog, panel.left, panel.top, panel.width, panel.height);
			break;
		}
		case 9: {
			// Description and reward lists scroll separately, with rows 0 and 1.
			int descScroll = dialog.rows[0][3] + dialog.rows[0][1];
			int rewardScroll = dialog.rows[1][3] + dialog.rows[1][1];
			Rect2 bounds = GeneralUtils.obtainLineSegment();
			Sprite table = DangleScreen.renderer;
			QuestTask task = (QuestTask) dialog.content;
			int[] panelPos = Sprite.getBlockXY(table, buttonAreaId, 3, 0);
			DangleScreen.drawPanel(target, 0, panelPos[0], panelPos[1], 0, 0, 0, null, null, 1);
			int[] titlePos = Sprite.getBlockXYInto(table, buttonAreaId, 3, 2, panelPos);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			Painter.drawText(target, "接受任务", titlePos[0], titlePos[1], 48);
			int[] namePos = Sprite.getBlockXYInto(table, buttonAreaId, 3, 3, titlePos);
			Painter.drawText(target, task.config.name, namePos[0], namePos[1], 9);
			Rect2 descArea = Sprite.fillDrawRect(table, buttonAreaId, 3, 4, 5, bounds);
			// The description is laid out once and then reused on every later draw.
			if (dialog.textBox == null) {
				dialog.textBox = new TextLayout(0);
				dialog.textBox.layout(dialog.description, descArea.left + 2, descArea.top + 2,
						descArea.width - 4, descArea.height - 4);
			}
			Painter.clipToRectBase(target, descArea.left, descArea.top, descArea.width, descArea.height);
			dialog.textBox.draw(target, 0, descArea, descArea.left, descArea.top + descScroll);
			Painter.restoreClip(target);
			Rect2 rewardRow = Sprite.fillDrawRect(table, buttonAreaId, 3, 8, 9, descArea);
			int rowX = rewardRow.left;
			int rowY = rewardRow.top;
			int rowHeight = rewardRow.height;
			Rect2 line1 = Sprite.fillDrawRect(table, buttonAreaId, 3, 10, 11, rewardRow);
			DangleScreen.drawSeparator(target, line1.left, line1.top, line1.left + line1.width, line1.top);
			Rect2 line2 = Sprite.fillDrawRect(table, buttonAreaId, 3, 12, 13, line1);
			DangleScreen.drawSeparator(target, line2.left, line2.top, line2.left + line2.width, line2.top);
			Rect2 line3 = Sprite.fillDrawRect(table, buttonAreaId, 3, 14, 15, line2);
			DangleScreen.drawSeparator(target, line3.left, line3.top, line3.left + line3.width, line3.top);
			Rect2 rewardArea = Sprite.fillDrawRect(table, buttonAreaId, 3, 6, 7, line3);
			Painter.clipToRectBase(target, rewardArea.left, rewardArea.top, rewardArea.width, rewardArea.height);
			int count = task.config.bag.size();
			if (count > 0) {
				// The limit leaves room for two extra lines (exp and gold) after the items: 5
				// items in 20-px rows with a 100-px area give -40.
				dialog.rows[1][5] = -((count + 2) * rowHeight - rewardArea.height);
				dialog.rows[1][5] = dialog.rows[1][5] > 0 ? 0 : dialog.rows[1][5];
				for (int i = 0; i < count; i++) {
					Item item = task.config.bag.get(i);
					if (item != null) {
						String text = Item.describeItem(item, (byte) 1, (byte) 1, (byte) 1, (byte) 0, (byte) 1);
						Item.drawItemSlotLabeled(target, item, rowX, rowY + rewardScroll,
								Item.FLAG_ALL | Item.FLAG_D | Item.FLAG_NAME, '\0', (byte) 0, 0, 0, text);
						item.release();
						rowY += rowHeight;
					}
				}
			}
			if (task.config.bag.exp > 0) {
				Painter.setColorFromArray(target, DangleScreen.expColor);
				Painter.drawText(target, "经验:" + task.config.bag.exp, rowX, rowY + rewardScroll, 0);
				rowY += rowHeight;
			}
			if (task.config.bag.gold > 0) {
				Painter.setColorFromArray(target, DangleScreen.highlightColor);
				Painter.drawText(target, "金币:" + task.config.bag.gold, rowX, rowY + rewardScroll, 0);
			}
			Painter.restoreClip(target);
			drawFrames(target, dialog, dialog.x, dialog.y, dialog.width, dialog.height);
			break;
		}
		case 11: {
			int[] iconSize = DangleScreen.getOffsets(0, 1);
			int iconWidth = iconSize[0];
			int iconHeight = iconSize[1];
			int rowHeight = lineHeight + 4;
			int itemRowHeight = rowHeight > iconHeight + 2 ? rowHeight : iconHeight + 2;
			Item item = (Item) dialog.content;
			Rect2 pos = Sprite.getDrawRect(DangleScreen.renderer, msgAreaId, 39, 0, 1);
			String name;
			if (item != null) {
				name = Item.fullDescribe(item);
			} else {
				name = dialog.message;
			}
			int descWidth = Painter.measureText(dialog.description);
			int nameWidth = Painter.measureText(name);
			int maxWidth = descWidth <= nameWidth ? nameWidth : descWidth;
			// Position is the anchor offset by the sprite rectangle; the width is never below 60.
			dialog.x = dialog.originX + pos.left;
			dialog.y = dialog.originY + pos.top;
			dialog.width = maxWidth + (iconWidth + 2) + iconWidth;
			dialog.height = rowHeight + itemRowHeight + rowHeight + 4;
			dialog.width = dialog.width < 60 ? 60 : dialog.width;
			int[] boxSize = DangleScreen.layoutBounds(5, dialog.width, dialog.height, null);
			dialog.width = boxSize[0];
			dialog.height = boxSize[1];
			if (queue.items[queue.size - 1] != dialog && dialog.enterFrames < delayLimit) {
				break;
			}
			if (dialog.enterFrames < delayLimit) {
				DangleScreen.drawPanel(target, 5, dialog.x, dialog.y, dialog.width,
						dialog.height / (delayLimit - dialog.enterFrames), 0, null, null, 0);
				dialog.enterFrames++;
				break;
			}
			Rect2 panel = DangleScreen.drawPanel(target, 5, dialog.x, dialog.y,
					dialog.width, dialog.height, 0, null, null, 0);
			int centerX = panel.left + panel.width / 2;
			int top = panel.top;
			Painter.setColorFromArray(target, DangleScreen.textColor);
			Painter.drawText(target, dialog.description, centerX, top, 40);
			int itemY = top + rowHeight;
			int itemX = panel.left + 3;
			if (item != null) {
				Item.drawItemSlotAt(target, item, itemX, itemY, Item.FLAG_ALL | Item.FLAG_BACKGROUND, '\0', (byte) 0, 0, 0);
			} else {
				// Without an Item, the icon is drawn from itemPos, and itemPos[1] also selects the
				// name colour.
				Item.drawSlotIconAt(target, dialog.itemPos[0], 0, dialog.itemPos[1], dialog.itemPos[2],
						itemX, itemY, Item.FLAG_ALL | Item.FLAG_BACKGROUND, '\0', (byte) 1, 0, 0);
			}
			if (item != null) {
				short[] color = Item.pickArray(item.getQuality());
				Painter.fillRgb(target, color[0], color[1], color[2]);
				Painter.drawText(target, name, itemX + iconWidth + 2, iconHeight / 2 + itemY, 17);
			} else {
				short[] color = Item.pickArray(dialog.itemPos[1]);
				Painter.fillRgb(target, color[0], color[1], color[2]);
				Painter.drawText(target, name, itemX + iconWidth + 2, iconHeight / 2 + itemY, 17);
			}
			drawButtons(target, dialog, panel.left, panel.top, panel.width, panel.height);
			break;
		}
		case 12: {
			short areaId = DangleScreen.spriteTable[20];
			Sprite table = DangleScreen.renderer;
			int[] firstPos = Sprite.getBlockXY(table, areaId, 0, 2);
			DangleScreen.drawPanel(target, 8, firstPos[0], firstPos[1], 0, 0, 0, null, null, 0);
			int[] secondPos = Sprite.getBlockXYInto(table, areaId, 0, 5, firstPos);
			DangleScreen.drawPanel(target, 8, secondPos[0], secondPos[1], 0, 0, 0, null, null, 0);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			int[] textPos = Sprite.getBlockXYInto(table, areaId, 0, 4, secondPos);
			// Each option text is split on newlines into lines spaced by the line height.
			String[] lines = TextFormat.split(SaveManager.optionTexts[0], "\n");
			for (int i = 0; i < lines.length; i++) {
				Painter.drawText(target, lines[i], textPos[0], textPos[1] + i * lineHeight, 40);
				lines[i] = null;
			}
			if (dialog.selected[0] == 0) {
				textPos = Sprite.getBlockXYInto(table, areaId, 0, 9, textPos);
				DangleScreen.drawCursor(target, 0, textPos[0], textPos[1], 0);
			}
			int[] secondTextPos = Sprite.getBlockXYInto(table, areaId, 0, 7, textPos);
			String[] secondLines = TextFormat.split(SaveManager.optionTexts[1], "\n");
			for (int i = 0; i < secondLines.length; i++) {
				Painter.drawText(target, secondLines[i], secondTextPos[0], secondTextPos[1] + i * lineHeight, 40);
				secondLines[i] = null;
			}
			if (dialog.selected[0] == 1) {
				int[] cursorPos = Sprite.getBlockXYInto(table, areaId, 0, 10, secondTextPos);
				DangleScreen.drawCursor(target, 0, cursorPos[0], cursorPos[1], 0);
			}
			Sprite.drawBlock(table, target, areaId, 0, -1, 0, 0);
			break;
		}
		case 13: {
			int itemX = dialog.originX;
			int itemY = dialog.originY;
			int itemWidth = dialog.width;
			int itemHeight = dialog.height;
			Rect2 bounds = GeneralUtils.obtainLineSegment();
			// Option boxes are stacked one box height plus 1 px apart, each registered as region
			// i+3 for update's type-13 branch.
			for (int i = 0; i < dialog.options.length; i++) {
				TextLayout layout = (TextLayout) dialog.options[i];
				if (dialog.selected[0] == i) {
					bounds = DangleScreen.drawPanelInto(target, 2, itemX, itemY, itemWidth, itemHeight, 64, null, null, 0, bounds);
				} else {
					bounds = DangleScreen.drawPanelInto(target, 2, itemX, itemY, itemWidth, itemHeight, 0, null, null, 0, bounds);
				}
				if (regions.getRegionBounds(i + 3) == null) {
					regions.addRegion(i + 3, -50, -50, 1, 1);
				}
				regions.updateRegion(i + 3, itemX, itemY, itemWidth, itemHeight);
				Painter.setColorFromArray(target, DangleScreen.textColor);
				layout.draw(target, 0, GeneralUtils.obtainLineSegment(bounds.left, bounds.top, bounds.width, bounds.height), bounds.left, bounds.top);
				if (dialog.selected[0] == i) {
					DangleScreen.drawCursor(target, 0, bounds.left + bounds.width / 2, bounds.top + bounds.height / 2, 0);
				}
				itemY += dialog.height + 1;
			}
			break;
		}
		case 14: {
			TextLayout layout = (TextLayout) dialog.content;
			Rect2 panel = DangleScreen.drawPanel(target, 0, dialog.originX, dialog.originY, 0, 0, 0, null, null, 0);
			drawFrames(target, dialog, dialog.originX, dialog.originY, panel.width, panel.height);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			Painter.drawText(target, dialog.message, panel.left + panel.width / 2, panel.top, 40);
			Painter.clipToRectBase(target, panel.left, panel.top, panel.width, panel.height);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			// minScroll is minus the drawn text height plus the box height, kept at 0 or below,
			// and lowered by one more line when scrolling is possible. Drawn 400 with height 250
			// and spacing 16 gives -166.
			dialog.minScroll = -layout.draw(target, 0, panel, panel.left + 3, panel.top + lineHeight + 3 + dialog.focusY)[1] + dialog.height;
			dialog.minScroll = dialog.minScroll > 0 ? 0 : dialog.minScroll;
			dialog.minScroll = dialog.minScroll < 0 ? dialog.minScroll - lineHeight : dialog.minScroll;
			Painter.restoreClipAlt(target);
			// The up arrow and region 4 show only when scrolled down, and the down arrow and
			// region 5 only when more text lies below.
			if (dialog.focusY < 0) {
				int left = dialog.x;
				int arrowX = dialog.width + left;
				int arrowBase = dialog.y + 50;
				DangleScreen.drawArrow(target, 1, arrowX, 3 - DangleScreen.tick % 6 + arrowBase, 2, 10, panel);
				if (regions.getRegionBounds(4) == null) {
					regions.addRegion(4, panel.left, panel.top, panel.right, panel.bottom);
				} else {
					regions.updateRegion(4, panel.left, panel.top, panel.width, panel.height);
				}
			}
			if (dialog.focusY > dialog.minScroll) {
				int left = dialog.x;
				DangleScreen.drawArrow(target, 1, dialog.width + left,
						dialog.y + dialog.height - 50 - (DangleScreen.tick % 6 - 3), 0, 6, panel);
				if (regions.getRegionBounds(5) == null) {
					regions.addRegion(5, panel.left, panel.top, panel.right, panel.bottom);
					// The break skips the updateRegion call right after a region is first added.
					break;
				}
				regions.updateRegion(5, panel.left, panel.top, panel.width, panel.height);
			}
			break;
		}
		case 16: {
			int[] buffer = GeneralUtils.obtainIntArray(2);
			// During the opening frames only the empty panel is drawn.
			if (dialog.enterFrames < delayLimit) {
				DangleScreen.drawPanel(target, 0, dialog.x, dialog.y, 0, 0, 0, null, null, 1);
				dialog.enterFrames++;
				break;
			}
			Rect2 panel = DangleScreen.drawPanel(target, 0, dialog.x, dialog.y, 0, 0, 0, null, null, 1);
			int panelX = panel.left;
			int panelY = panel.top;
			int panelWidth = panel.width;
			int panelHeight = panel.height;
			int listX = panel.left;
			int listY = panel.top;
			Painter.setColorFromArray(target, DangleScreen.textColor);
			if (dialog.message != null) {
				Painter.drawText(target, dialog.message, panelWidth / 2 + panelX, panelY, 40);
				listY += lineHeight;
			}
			int rightX = panelX + panelWidth;
			int bottomY = panelY + panelHeight;
			Painter.clipToRectBase(target, listX, listY, panelWidth, panelHeight - lineHeight);
			ObjectList list = (ObjectList) dialog.content;
			int rowY = listY;
			int lastHeight = 0;
			for (int i = 0; i < list.size; i++) {
				Item item = (Item) list.items[i];
				int baseY = dialog.rows[0][3] + rowY;
				int[] size = BattleUtils.drawUnit(target, 1, item, listX, dialog.rows[0][1] + baseY, 0, 0, null, buffer, panel);
				Painter.setColorFromArray(target, DangleScreen.textColor);
				Painter.drawText(target, BattleUtils.getUnitName(item, (byte) 0, (byte) 0), size[0] + listX,
						size[1] / 2 + rowY + dialog.rows[0][3] + dialog.rows[0][1], 17);
				rowY = size[1] + rowY;
				lastHeight = size[1];
			}
			// The limit allows three extra rows: 6 rows of 30 in a 200-px panel give -70, while 2
			// rows give 0, so no scrolling.
			dialog.rows[0][5] = -((list.size + 3) * dialog.textHeight - panelHeight);
			dialog.rows[0][5] = dialog.rows[0][5] > 0 ? 0 : dialog.rows[0][5];
			// Column 10 keeps the last row's height.
			dialog.rows[0][10] = lastHeight;
			Painter.restoreClipAlt(target);
			// Arrows show when the list is scrolled off the top and when it has not yet reached
			// the limit.
			if (dialog.rows[0][1] + dialog.rows[0][3] != 0) {
				DangleScreen.drawArrow(target, 1, rightX, listY, 2, 10, null);
			}
			if (dialog.rows[0][1] + dialog.rows[0][3] != dialog.rows[0][5] && dialog.rows[0][5] != 0) {
				DangleScreen.drawArrow(target, 1, rightX, bottomY, 0, 6, null);
			}
			drawButtons(target, dialog, panelX, panelY, panelWidth, panelHeight);
			break;
		}
		case 18: {
			Sprite table = DangleScreen.renderer;
			short areaId = DangleScreen.spriteTable[46];
			int[] iconSize = DangleScreen.getOffsets(0, 1);
			Rect2 panel = DangleScreen.drawPanel(target, 0, dialog.x, dialog.y, dialog.width, dialog.height, 0, null, null, 1);
			// Called with a null target, drawFrames paints nothing and only positions the button
			// touch regions.
			drawFrames(null, dialog, panel.left, panel.top, panel.width, panel.height);
			PooledBuffer reward = (PooledBuffer) dialog.content;
			int left = panel.left;
			int titleY = panel.top + 10;
			Painter.setColorFromArray(target, DangleScreen.textColor);
			Painter.drawText(target, dialog.message, panel.width / 2 + left, titleY, 40);
			int listTop = titleY + (lineHeight + 10);
			int listWidth = panel.width;
			int listHeight = panel.bottom - listTop;
			Painter.clipToRectBase(target, left, listTop, listWidth, listHeight - lineHeight);
			int i = 0;
			int contentHeight = 0;
			int rowY = listTop;
			while (i < reward.items.size) {
				int rowHeight = dialog.textHeight;
				Item item = (Item) reward.items.items[i];
				String text = Item.describeItem(item, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
				// Pack items are drawn with background only and keep the text colour; other items
				// add the full icon and take their quality colour.
				if (Item.isPackKind(item) == 1) {
					int baseY = dialog.rows[0][1] + rowY;
					Item.drawItemSlotAt(target, item, left, dialog.rows[0][3] + baseY, Item.FLAG_BACKGROUND, '\0', (byte) 0, 0, 0);
					Painter.setColorFromArray(target, DangleScreen.textColor);
				} else {
					int baseY = dialog.rows[0][1] + rowY;
					int drawY = dialog.rows[0][3] + baseY;
					byte iconFlag = Item.FLAG_ALL;
					Item.drawItemSlotAt(target, item, left, drawY, Item.FLAG_BACKGROUND | iconFlag, '\0', (byte) 0, 0, 0);
					Painter.setColorFromArray(target, Item.pickArray(item.getQuality()));
				}
				Painter.drawText(target, text, iconSize[0] + 1 + left,
						iconSize[1] / 2 + rowY + dialog.rows[0][1] + dialog.rows[0][3], 17);
				i++;
				contentHeight += rowHeight;
				rowY += rowHeight;
			}
			if (reward.energy > 0) {
				Item item = Item.createSpecialFrom(reward.energy, Item.obtain((byte) 1));
				String text = Item.describeItem(item, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
				Item.drawItemSlotAt(target, item, left, dialog.rows[0][1] + rowY + dialog.rows[0][3],
						Item.FLAG_ALL | Item.FLAG_BACKGROUND, '\0', (byte) 0, 0, 0);
				Painter.setColorFromArray(target, Item.pickArray(item.getQuality()));
				Painter.drawText(target, text, iconSize[0] + 1 + left,
						iconSize[1] / 2 + rowY + dialog.rows[0][1] + dialog.rows[0][3], 17);
				rowY += dialog.textHeight;
				contentHeight += dialog.textHeight;
				item.release();
			}
			if (reward.morale > 0) {
				Item item = Item.createGoldFrom(reward.morale, Item.obtain((byte) 1));
				String text = Item.describeItem(item, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
				Item.drawItemSlotAt(target, item, left, dialog.rows[0][1] + rowY + dialog.rows[0][3],
						Item.FLAG_ALL | Item.FLAG_BACKGROUND, '\0', (byte) 0, 0, 0);
				Painter.setColorFromArray(target, Item.pickArray(item.getQuality()));
				Painter.drawText(target, text, iconSize[0] + 1 + left,
						iconSize[1] / 2 + rowY + dialog.rows[0][1] + dialog.rows[0][3], 17);
				rowY += dialog.textHeight;
				contentHeight += dialog.textHeight;
				item.release();
			}
			if (reward.health > 0) {
				Item item = Item.createPotionFrom(reward.health, Item.obtain((byte) 1));
				String text = Item.describeItem(item, (byte) 1, (byte) 1, (byte) 1, (byte) 1, (byte) 1);
				Item.drawItemSlotAt(target, item, left, dialog.rows[0][1] + rowY + dialog.rows[0][3],
						Item.FLAG_ALL | Item.FLAG_BACKGROUND, '\0', (byte) 0, 0, 0);
				Painter.setColorFromArray(target, Item.pickArray(item.getQuality()));
				Painter.drawText(target, text, iconSize[0] + 1 + left,
						iconSize[1] / 2 + rowY + dialog.rows[0][1] + dialog.rows[0][3], 17);
				contentHeight += dialog.textHeight;
				item.release();
			}
			// The limit is the list plus three extra rows minus the visible height: row 28,
			// content 140 and height 150 give -74.
			dialog.rows[0][5] = -(dialog.textHeight * 3 + contentHeight - listHeight);
			dialog.rows[0][5] = dialog.rows[0][5] > 0 ? 0 : dialog.rows[0][5];
			dialog.rows[0][10] = dialog.textHeight;
			Painter.restoreClip(target);
			int[] buttonSize = table.getFrameSize(areaId, 1, 1, buttonSets);
			int buttonX = listWidth / 2 + left - buttonSize[0] / 2;
			int buttonY = listTop + listHeight - buttonSize[1] - 2;
			Sprite.drawBlock(DangleScreen.renderer, target, areaId, 1, 1, buttonX, buttonY);
			// The drawn center button is also registered as global region 1 of panel 43.
			TouchPanel.setGlobalRegion(43, 1, buttonX, buttonY, buttonSize[0], buttonSize[1]);
			if (target != null) {
				DrawHelper.drawBoxAt(target, buttonX, buttonY, buttonSize[0], buttonSize[1],
						DangleScreen.tick, DangleScreen.frameColor);
			}
			break;
		}
		case 20:
		case 22: {
			Rect2 panel = DangleScreen.drawPanel(target, 9, dialog.x, dialog.y, dialog.width, dialog.height, 0, null, null, 0);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			dialog.textBox.draw(target, 0, panel.left, panel.top, panel.width, panel.height, panel.left, panel.top);
			drawFrames(target, dialog, panel.left, panel.top, panel.width, panel.height);
			break;
		}
		case 21: {
			Rect2 panel = DangleScreen.drawPanel(target, 9, dialog.x, dialog.y, dialog.width, dialog.height, 0, null, null, 0);
			Item item = (Item) dialog.content;
			int left = panel.left;
			// The item icon is centred at the top, and the text box fills the space below it.
			int[] iconSize = Item.drawItemSlotAt(target, item, panel.width / 2 + left, panel.top, Item.FLAG_ALL, '\0', (byte) 1, 0, 0);
			Painter.setColorFromArray(target, DangleScreen.textColor);
			dialog.textBox.draw(target, 0, panel.left, panel.top + iconSize[1], panel.width,
					panel.height - iconSize[1], panel.left, panel.top + iconSize[1]);
			drawFrames(target, dialog, panel.left, panel.top, panel.width, panel.height);
			break;
		}
		default:
			break;
		}
		if (dialog.drawCount < Painter.getIndent(0)) {
			dialog.drawCount++;
			Painter.resetScale(0);
		}

		Painter.resetState();
	}

	/**
	 * Draws the enabled buttons on the box's bottom edge and copies each drawn rectangle into its
	 * region: 0 left, 1 center, 2 right, matching update's mapping.
	 */
	private static void drawFrames(CanvasHolder target,
			Notifier dialog, int screenX, int screenY,
			int width, int height) {
		Painter.getLineSpacing();
		Rect2 buttonBounds = GeneralUtils.obtainLineSegment();
		TouchPanel regions = dialog.regions;
		// All-zero bounds mean the box's own rectangle.
		if ((screenX == 0) && (screenY == 0) && (width == 0) && (height == 0)) {
			screenX = dialog.x;
			screenY = dialog.y;
			width = dialog.width;
			height = dialog.height;
		}
		int rightX = screenX + width;
		int centerX = screenX + width / 2;
		int bottomY = screenY + height;

		if (target != null) {
			Painter.setColorFromArray(target, DangleScreen.textColor);
		}

		if ((dialog.flags2 & 8) != 0) {
			// A text-style center label is highlighted when selected[0] is 1.
			boolean selected = dialog.selected[0] == 1;
			switch (dialog.centerButtonType) {
			case 1: {
				if (target != null) {
					Painter.drawTextBounds(target, dialog.centerLabel,
							centerX, bottomY, 5, buttonBounds);
					if (selected == true) {
						Painter.fillRectStyled(target,
								buttonBounds.left - 2,
								buttonBounds.top - 2,
								buttonBounds.width + 4,
								buttonBounds.height + 4);
					}
				}
				break;
			}
			case 2:
				if (target != null) {
					Painter.setColorFromArray(target, DangleScreen.textColor);
				}
				DangleScreen.drawIcon(target, DangleScreen.confirmIcon, centerX, bottomY,
						36, buttonBounds);
				break;
			case 3:
				DangleScreen.drawIcon(target, DangleScreen.acceptIcon, centerX, bottomY, 5, buttonBounds);
				break;
			case 4:
				if (target != null) {
					Painter.setColorFromArray(target, DangleScreen.textColor);
				}
				DangleScreen.drawIcon(target, DangleScreen.altConfirmIcon, centerX, bottomY,
						36, buttonBounds);
				break;
			default:
				break;
			}
			// The center region takes whatever rectangle the chosen style left in buttonBounds.
			regions.updateRegion(1, buttonBounds.left, buttonBounds.top, buttonBounds.width, buttonBounds.height);
			if ((buttonBounds != null) && (target != null)) {
				DrawHelper.drawBox(target, buttonBounds, DangleScreen.tick, DangleScreen.frameColor);
			}
		}

		// The left button sits at the left edge and fills region 0.
		if ((dialog.flags2 & 2) != 0) {
			switch (dialog.leftButtonType) {
			case 1:
				if (target != null) Painter.drawTextBounds(target, dialog.leftLabel, screenX, bottomY, 5, buttonBounds);
				break;
			case 2:
				DangleScreen.drawIcon(target, DangleScreen.confirmIcon, screenX, bottomY, 5, buttonBounds);
				break;
			case 3:
				DangleScreen.drawIcon(target, DangleScreen.acceptIcon, screenX, bottomY, 5, buttonBounds);
				break;
			case 4:
				if (target != null) {
					Painter.setColorFromArray(target, DangleScreen.textColor);
				}
				DangleScreen.drawIcon(target, DangleScreen.altConfirmIcon, screenX, bottomY, 5, buttonBounds);
				break;
			default:
				break;
			}
			regions.updateRegion(0, buttonBounds.left, buttonBounds.top, buttonBounds.width, buttonBounds.height);
			if ((buttonBounds != null) && (target != null)) {
				DrawHelper.drawBox(target, buttonBounds, DangleScreen.tick, DangleScreen.frameColor);
			}
		}
		// The right button sits at the right edge and fills region 2.
		if ((dialog.flags2 & 4) != 0) {
			switch (dialog.rightButtonType) {
				case 1:
					if(target != null)Painter.drawTextBounds(target, dialog.rightLabel, rightX, bottomY, 6, buttonBounds);
					break;
				case 2:
					DangleScreen.drawIcon(target, DangleScreen.cancelIcon, rightX, bottomY, 6, buttonBounds);
					break;
				case 3:
					DangleScreen.drawIcon(target, DangleScreen.rejectIcon, rightX, bottomY, 6, buttonBounds);
					break;
				default:
					break;
			}

			regions.updateRegion(2, buttonBounds.left, buttonBounds.top, buttonBounds.width, buttonBounds.height);
			if ((buttonBounds != null) && (target != null))
				DrawHelper.drawBox(target, buttonBounds, DangleScreen.tick, DangleScreen.frameColor);
		}
	}

	/**
	 * Plain notice with a center 确定 that releases itself on close.
	 */
	public static Notifier createNotOpen(int arg0) {
		Notifier dialog = createInfoBox(0, "功能尚未开启", (byte) 1);
		dialog.autoClose = 1;
		return dialog;
	}

	/**
	 * Type 22, so closing it ends the application.
	 */
	public static Notifier createResourceUpdated(int a0, int a1) {
		Notifier result = createInfoBox(0, "动画资源文件更新完毕，请退出游戏后重新启动:10", (byte) 1);
		result.type = 22;
		return result;
	}

	/**
	 * Health is shown as a potion row; at layer 0, closing does not grant it.
	 */
	public static Notifier createHealthReward(int health, String message) {
		PooledBuffer list = PooledBuffer.obtain();
		list.health = health;
		return createMessage(list, message, (byte)0, (byte)0);
	}

	/**
	 * A center 确定 only; a dim3 of 1 makes the box release itself on close.
	 */
	public static Notifier createInfoBox(int a1, String message, byte dim3) {
		Notifier dialog = createSimple("{c}" + message, a1, 0, 2, 0, null, "确定", null, 0);
		if (dim3 == 1) {
			dialog.autoClose = 1;
		}
		return dialog;
	}

	/**
	 * Stops both flings before dropping the rows, so update never drives a row that no longer
	 * exists.
	 */
	private static void clearRows(Notifier v) {
		if (v.tweenY != null) {
			v.tweenY = null;
		}

		if (v.tween != null) {
			v.tween = null;
		}

		if (v.rows != null) {
			int i = 0;
			while (i < v.rows.length) {
				v.rows[i] = null;
				++i;
			}
			v.rows = null;
		}
	}

	/**
	 * A direct pass-through to drawFrames.
	 */
	private static void drawButtons(CanvasHolder target, Notifier dialog, int screenX, int screenY,
			int width, int height) {
		drawFrames(target, dialog, screenX, screenY, width, height);
	}

	/**
	 * Left 充值 confirms with 1 and right 取消 cancels with 0; the box stays queued until the caller
	 * releases it.
	 */
	public static Notifier createNoDiamonds(int layer) {
		return createSimple("{c}钻石不够{n}是否充值?", layer, 2, 0, 2, "充值", null,
				"取消", 0);
	}

	/**
	 * The server code is appended to the message; type 22 ends the application when closed.
	 */
	public static Notifier createDisconnected(int a0, int code) {
		Notifier result = createInfoBox(1,
				"服务器断线，即将退出游戏，请重新登录:"
				+ code, (byte) 1);
		result.type = 22;
		return result;
	}

	/**
	 * Morale is shown as a gold row; at layer 0, closing does not grant it.
	 */
	public static Notifier createMoraleReward(int morale, String message) {
		PooledBuffer list = PooledBuffer.obtain();
		list.morale = morale;
		return createMessage(list, message, (byte)0, (byte)0);
	}

	/**
	 * Every create path ends here: the box joins the queue (becoming the top), joins the sprite
	 * list for drawing, and key mode switches to MODE_ABC.
	 */
	private static void register(Notifier dialog){
		queue.add(dialog);
		GameMain.spriteList.add(dialog);
		GameConfig.dataCache.setMode(KeyHandler.MODE_ABC);
	}

	/**
	 * Returns null when no box is queued.
	 */
	public static Notifier currentTop() {
		return queue.size <= 0 ? null : (Notifier) queue.items[queue.size - 1];
	}

	public static Notifier createChatTooFast(int arg0) {
		Notifier dialog = createSimple("{c}聊天发送频率过快,请稍后", 0, 0, 2, 0, null,
				"确定", null, 0);
		dialog.autoClose = 1;
		return dialog;
	}

	/**
	 * Goes through createPopup type 1, so the box is a yes/no createSimple box and the depth of 6
	 * is not used.
	 */
	public static Notifier createConfirm(int layer, String message) {
		return createPopup(1, layer, message, 6, 0);
	}

	/**
	 * Returns the first pool entry in state 0, or a fresh Notifier where a slot is empty, with
	 * both flings cleared. Returns null only when every slot holds a box that is open or closed.
	 */
	private static Notifier newNotifier() {
		Notifier v0_1;
		int v1;
		for (v1 = 0; v1 < pool.length; ++v1) {
			v0_1 = pool[v1];
			if (v0_1 == null) {
				v0_1 = new Notifier();
			}

			if (v0_1.state != 0) {
				continue;
			}

			if (v0_1.tweenY != null) {
				v0_1.tweenY = null;
			}

			if (v0_1.tween != null) {
				v0_1.tween = null;
			}

			return v0_1;
		}
		return null;
	}

	public static Notifier createTooLong(int arg0) {
		Notifier dialog = createSimple("{c}超过限制字符数(最多只能输入35个字符)",
				0, 0, 2, 0, null, "确定", null, 0);
		dialog.autoClose = 1;
		return dialog;
	}

	/**
	 * Replaces the holder array instead of writing into it.
	 */
	private void setMaxValue(int val) {
		maxValue = null;
		maxValue = new int[]{val};
	}

	/**
	 * A negative argument adds: subtractSelected(-10) raises the count by 10.
	 */
	private void subtractSelected(int val) {
		int newValue = selected[0] - val;
		selected = null;
		selected = new int[]{newValue};
	}

	private void addSelected(int val) {
		int newValue = selected[0] + val;
		selected = null;
		selected = new int[]{newValue};
	}

	private void setSelected(int val) {
		selected = null;
		selected = new int[]{val};
	}

	/**
	 * The options a type-3 menu shows at a time from scrollOffset: all of them, or for a list longer
	 * than MENU's page (HudMenu.PAGE_ROWS and 更多) a page of HudMenu.PAGE_ROWS, under a last row 更多.
	 */
	int pageRows() {
		return options.length > HudMenu.PAGE_ROWS + 1 ? HudMenu.PAGE_ROWS : options.length;
	}

	/**
	 * Reads the current choice from the one-element holder.
	 */
	public final int getSelected() {
		return selected[0];
	}

	/**
	 * Chains v behind this box: this box reopens with no result, and v's extra points back here.
	 */
	public final void attachTo(Notifier v) {
		next = v;
		state = 1;
		result = -1;
		v.extra = this;
	}

	/**
	 * Each release returns the extra box, so the walk moves up the chain until a box without one
	 * is reached.
	 */
	public final void releaseChain() {
		Notifier v = release();
		while (v != null) {
			v = v.release();
		}
	}

	/**
	 * Frees this box and returns its extra box, or null. Boxes attached through next are released
	 * first, recursively.
	 */
	public final Notifier release() {
		Notifier v0;

		// The extra box loses its link to this one before this one is reset.
		if (extra != null) {
			v0 = extra;
			extra.next = null;
		} else {
			v0 = null;
		}

		if (next != null) {
			next.release();
			next = null;
		}
		drawCount = 0;
		// Regions are reset so no stale button rectangle can be hit while the box sits in the
		// pool.
		regions.resetRegions();
		TouchPanel panel = regions;
		switch (type) {
		case 3:
			// options is the same array that was passed to createMenu, so the caller's array is
			// emptied as well.
			if (options != null) {
				for(int i=0;i<options.length;i++){
					options[i] = null;
				}
				options = null;
			}
			break;
		case 4: {
			// Region 3 is moved off screen to -50,-50 at 2x2 so it cannot be touched before the
			// next layout.
			panel.updateRegion(3, -50, -50, 2, 2);
			Item item = (Item) content;
			if (item != null) {
				item.release();
			}
			content = null;
			break;
		}
		case 13:
			if (options != null) {
				for(int i=0;i<options.length;i++){
					((TextLayout) options[i]).clear();
					options[i] = null;
				}
				options = null;
			}
			break;
		case 14:
			if (content != null) {
				((TextLayout) content).clear();
				content = null;
			}
			break;
		// The list is re-initialised through ObjectList.init and region 3 is moved off screen.
		case 16:
			((ObjectList) content).init();
			panel.updateRegion(3, -50, -50, 2, 2);
			break;
		// The pooled buffer is reset and dropped, and region 3 is moved off screen.
		case 18: {
			((PooledBuffer) content).reset();
			content = null;
			panel.updateRegion(3, -50, -50, 2, 2);
			break;
		}
		case 21: {
			Item list = (Item) content;
			if (list != null) {
				list.release();
			}
			content = null;
			break;
		}
		default:
			break;
		}
		leftLabel = null;
		rightLabel = null;
		centerLabel = null;
		leftButtonType = 0;
		rightButtonType = 0;
		centerButtonType = 0;
		persistent = 0;
		content = null;
		message = null;
		description = null;
		if (textBox != null) {
			textBox.clear();
			textBox = null;
		}
		// If update already ended the script wait, scriptFlag is 0 and this does nothing.
		Notifier.setBusy(this, (byte) 0);
		pendingFlag = 0;
		extra = null;
		// State 0 makes the box available to newNotifier again.
		state = 0;
		result = -1;
		Notifier.clearRows(this);
		// Removing it from the queue makes the box below the new top for update and currentTop.
		queue.remove(this);
		GameMain.spriteList.remove(this);
		GeneralUtils.logIfEnabled(4, "剩余MESSAGEBOX:" + queue.size);
		return v0;
	}
}
