package android.sowrdlengend.main.dangle;

import game.data.MonsterDef;
import game.data.PooledBuffer;
import game.data.ServerEntry;
import engine.ByteStream;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ListBlock;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import engine.TouchPanel;
import app.table.GameConfig;
import app.table.ImageCache;
import app.table.Sprite;
import battle.BattleView;

/**
 * The UI screens and the toolkit they draw with.
 *
 * A screen is laid out from one state of the UI sprite (renderer): spriteTable maps a UI id to that
 * state's index. Frame 0 of the state is the screen itself; its parts are anchor points and its
 * boxes, keyed by their frame id, become the regions of the screen's TouchPanel (panel id =
 * screenId). Every screen object ever asked for is kept in panels; the open ones are stacked on
 * actionStack and put on GameMain.spriteList. handleInput runs the top screen's handler each frame
 * and runActions draws the stack.
 */
public final class DangleScreen {
	/** The UI sprite sheet (type-2 entry of spr.spr). */
	public static Sprite renderer = null;
	/** UI id (screen id, layout id) to state index of renderer; -1 where the sheet has no state. */
	public static short[] spriteTable = new short[256];
	/**
	 * The data-file update screen (BattleView: resetBattleState opens, syncUpdateFiles runs,
	 * drawUpdateProgress draws; it goes on to 35). BattleView's handlers come in the same order
	 * for each of its screens, the update screen's just before those of 83; 82 is the loading
	 * bar's layout, so 81 is the nearest free id.
	 */
	public static final int UPDATE_SCREEN = 81;
	/**
	 * The item menu with the warehouse parcels (BattleView.closeSetupScreen/handleItemMenu/
	 * drawWarehouseStatus): opened by the HUD's bag button, box 6, as availableFlags[6] gates it;
	 * handleItemMenu's own buttons are likewise gated by the flag of the screen they open.
	 */
	public static final int ITEM_MENU = 6;
	static {
		java.util.Arrays.fill(spriteTable, (short) -1);
	}
	/** Every screen object created, open or not, in creation order. */
	public static ObjectList panels = new ObjectList();
	/** The open screens, bottom first. */
	public static ObjectList actionStack = new ObjectList();
	/** Feature switches (1 = available), saved with the UI state. */
	public static int[] availableFlags = new int[100];
	/** Second saved UI table: one byte per UI step a script or tutorial has passed. */
	public static byte[] stateTable = new byte[32];
	/** Frames drawn since start; blinking cursors and arrows use it modulo 6. */
	public static int tick = 0;
	/** Current frame of the UI animation clock (UI state 3, the logo). */
	public static int fontId = 0;
	public static int frameCount = 0;
	public static int activeTab = 0;
	public static int autoBattleFlag = 0;
	public static Object combatSession = null;
	public static Object[] combatSessions = new Object[2];
	/** CMD_LEFT_OK and MENU_LEFT of gameconfig.ini. */
	public static byte flagA = 0;
	public static byte flagB = 0;
	/** Script registers shown by the debug overlay. */
	public static int[] watchedRegisters = {0, 1, 2, 3};
	public static String[] jobNames = {"", "战士", "法师"};

	/** Frames of the button state (UI id 1) used by drawIcon. */
	public static int confirmIcon = 0;
	public static int acceptIcon = 1;
	public static int altConfirmIcon = 2;
	public static int cancelIcon = 3;
	public static int rejectIcon = 4;
	/** Row start passed to drawItemCell for the track message: flush with the bar's left edge. */
	public static int alignEnd = 0;

	public static short[] textColor = {255, 255, 255};
	public static short[] whiteColor = {255, 255, 255};
	public static short[] HIGHLIGHT_FRAMES = {0, 0, 0};
	public static short[] COST_ICONS = {255, 255, 255};
	public static short[] BUTTON_FRAMES = {255, 255, 0};
	public static short[] titleColor = {255, 220, 120};
	public static short[] machinsegmentItem = {0, 0, 0};
	public static short[] normalFrame = {255, 255, 255};
	public static short[] tempShorts = {0, 0, 0};
	public static short[] tempShorts2 = {255, 255, 255};
	public static short[] fontSet = {255, 255, 255};
	public static short[] attackerColors = {255, 80, 80};
	public static short[] defenderColors = {80, 160, 255};
	public static short[] frameColor = {255, 200, 0};
	public static short[] highlightColor = {255, 255, 0};
	public static short[] outlineColor = {0, 0, 0};
	public static short[] expColor = {0, 255, 0};
	public static short[] shadowColor = {0, 0, 0};
	public static short[] colorRed = {255, 0, 0};
	public static short[] BUTTON_CLIP = {60, 200, 60};
	public static short[] ICON_CLIP = {200, 60, 60};
	/** Item quality colours, tier 1 first. */
	public static short[][] colorTable = {{255, 255, 255}, {0, 255, 0}, {0, 160, 255}, {200, 0, 255}, {255, 150, 0}};
	public static short[] TURN_LABEL_INDEX = colorTable[0];
	public static short[] LINE_COLORS = colorTable[1];
	public static short[] LIST_CLIP = colorTable[2];
	public static short[] COUNT_CLIP = colorTable[3];
	/** Scrolling message colours (text, outline) by message kind. */
	public static short[] cursorOffsetsC = {255, 255, 255};
	public static short[] layoutTableO = {0, 0, 0};
	public static short[] PANEL_CLIP = {255, 255, 0};
	public static short[] layoutTableN = {80, 0, 0};
	public static short[] DAILY_LIMIT_INDEX = {0, 255, 0};
	public static short[] SPECIAL_CLIP = {255, 150, 0};
	public static short[] FRAME_CLIP = {255, 80, 80};

	/** Panel fill colours by style. */
	static final short[][] PANEL_FILL = {{20, 30, 60}, {40, 40, 40}, {30, 50, 90}, {60, 60, 80}, {10, 10, 10}, {20, 30, 60},
			{40, 20, 20}, {20, 40, 20}, {50, 50, 50}, {0, 0, 0}, {0, 0, 0}};
	/** The style that only shades the border (the edge of the world view). */
	static final int FRAME_ONLY = 10;
	/** Border width of a panel. */
	static final int BORDER = 4;
	/** A panel laid out or drawn without a size (0 x 0) is the UI sheet's dialog panel (ui.py). */
	static final int PANEL_WIDTH = 600, PANEL_HEIGHT = 380;

	public int screenId;
	/** Handler state; 0 takes touches, other values wait (usually on pendingDialog). */
	public int phase;
	public Sprite sprite;
	public int pageIndex;
	public Notifier pendingDialog;
	public int[] params = new int[4];
	public Item[] items = new Item[1];
	public PooledBuffer rewardBuffer;
	/** 1 when the world stays drawn under this screen. */
	public int busy;
	public int[] counters = new int[4];
	/** Per list: [1] header offset, [3] scroll, [5] lowest scroll, [10] row height. */
	public int[][] cellValues = new int[1][11];
	/** Per list: [0] selected row, [1] first row shown. */
	public int[][] cursorPositions = new int[1][2];
	/** Saved per screen: 1 once the screen has been opened. */
	public byte activeFlag;
	/** Saved per screen: the last button its handler acted on. */
	public byte actionResult;

	private DangleScreen(int id) {
		screenId = id;
		sprite = renderer;
		panels.add(this);
	}

	// ---------------------------------------------------------------- registry

	/** The screen object for id, created (closed) when there is none yet. */
	public static DangleScreen get(int id) {
		DangleScreen s = getScreen(id);
		return s != null ? s : new DangleScreen(id);
	}

	/** The screen object for id, or null when it was never created. */
	public static DangleScreen getScreen(int id) {
		for (int i = 0; i < panels.size; i++) {
			DangleScreen s = (DangleScreen) panels.items[i];
			if (s.screenId == id) {
				return s;
			}
		}
		return null;
	}

	public static DangleScreen getCurrent() {
		return actionStack.size > 0 ? (DangleScreen) actionStack.items[actionStack.size - 1] : null;
	}

	/**
	 * Opens screen id on top of the stack. Opening a screen that is already open does nothing, so
	 * a caller may ask every frame.
	 */
	public static void create(int id, Object owner, int param) {
		DangleScreen s = get(id);
		if (actionStack.indexOf(s) >= 0) {
			return;
		}
		s.sprite = renderer;
		s.phase = 0;
		s.pageIndex = 0;
		s.pendingDialog = null;
		s.activeFlag = 1;
		actionStack.add(s);
		GameMain.spriteList.add(s);
		switch (s.screenId) {
		case UPDATE_SCREEN:
			BattleView.resetBattleState(s);
			break;
		case 35:
			// after the data files: the game login goes on from the server list, as screen 2's
			resetBuffers(s, 35, 0, 0, (byte) 1, (byte) 0);
			sendLogin(s, AggroManager.requestServerList(), STEP_SERVERS);
			break;
		case ITEM_MENU:
			BattleView.closeSetupScreen(s);
			break;
		case 83:
			BattleView.openCdkeyScreen(s);
			break;
		case 87:
			BattleView.openActivityScreen(s);
			break;
		case 88:
			BattleView.openBattleScreen(s);
			break;
		default:
			resetBuffers(s, s.screenId, 0, 0, (byte) 1, (byte) 0);
			break;
		}
	}

	/** Closes the screen: drops its dialog, its touch state and takes it off the stack. */
	public static void resetUi(DangleScreen s) {
		if (s.pendingDialog != null) {
			s.pendingDialog.release();
			s.pendingDialog = null;
		}
		s.phase = 0;
		TouchPanel tp = TouchPanel.findPanel(s.screenId);
		if (tp != null) {
			tp.reset();
		}
		actionStack.remove(s);
		GameMain.spriteList.remove(s);
	}

	/** Closes every open screen (the world is about to be entered). */
	public static void releaseCacheEntries() {
		while (actionStack.size > 0) {
			resetUi((DangleScreen) actionStack.items[actionStack.size - 1]);
		}
	}

	/** Drops the UI images no longer referenced once the login screens are gone. */
	public static void releaseAllAssets() {
		ImageCache.updateImageRefs(null, (byte) 8);
	}

	/** A game was loaded: the world's HUD screen (56) is laid out on touch panel 15. */
	public static void onLoadComplete() {
		DangleScreen hud = get(56);
		resetBuffers(hud, 15, 0, 0, (byte) 1, (byte) 1);
	}

	/** Turns on the features every new player has. */
	public static void enableDefaultItems() {
		for (int i = 0; i < availableFlags.length; i++) {
			availableFlags[i] = 1;
		}
	}

	/** Flag byte of a feature: 1 when it may be opened. */
	public static byte fetchFlagByte(int id) {
		return (byte) availableFlags[id];
	}

	/**
	 * (Re)lays out screen p from UI layout id: lists and pages size cellValues and cursorPositions,
	 * withRegions 1 registers the boxes of frame 0 as touch regions, busy 1 keeps the world drawn.
	 */
	public static void resetBuffers(DangleScreen p, int layoutId, int lists, int pages, byte withRegions, byte busy) {
		p.sprite = renderer;
		p.cellValues = new int[lists < 1 ? 1 : lists][11];
		p.cursorPositions = new int[pages < 1 ? 1 : pages][2];
		p.busy = busy;
		TouchPanel tp = TouchPanel.findPanel(layoutId);
		if (tp == null) {
			tp = new TouchPanel(layoutId, "ui" + layoutId);
		}
		tp.reset();
		for (int i = 0; i < tp.size; i++) {
			tp.ids[i] = -1;
		}
		tp.size = 0;
		tp.blocks.clear();
		if (withRegions == 1) {
			addFrameRegions(tp, spriteTable[layoutId]);
		}
		tp.enableAll();
	}

	/** One region per box of frame 0 of the state, its id being the box's key. */
	private static void addFrameRegions(TouchPanel tp, short state) {
		Rect2[] boxes = boxesOf(state, 0);
		for (int i = 0; i < boxes.length; i++) {
			Rect2 r = boxes[i];
			tp.addRegion(renderer.blockFrameIds[boxIndex(state, 0, i)], r.left, r.top, r.left + r.width, r.top + r.height);
		}
	}

	/**
	 * Adds one region per box of frame `frame` of the state, from box firstBox on, moved by
	 * (offX, offY), with ids firstId, firstId + 1, ...; returns how many were added.
	 */
	public static int layoutRow(TouchPanel tp, short state, int frame, int firstId, int offX, int offY, int firstBox, int enabled) {
		Rect2[] boxes = boxesOf(state, frame);
		int n = 0;
		for (int i = firstBox; i < boxes.length; i++) {
			Rect2 r = boxes[i];
			tp.addRegion(firstId + n, offX + r.left, offY + r.top, offX + r.left + r.width, offY + r.top + r.height);
			tp.enabled[tp.size - 1] = (byte) enabled;
			n++;
		}
		return n;
	}

	private static int boxIndex(int state, int frame, int i) {
		return renderer.collisionBoxes[state][frame][i] & 0xffff;
	}

	/** The layout boxes of a frame of a UI state (empty when there are none). */
	private static Rect2[] boxesOf(int state, int frame) {
		if (renderer == null || state < 0 || renderer.collisionBoxes == null || state >= renderer.collisionBoxes.length
				|| renderer.collisionBoxes[state] == null || frame >= renderer.collisionBoxes[state].length || renderer.collisionBoxes[state][frame] == null) {
			return new Rect2[0];
		}
		Rect2[] out = new Rect2[renderer.collisionBoxes[state][frame].length];
		for (int i = 0; i < out.length; i++) {
			out[i] = renderer.blockRects[boxIndex(state, frame, i)];
		}
		return out;
	}

	// ---------------------------------------------------------------- frame loop

	/** Runs the top screen's handler for this frame. */
	public static void handleInput() {
		DangleScreen s = getCurrent();
		if (s == null) {
			return;
		}
		switch (s.screenId) {
		case 2:
		case 35:
		case 62:
			handleTitle(s);
			break;
		case UPDATE_SCREEN:
			BattleView.syncUpdateFiles(s);
			break;
		case ITEM_MENU:
			BattleView.handleItemMenu(s);
			break;
		case 83:
			BattleView.handleCdkeyInput(s);
			break;
		case 87:
			BattleView.handleSelectionMenu(s);
			break;
		case 88:
			BattleView.updateBattleTimer(s);
			break;
		case 51:
			ServiceMenu.offer(s);
			break;
		default:
			// button 0 closes, and the rewards shown go with it
			TouchPanel tp = TouchPanel.findPanel(s.screenId);
			if (s.phase == 0 && tp != null && tp.getTouchId(4) == 0) {
				tp.reset();
				s.actionResult = 0;
				s.rewardBuffer = null;
				resetUi(s);
			}
			break;
		}
	}

	/**
	 * While a screen is open it takes this frame's input: returns 1 and the world does not update.
	 * The key state read by the caller is thereby used up.
	 */
	public static int checkState(int keyState, Object pointer) {
		return actionStack.size > 0 ? 1 : 0;
	}

	/** Draws the open screens bottom first and advances the UI clocks. */
	public static void runActions(CanvasHolder g) {
		tick++;
		int logo = spriteTable[3];
		if (renderer != null && logo >= 0 && renderer.blockGroups != null && logo < renderer.blockGroups.length
				&& renderer.blockGroups[logo].length > 0) {
			fontId = renderer.getFrameIndexAt(GameConfig.totalTime, logo, 0);
		}
		for (int i = 0; i < actionStack.size; i++) {
			DangleScreen s = (DangleScreen) actionStack.items[i];
			switch (s.screenId) {
			case 2:
			case 35:
			case 62:
				drawTitle(g, s);
				break;
			case UPDATE_SCREEN:
				BattleView.drawUpdateProgress(g, s);
				break;
			case ITEM_MENU:
				BattleView.drawWarehouseStatus(g, s);
				break;
			case 83:
				BattleView.drawCdkeyPrompt(g, s);
				break;
			case 87:
				BattleView.drawGiftClaim(g, s);
				break;
			case 88:
				BattleView.drawBattleState(g, s);
				break;
			default:
				drawScreen(g, s);
				break;
			}
		}
	}

	/**
	 * A screen without its own painter: the panel spanned by parts 0 and 1, the frame, and the
	 * rewards the server put in rewardBuffer (screens 39, 40, 61), one line each inside the panel;
	 * the shop's screen 51 shows its offer (10037): the item, its price and the hero's diamonds.
	 */
	private static void drawScreen(CanvasHolder g, DangleScreen s) {
		short state = spriteTable[s.screenId];
		if (state < 0) {
			return;
		}
		Rect2 rc = Sprite.fillDrawRect(renderer, state, 0, 0, 1, GeneralUtils.obtainLineSegment());
		Rect2 inner = drawPanel(g, 0, rc.left, rc.top, rc.width, rc.height, 0, null, null, 3);
		Sprite.drawBlock(renderer, g, state, 0, -1, 0, 0);
		PooledBuffer rewards = s.rewardBuffer;
		if (s.screenId == 51 && s.items[0] != null) {
			Painter.setColorFromArray(g, textColor);
			int lineY = inner.top + 40;
			Painter.drawText(g, Item.describeItem(s.items[0], (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 1), inner.left + 16,
					lineY, 0);
			Painter.drawText(g, "价格 " + s.params[2] + "钻石  拥有 " + BattleUnit.hero.getDiamond() + "钻石", inner.left + 16,
					lineY + Painter.getLineSpacing() + 2, 0);
		}
		if (rewards != null) {
			int lineY = inner.top;
			int step = Painter.getLineSpacing() + 2;
			Painter.setColorFromArray(g, textColor);
			if (rewards.energy > 0) {
				Painter.drawText(g, "经验 +" + rewards.energy, inner.left, lineY, 0);
				lineY += step;
			}
			if (rewards.morale > 0) {
				Painter.drawText(g, "金币 +" + rewards.morale, inner.left, lineY, 0);
				lineY += step;
			}
			for (int i = 0; i < rewards.items.size; i++) {
				Painter.drawText(g, Item.describeItem((Item) rewards.items.items[i], (byte) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 1),
						inner.left, lineY, 0);
				lineY += step;
			}
		}
	}

	// ---------------------------------------------------------------- title screens 62 and 2

	/** What a title screen waits for in phase 2 (params[0]): the request sent. */
	static final int STEP_SERVERS = 1, STEP_LOGIN = 2, STEP_CHECK = 3, STEP_NAME = 4, STEP_CREATE = 5, STEP_QUICK = 6,
			STEP_ENTER = 7, STEP_SLOT = 8, STEP_SAVE = 9, STEP_VERSION = 10;
	/** tb_obj row of a new character. */
	static final int HERO_CLASS = 1;
	/** Region ids of the server rows: the first row's. */
	static final int SERVER_ROW = 10;

	/**
	 * Title. Region 0 starts: screen 62 signs in on the platform first, whose member id fills the
	 * account fields, then checks the client's version (10052) and hands over to the data-file
	 * update (81), which opens 35 to go on; screen 2, the build without the platform, has no
	 * sign-in. Then (screens 2 and 35) the server
	 * list (10107); a touched row becomes the game channel's address. Screen 35 logs the account
	 * in (10002, then 10001 for its characters); screen 2 without an account registers one with a
	 * character (10105). Without a character: suggested name (10007), typed name, create (10003).
	 * Then enter (10018), save slot (10112), cloud save (10064) and loading from stage 8.
	 * BACK on screen 35 signs out of the platform (DorrevikSdk.logout) and reopens the title.
	 * Phases: 0 idle, 1 platform sign-in running, 2 waiting for the server (params[0] the step),
	 * 3 loading, 4 server list, 5 name entry (params[1] the last refusal, -1 none). params[2] keeps
	 * the character's number as login or creation gave it (10018 then puts the slot in its place).
	 */
	private static void handleTitle(DangleScreen s) {
		TouchPanel tp = TouchPanel.findPanel(s.screenId);
		int cmd = tp.getTouchId(4);
		if (cmd != -1) {
			tp.reset();
		}
		if (s.screenId == 35 && cmd == 1 && s.phase != 2 && s.phase != 3) {
			// BACK: signs out of the platform, back to the title
			Midlet.gameManager.logout();
			resetUi(s);
			create(62, null, 0);
			return;
		}
		switch (s.phase) {
		case 0: {
			if (cmd == 0) {
				s.actionResult = 0;
				if (s.screenId == 62) {
					Midlet.gameManager.login();
					s.phase = 1;
				} else {
					sendLogin(s, AggroManager.requestServerList(), STEP_SERVERS);
				}
			}
			break;
		}
		case 1:
			if (DorrevikSdk.loginState == 1) {
				// signed in: the client's version (10052), then the data files (screen 81, then 35)
				sendLogin(s, AggroManager.checkVersion(), STEP_VERSION);
			} else if (DorrevikSdk.loginState == 999) {
				s.phase = 0;
			}
			break;
		case 2: {
			Notifier dlg = s.pendingDialog;
			if (dlg.state == 2 || dlg.result != -1) {
				int result = dlg.result;
				dlg.release();
				s.pendingDialog = null;
				onReply(s, s.params[0], result);
			}
			break;
		}
		case 4:
			if (cmd >= SERVER_ROW && cmd < SERVER_ROW + ServerEntry.list.length) {
				chooseServer(ServerEntry.list[cmd - SERVER_ROW]);
				resetBuffers(s, s.screenId, 0, 0, (byte) 1, (byte) 0);
				if (s.screenId == 2 && AggroManager.isIdDefault() == 1) {
					sendLogin(s, AggroManager.requestQuickRegister(), STEP_QUICK);
				} else {
					sendLogin(s, AggroManager.login(), STEP_LOGIN);
				}
			}
			break;
		case 3:
			// run once by loading stage 9 after the save: without one this is a new game, whose
			// hero (the character just entered) script 1 then takes to the start map
			if (GameMain.dirtyFlag == 0 && BattleUnit.getByObjectId(0) == null) {
				newHero(s);
			}
			break;
		case 5:
			if (AggroManager.isNameDefault() == 0) {
				sendLogin(s, AggroManager.createRole(AggroManager.nameFieldName), STEP_CREATE);
			} else if (cmd == 0) {
				askName(s);
			}
			break;
		default:
			break;
		}
	}

	/** A reply (or the wait's timeout) to the request of step: the next request, or back to idle. */
	private static void onReply(DangleScreen s, int step, int result) {
		s.phase = 0;
		switch (step) {
		case STEP_SERVERS:
			if (result == 1) {
				showServers(s);
			}
			break;
		case STEP_LOGIN:
			if (result == 1) {
				sendLogin(s, AggroManager.loginCheck(), STEP_CHECK);
			}
			break;
		case STEP_CHECK:
			if (result == 1) {
				s.params[2] = AggroManager.savedFileIndex;
				if (AggroManager.loginBuffer.size == 0) {
					sendLogin(s, AggroManager.requestRoleInfo(), STEP_NAME);
				} else {
					sendLogin(s, AggroManager.enterGame(AggroManager.loginId, AggroManager.loginPassword, AggroManager.savedFileName), STEP_ENTER);
				}
			}
			break;
		case STEP_NAME:
			s.params[1] = -1;
			askName(s);
			break;
		case STEP_CREATE:
			if (result == 1) {
				s.params[2] = AggroManager.savedFileIndex;
				sendLogin(s, AggroManager.enterGame(AggroManager.loginId, AggroManager.loginPassword, AggroManager.savedFileName), STEP_ENTER);
			} else {
				s.params[1] = result;
				askName(s);
			}
			break;
		case STEP_QUICK:
			if (result == 1) {
				s.params[2] = AggroManager.savedFileIndex;
				sendLogin(s, AggroManager.enterGame(AggroManager.loginId, AggroManager.loginPassword, AggroManager.savedFileName), STEP_ENTER);
			}
			break;
		case STEP_ENTER:
			if (result == 1) {
				sendLogin(s, AggroManager.sendSaveSlot(AggroManager.savedFileIndex), STEP_SLOT);
			}
			break;
		case STEP_SLOT:
			if (result == 1) {
				sendLogin(s, AggroManager.requestSave(), STEP_SAVE);
			}
			break;
		case STEP_VERSION:
			// not current: the reply shows the update dialog or the notice, and the title stays
			if (result == 1) {
				resetUi(s);
				create(UPDATE_SCREEN, null, 0);
			}
			break;
		case STEP_SAVE:
			// the cloud save, if any, is in slot 0's file: stage 9 loads it, else starts a new game
			s.phase = 3;
			LoadingScreen.loadState = 8;
			LoadingScreen.updateLoading();
			break;
		default:
			break;
		}
	}

	private static void sendLogin(DangleScreen s, int sent, int step) {
		if (sent == 1) {
			s.pendingDialog = Notifier.createWaiting("请等待", 0, 0);
			s.params[0] = step;
			s.phase = 2;
		} else {
			s.phase = 0;
		}
	}

	/** One touch row per server of the list, in the middle of the view. */
	private static void showServers(DangleScreen s) {
		TouchPanel tp = TouchPanel.findPanel(s.screenId);
		for (int i = 0; i < ServerEntry.list.length; i++) {
			tp.addRegion(SERVER_ROW + i, 250, 200 + i * 50, 550, 240 + i * 50);
		}
		tp.enableAll();
		s.phase = 4;
	}

	/** The game channel goes to the server's address (host:port) from now on. */
	static void chooseServer(ServerEntry server) {
		int colon = server.address.lastIndexOf(':');
		if (AggroManager.gameChannel.isOpen() != 0) {
			AggroManager.disconnect();
		}
		AggroManager.serverHost = server.address.substring(0, colon);
		AggroManager.serverPort = Integer.parseInt(server.address.substring(colon + 1));
	}

	/** The hero of a new game: class 1 (tb_obj) in its own sprite, named and numbered as the character. */
	private static void newHero(DangleScreen s) {
		MonsterDef def = MonsterDef.findById(HERO_CLASS);
		BattleUnit hero = BattleUnit.create(def.image, HERO_CLASS, 0, 0, 0, 0, 0, 0, (byte) 0, 0, 0);
		hero.displayName = hero.roleName = AggroManager.savedFileName;
		hero.lastHitIndex = s.params[2];
		// the map load puts it on the start tile
		BattleUnit.itemTable.add(hero);
		// as after a loaded save (SaveManager.loadGame): VIP and pay centre, login rewards, mail
		AggroManager.syncAll();
	}

	/** Opens the name input on the suggested (or refused) name; its answer sets nameFieldName. */
	private static void askName(DangleScreen s) {
		String name = AggroManager.isNameDefault() == 1 ? "" : AggroManager.nameFieldName;
		AggroManager.nameFieldName = "name";
		TextInputDialog.createInputDialog(Midlet.instance, "请输入角色名", name, "确定", (byte) 0, new TextSetterS());
		s.phase = 5;
	}

	private static void drawTitle(CanvasHolder g, DangleScreen s) {
		short state = spriteTable[s.screenId];
		Painter.setColorFromArray(g, machinsegmentItem);
		Painter.fillRect(g, GameConfig.viewport);
		if (state < 0) {
			return;
		}
		Sprite.drawBlock(renderer, g, state, 0, -1, 0, 0);
		String text;
		switch (s.phase) {
		case 0:
			text = "点击开始游戏";
			break;
		case 3:
			text = "进入游戏";
			break;
		case 4:
			text = "请选择服务器";
			break;
		case 5:
			text = s.params[1] == 0 ? "角色名已被使用" : s.params[1] > 0 ? "输入的字符不合法" : "请输入角色名";
			break;
		default:
			text = "登录中...";
			break;
		}
		// the title writes on its part 1; screen 35, a panel, centred on its first row (part 2)
		int[] xy = Sprite.getBlockXY(renderer, state, 0, s.screenId == 35 ? 2 : 1);
		Painter.drawTextOutlined(g, text, s.screenId == 35 ? GameConfig.viewport.width / 2 : xy[0], s.screenId == 35 ? xy[1] + 14 : xy[1], 48,
				textColor, HIGHLIGHT_FRAMES);
		if (s.phase == 4) {
			for (int i = 0; i < ServerEntry.list.length; i++) {
				drawPanel(g, 2, 250, 200 + i * 50, 300, 40, 0, null, null, 1);
				Painter.drawTextOutlined(g, ServerEntry.list[i].name, 400, 220 + i * 50, 48, textColor, HIGHLIGHT_FRAMES);
			}
		}
	}

	// ---------------------------------------------------------------- loading

	/**
	 * Reads the UI sprite sheet, references and loads its images and gives every UI state a
	 * touch panel (id = state id) holding the boxes of its frame 0, so panels such as 15 (HUD), 34
	 * (dialog) and 40 (pad) exist before any screen opens.
	 */
	public static void loadSprites() {
		renderer = new Sprite();
		renderer.id = -1;
		Sprite.loadFrames(renderer, (byte) 2);
		for (int i = 0; i < spriteTable.length; i++) {
			spriteTable[i] = (short) renderer.getStateIndex(i, (byte) 0);
			if (spriteTable[i] >= 0 && TouchPanel.findPanel(i) == null) {
				addFrameRegions(new TouchPanel(i, "ui" + i), spriteTable[i]);
			}
		}
		// the image list: ui.sprres beside ui.spr, or the second section of the type-2 entry
		ByteStream sr = null;
		if (ImageCache.paletteMode == 0) {
			sr = ByteStream.openAsset(ImageCache.uiDir + "ui.sprres");
		} else if (Sprite.uiRange != null) {
			sr = Sprite.sprFile;
			sr.position = Sprite.uiRange[2];
		}
		if (sr != null) {
			short[] ids = new short[sr.readUnsignedShort()];
			for (int i = 0; i < ids.length; i++) {
				ids[i] = sr.readShort();
			}
			if (ImageCache.paletteMode == 0) {
				sr.save();
			}
			renderer.imageData = ids;
			// 5 = reference and load: the logo of mode 1 (state 3) draws from them
			ImageCache.updateImageRefs(ids, (byte) 5);
		}
	}

	/** Loads every referenced image now, so the first screen draws complete. */
	public static void preloadSprites() {
		int cursor = ImageCache.loadCursor;
		ImageCache.loadCursor = -1;
		ImageCache.updateImageRefs(null, (byte) 4);
		ImageCache.loadCursor = cursor;
	}

	/** Loads the UI sheet when a caller needs it before the start-up did. */
	public static void ensureUiLoaded() {
		if (renderer == null) {
			loadSprites();
		}
	}

	/** Sets the frame time (in 50 ms steps) of every frame of a UI state: the logo's pace. */
	public static void setPalette(int state, byte time) {
		if (renderer == null || renderer.groupTimes == null || state < 0 || state >= renderer.groupTimes.length) {
			return;
		}
		for (int j = 0; j < renderer.groupTimes[state].length; j++) {
			renderer.groupTimes[state][j] = time;
		}
	}

	// ---------------------------------------------------------------- sizes and layout

	/** Size of frame `frame` of UI layout `layoutId`, from its first box; {0, 0} without one. */
	public static int[] getOffsets(int layoutId, int frame) {
		int[] out = GeneralUtils.obtainIntArray(2);
		Rect2[] boxes = boxesOf(spriteTable[layoutId], frame);
		out[0] = boxes.length > 0 ? boxes[0].width : 0;
		out[1] = boxes.length > 0 ? boxes[0].height : 0;
		return out;
	}

	/**
	 * Outer size of a message box of this style (Notifier's item lists and text boxes centre it
	 * and lay their title, rows and button inside): room for a title, four rows and a button.
	 */
	public static int[] getOffsets(int style, int[] out) {
		if (out == null) {
			out = GeneralUtils.obtainIntArray(2);
		}
		out[0] = 400;
		out[1] = 240;
		return out;
	}

	/** Outer size of a panel of this style holding w x h. */
	public static int[] layoutBounds(int style, int w, int h, int[] out) {
		if (out == null) {
			out = GeneralUtils.obtainIntArray(2);
		}
		out[0] = w + BORDER * 2;
		out[1] = h + BORDER * 2;
		return out;
	}

	/** Outer rect of a panel of this style whose content starts at (x, y) and is w x h. */
	public static Rect2 layoutPanel(int style, int x, int y, int w, int h, Rect2 out) {
		if (out == null) {
			out = GeneralUtils.obtainLineSegment();
		}
		if (w == 0 && h == 0) {
			out.set(x, y, PANEL_WIDTH, PANEL_HEIGHT);
			return out;
		}
		out.set(x - BORDER, y - BORDER, w + BORDER * 2, h + BORDER * 2);
		return out;
	}

	// ---------------------------------------------------------------- drawing

	/**
	 * Draws a panel of this style: fill (translucent when alpha is not 0; style 10 shades only the
	 * border), then, by flags, 1 the outline and 2 an inner line; a title is centred in the panel.
	 * Returns the inner rect.
	 */
	public static Rect2 drawPanel(CanvasHolder g, int style, int x, int y, int w, int h, int alpha, StringBuffer title, Object icon, int flags) {
		return drawPanelInto(g, style, x, y, w, h, alpha, title, icon, flags, GeneralUtils.obtainLineSegment());
	}

	public static Rect2 drawPanelInto(CanvasHolder g, int style, int x, int y, int w, int h, int alpha, StringBuffer title, Object icon, int flags, Rect2 out) {
		if (w == 0 && h == 0) {
			w = PANEL_WIDTH;
			h = PANEL_HEIGHT;
		}
		out.set(x + BORDER, y + BORDER, w - BORDER * 2, h - BORDER * 2);
		if (g == null || w <= 0 || h <= 0) {
			return out;
		}
		short[] fill = PANEL_FILL[style < PANEL_FILL.length ? style : 0];
		if (alpha != 0) {
			Painter.setColorWithAlpha(fill, alpha);
		} else {
			Painter.setColorFromArray(g, fill);
		}
		if (style == FRAME_ONLY) {
			Painter.drawFrame(g, x, y, w, h, BORDER);
		} else {
			Painter.fillRectStyled(g, x, y, w, h);
		}
		Painter.setColorWithAlpha(fill, 255);
		if ((flags & 1) != 0) {
			Painter.setColorFromArray(g, frameColor);
			Painter.drawRectOutline(g, x, y, w, h);
		}
		if ((flags & 2) != 0) {
			Painter.setColorFromArray(g, whiteColor);
			Painter.drawRectOutline(g, out.left, out.top, out.width, out.height);
		}
		if (title != null) {
			Painter.drawTextOutlined(g, title.toString(), x + w / 2, y + h / 2, 48, textColor, HIGHLIGHT_FRAMES);
		}
		return out;
	}

	/** Marks the region being touched on the input panel. */
	public static void drawPanel(CanvasHolder g) {
		TouchPanel tp = TouchPanel.instance;
		if (tp == null || tp.activeIndex < 0) {
			return;
		}
		int i = tp.activeIndex;
		Painter.setColorFromArray(g, frameColor);
		Painter.drawRectOutline(g, (int) (tp.lefts[i] / TouchPanel.scaleX), (int) (tp.tops[i] / TouchPanel.scaleY),
				(int) ((tp.rights[i] - tp.lefts[i]) / TouchPanel.scaleX), (int) ((tp.bottoms[i] - tp.tops[i]) / TouchPanel.scaleY));
	}

	/**
	 * Text across width w from (x, y) in the caller's colour; a style other than 0 puts a button
	 * panel behind it.
	 */
	public static void drawTextBox(CanvasHolder g, int style, int x, int y, int w, int h, String text, int anchor) {
		int lineH = h > 0 ? h : Painter.getLineSpacing() + BORDER * 2;
		if (style != 0) {
			int color = Painter.color;
			drawPanel(g, style, x, y, w, lineH, 0, null, null, 1);
			Painter.setColor(color);
		}
		Painter.drawText(g, text, x + w / 2, y + lineH / 2, anchor);
	}

	/**
	 * Draws button frame `icon` of the button layout (UI id 1) anchored at (x, y) and writes where
	 * it went into bounds; a null canvas only measures.
	 */
	public static void drawIcon(CanvasHolder g, int icon, int x, int y, int anchor, Rect2 bounds) {
		int[] size = getOffsets(1, icon);
		int[] at = anchorAt(x, y, size[0], size[1], anchor);
		bounds.set(at[0], at[1], size[0], size[1]);
		if (g != null && spriteTable[1] >= 0) {
			Sprite.drawBlock(renderer, g, spriteTable[1], icon, -1, at[0], at[1]);
		}
	}

	/** Scroll arrow of half-width size, pointing up (dir 2) or down (other), clipped to clip. */
	public static void drawArrow(CanvasHolder g, int style, int x, int y, int dir, int size, Rect2 clip) {
		if (clip != null) {
			Painter.clipToRect(g, clip.left, clip.top, clip.width, clip.height);
		}
		Painter.setColorFromArray(g, style == 1 ? highlightColor : whiteColor);
		int tipY = dir == 2 ? y - size : y + size;
		for (int i = 0; i <= size; i++) {
			int rowY = tipY + (dir == 2 ? i : -i);
			Painter.drawLineSegment(g, x - i, rowY, x + i, rowY);
		}
		if (clip != null) {
			Painter.restoreClipAlt(g);
		}
	}

	/** Selection cursor: a blinking frame around (x, y). */
	public static void drawCursor(CanvasHolder g, int style, int x, int y, int anchor) {
		int r = 6 + tick % 6 / 2;
		Painter.setColorFromArray(g, style == 0 ? frameColor : whiteColor);
		Painter.drawRectOutline(g, x - r, y - r, r * 2, r * 2);
	}

	public static void drawSeparator(CanvasHolder g, int x1, int y1, int x2, int y2) {
		Painter.setColorFromArray(g, frameColor);
		Painter.drawLineSegment(g, x1, y1, x2, y2);
	}

	/** Dark backdrop over the whole view behind a full screen. */
	public static void drawHeader(CanvasHolder g) {
		Painter.setColorFromArray(g, machinsegmentItem);
		Painter.fillRect(g, GameConfig.viewport);
	}

	/** The hero's dot on the minimap. */
	public static void drawHeroMarker(CanvasHolder g, int style, int x, int y) {
		Painter.setColorFromArray(g, style == 0 ? colorRed : whiteColor);
		Painter.fillRectStyled(g, x - 2, y - 2, 4, 4);
	}

	/** One glyph of the number sprite; returns where the next one goes. */
	public static int[] drawGlyphAt(CanvasHolder g, int state, int x, int y, char c, int anchor) {
		return Sprite.drawAligned(null, g, state, c, x, y, anchor);
	}

	/** A number in the glyphs of state. */
	public static void drawGlyphOffset(CanvasHolder g, int state, int x, int y, int value, int anchor) {
		Sprite.drawAlignedGroup(null, g, state, 0, x, y, value, anchor);
	}

	/** A string in the glyphs of state, aligned as a whole. */
	public static void drawTextBlock(CanvasHolder g, int state, int x, int y, StringBuffer text, int anchor) {
		int w = 0;
		int h = 0;
		for (int i = 0; i < text.length(); i++) {
			int[] end = Sprite.drawAligned(null, null, state, text.charAt(i), w, 0, 0);
			w = end[0];
			h = Math.max(h, end[1]);
		}
		int[] at = anchorAt(x, y, w, h, anchor);
		int penX = at[0];
		for (int i = 0; i < text.length(); i++) {
			penX = Sprite.drawAligned(null, g, state, text.charAt(i), penX, at[1], 0)[0];
		}
	}

	/**
	 * Border of UI layout `layoutId` frame `frame` around the w x h box at (x, y): parts 0 to 3 go
	 * to the four corners; stretch 1 also outlines the box.
	 */
	public static void drawSpriteFrame(CanvasHolder g, int layoutId, int x, int y, int w, int h, byte stretch, int frame) {
		short state = spriteTable[layoutId];
		if (stretch == 1) {
			Painter.setColorFromArray(g, frameColor);
			Painter.drawRectOutline(g, x, y, w, h);
		}
		if (state < 0) {
			return;
		}
		Sprite.drawBlock(renderer, g, state, frame, 0, x, y);
		Sprite.drawBlock(renderer, g, state, frame, 1, x + w, y);
		Sprite.drawBlock(renderer, g, state, frame, 2, x, y + h);
		Sprite.drawBlock(renderer, g, state, frame, 3, x + w, y + h);
	}

	/** A text layout inside (x, y, w, h), from (textX, textY) moved by scroll, each row starting lineX further in. */
	public static void drawItemCell(CanvasHolder g, int page, TextLayout text, int x, int y, int w, int h, int textX, int textY, int scroll, int lineX, byte clip) {
		if (clip == 1) {
			Painter.clipToRect(g, x, y, w, h);
		}
		text.draw(g, page, x, y, w, h, textX + scroll + lineX, textY);
		if (clip == 1) {
			Painter.restoreClipAlt(g);
		}
	}

	/**
	 * Item detail: its cell, name, level and the scrolled text, laid out when first drawn: the wear
	 * level and kind, the stats, the enchant (Item.getEffectTexts) and the description.
	 */
	public static void drawItemDetail(CanvasHolder g, Item item, int iconX, int iconY, int textX, int textY, int textW, int textH,
			TextLayout text, int page, int lineX, int scroll, int nameX, int nameY, int levelX, int levelY, Rect2 clip, int[] tmp) {
		if (text.lines == null) {
			StringBuilder lines = new StringBuilder(Item.levelText(item)).append(' ').append(Item.getTypeName(item));
			for (String[] texts : new String[][] {Item.getDetailTexts(item), Item.getEffectTexts(item), {item.info.description}}) {
				for (int i = 0; texts != null && i < texts.length && texts[i] != null; i++) {
					lines.append("{n}").append(texts[i]);
				}
			}
			text.layout(lines.toString(), 0, 0, textW, textH);
		}
		Item.drawItemSlotAt(g, item, iconX, iconY, Item.FLAG_BACKGROUND | Item.FLAG_D, '\0', (byte) 0, 0, 0);
		Painter.setColorFromArray(g, highlightColor);
		Painter.drawText(g, Item.describeItem(item, (byte) 1, (byte) 1, (byte) 0, (byte) 1, (byte) 1), nameX, nameY, 0);
		Painter.setColorFromArray(g, textColor);
		Painter.drawText(g, "+" + item.getStrengthen(), levelX, levelY, 0);
		Painter.clipToRect(g, clip.left, clip.top, clip.width, clip.height);
		text.draw(g, page, textX, textY, textW, textH, textX + lineX, textY + scroll);
		Painter.restoreClipAlt(g);
	}

	/** Scroll bar of list 0 of p in the track spanned by parts partA and partB. */
	public static void drawBarSegments(CanvasHolder g, DangleScreen p, int x, int y, int list, byte vertical, short state, byte frame,
			byte partA, byte partB, int[] xy) {
		Rect2 track = Sprite.fillDrawRect(renderer, state, frame, partA, partB, GeneralUtils.obtainLineSegment());
		Painter.setColorFromArray(g, whiteColor);
		Painter.drawRectOutline(g, x + track.left, y + track.top, track.width, track.height);
		int min = p.cellValues[list][5];
		int len = vertical == 1 ? track.height : track.width;
		int thumb = min < 0 ? len * len / (len - min) : len;
		int pos = min < 0 ? (len - thumb) * p.cellValues[list][3] / min : 0;
		Painter.setColorFromArray(g, frameColor);
		if (vertical == 1) {
			Painter.fillRectStyled(g, x + track.left, y + track.top + pos, track.width, thumb);
		} else {
			Painter.fillRectStyled(g, x + track.left + pos, y + track.top, thumb, track.height);
		}
	}

	// ---------------------------------------------------------------- lists

	/** Keeps the scroll of p's list 0 within its range. */
	public static void drawSlotGrid(DangleScreen p, TouchPanel tp) {
		int[] v = p.cellValues[0];
		if (v[3] < v[5]) {
			v[3] = v[5];
		}
		if (v[3] > 0) {
			v[3] = 0;
		}
	}

	/** Scrolls list `list` by one row: dir 0 up, 1 down. */
	public static void updateSlotOffset(DangleScreen p, int list, byte axis, int dir) {
		int[] v = p.cellValues[list];
		v[3] += dir == 0 ? v[10] : -v[10];
		drawSlotGrid(p, null);
	}

	/**
	 * Touch on list block 100 in touch state `message`: a drag (16, 64) scrolls list `list`, a
	 * release (4) returns the row under the touch (or -1). reset 1 ends the touch afterwards.
	 */
	public static int runTouchListEvent(DangleScreen p, TouchPanel tp, int list, byte axis, byte reset, int message) {
		ListBlock lb = tp.findBlock(100);
		int row = -1;
		if (lb == null || lb.touchState != message) {
			return -1;
		}
		int[] v = p.cellValues[list];
		if (message == 4) {
			int rowH = v[10] > 0 ? v[10] : 1;
			int r = (int) ((lb.touchY / TouchPanel.scaleY) - lb.area.top / TouchPanel.scaleY - v[3] - v[1]) / rowH;
			row = r >= 0 && r < lb.rows ? r : -1;
		} else {
			v[3] += (int) ((lb.touchY - lb.savedY) / TouchPanel.scaleY);
			lb.savedY = lb.touchY;
			drawSlotGrid(p, tp);
		}
		if (reset == 1 && message == 4) {
			tp.reset();
		}
		return row;
	}

	// ---------------------------------------------------------------- world HUD

	/** Draws the HUD screen's layout over the world. */
	public static void drawHud(CanvasHolder g, DangleScreen hud) {
		if (hud == null || spriteTable[15] < 0) {
			return;
		}
		Sprite.drawBlock(renderer, g, spriteTable[15], 0, -1, 0, 0);
	}

	/** HUD input: counters[2] counts the frames its buttons have been held. */
	public static void updateHud(DangleScreen hud) {
		if (hud == null) {
			return;
		}
		TouchPanel tp = TouchPanel.findPanel(15);
		if (tp != null && tp.activeIndex >= 0) {
			hud.counters[2]++;
		} else {
			hud.counters[2] = 0;
		}
		// MENU and TASK
		HudMenu.update(tp);
		ServiceMenu.update();
	}

	/** Reopens the shop screen's promotion page when it is open, so it shows the new list. */
	public static void refreshPromotions() {
		DangleScreen shop = getScreen(51);
		if (shop != null && actionStack.indexOf(shop) >= 0) {
			shop.pageIndex = 0;
			shop.cursorPositions[0][0] = 0;
			shop.cellValues[0][3] = 0;
		}
	}

	private static int[] anchorAt(int x, int y, int w, int h, int anchor) {
		int[] at = GeneralUtils.obtainIntArray(2);
		at[0] = (anchor & 0x02) != 0 ? x - w : (anchor & 0x20) != 0 ? x - w / 2 : x;
		at[1] = (anchor & 0x04) != 0 ? y - h : (anchor & 0x10) != 0 ? y - h / 2 : y;
		return at;
	}
}
