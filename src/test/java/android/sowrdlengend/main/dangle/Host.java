package android.sowrdlengend.main.dangle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

import app.table.GameMap;

import engine.PacketData;
import engine.Rect2;
import engine.SocketManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import com.dorrevik.ui.login.LoginDialog;

import standin.GameServer;

/**
 * The host's part of a run under Robolectric: the game-server stand-in on 127.0.0.1, Midlet
 * started as Android starts it, and the window surface. Robolectric's surface gives no canvas, so
 * this holder hands GameView.drawSurface a canvas on a bitmap and keeps each posted frame.
 */
final class Host extends ShadowSurfaceView.FakeSurfaceHolder {
	/** The port the shipped settings (800x480/cfg/*.ini) point at. */
	static final int PORT = 15089;
	/** The HUD's attack key (touch panel 15, id 0). */
	static final int ATK_X = 728, ATK_Y = 420;
	/** The HUD's SHOP button. */
	static final int SHOP_X = 276, SHOP_Y = 28;

	GameServer server;
	/** Midlet's lifecycle, for pause, resume and the like. */
	ActivityController<Midlet> midlet;
	private int width = 800, height = 480;
	private Bitmap drawing, shown, first;
	private Canvas canvas;
	private int frames;

	/** Port 0 puts the stand-in on a free port, for tests that several runs on one machine share. */
	static Host start(int port) throws Exception {
		Host host = new Host();
		// the update channel serves the update folder (as the stand-in run alone)
		host.server = new GameServer(new File("src/main/assets/update"));
		host.server.start(port);
		// -DlatestVersion=N sends an older client to -DupdateFile of that folder over HTTP
		// (without it the version reply names no download: "url error")
		host.server.latestVersion = Integer.getInteger("latestVersion", 0);
		if (System.getProperty("updateFile") != null) {
			host.server.updateUrl = "http://127.0.0.1:" + host.server.port() + "/" + System.getProperty("updateFile");
		}
		// the SD card is in: the game's cache (AppCosmos) and downloads go to this run's own folder
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the speakers: every sound plays as a silent clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		host.midlet = Robolectric.buildActivity(Midlet.class).create().start().resume();
		// the window's surface is ready: from now on the frame thread draws into it
		Midlet.gameView.surfaceCreated(host);
		host.waitFrames(1);
		// initGame has read the settings: their servers (version check, data files, server list)
		// are this run's stand-in
		AggroManager.updatePort = AggroManager.resourcePort = AggroManager.serverPort = host.server.port();
		// and so is the crash-report address (CrashReportUrl)
		DorrevikSdk.serverUrl = DorrevikSdk.serverUrl.replace(":" + PORT + "/", ":" + host.server.port() + "/");
		return host;
	}

	/**
	 * Another device: this game's account enters the game with the same character (10018) over a
	 * channel of its own to the game's server, which it returns; the server then sends this game
	 * 10100.
	 */
	SocketManager secondLogin() {
		SocketManager otherDevice = new SocketManager();
		otherDevice.open(AggroManager.serverHost, AggroManager.serverPort);
		if (otherDevice.waitOpen() != 1) {
			throw new AssertionError("the other device's channel did not open");
		}
		PacketData pd = new PacketData((byte) 1);
		pd.write(AggroManager.loginId);
		pd.write(AggroManager.loginPassword);
		pd.write(AggroManager.savedFileName);
		pd.write("other");
		pd.write("other");
		byte[] bytes = pd.pack((int) SocketManager.nextSeq(), 10018);
		if (otherDevice.send(bytes, 0, bytes.length) != 1) {
			throw new AssertionError("the other device's 10018 was not sent");
		}
		return otherDevice;
	}

	void stop() throws Exception {
		Midlet.gameView.gameThread.shutdown();
		Midlet.gameView.gameThread.join(10000);
		server.stop();
	}

	@Override
	public void setFixedSize(int w, int h) {
		width = w;
		height = h;
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		if (drawing == null || drawing.getWidth() != width || drawing.getHeight() != height) {
			drawing = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvas = new Canvas(drawing);
		}
		return canvas;
	}

	@Override
	public synchronized void unlockCanvasAndPost(Canvas c) {
		shown = drawing.copy(Bitmap.Config.ARGB_8888, false);
		if (frames++ == 0) {
			first = shown;
		} else if (frames % 300 == 0) {
			// each frame is a new bitmap whose pixels lie outside the Java heap: let go of the old ones
			System.gc();
		}
		notifyAll();
	}

	/**
	 * The wall clock: Robolectric answers System.currentTimeMillis in the sandbox with its own
	 * clock, which stands still while the test waits, so a time limit on it never ends.
	 */
	static long now() {
		return java.time.Instant.now().toEpochMilli();
	}

	/** Lets n more frames be posted, running the main looper meanwhile; false on a 60 s timeout. */
	boolean waitFrames(int n) throws InterruptedException {
		long end = now() + 60000;
		int target;
		synchronized (this) {
			target = frames + n;
		}
		while (now() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			synchronized (this) {
				if (frames >= target) {
					return true;
				}
				wait(10);
			}
		}
		return false;
	}

	/** The last posted frame, or the first one. */
	synchronized Bitmap frame(boolean firstFrame) {
		return firstFrame ? first : shown;
	}

	void writeFrame(File png, boolean firstFrame) throws IOException {
		try (OutputStream out = new FileOutputStream(png)) {
			frame(firstFrame).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The game mode and the screen on top, as the driver prints them. */
	static String state() {
		DangleScreen top = DangleScreen.getCurrent();
		Notifier box = Notifier.currentTop();
		return "mode " + GameMain.gameMode + ", screen " + (top == null ? "none" : "" + top.screenId)
				+ (box == null ? "" : ", box " + box.type + " " + box.message)
				+ (GameMain.gameMode == 3 && BattleUnit.hero != null ? ", hero at " + BattleUnit.hero.posX + "," + BattleUnit.hero.posY
						+ " hp " + BattleUnit.hero.getHp() + "/" + BattleUnit.hero.getMaxHp() : "")
				+ (Midlet.gameView.gameThread.paused ? ", paused" : "");
	}

	/**
	 * The path into the world as a new player takes it: the title (screen 62) once mode 2
	 * shows it, START, the platform sign-in as player1 (the SDK stand-in's account), the version
	 * check and data files, the first server of the list (screen 35), then the name input: each
	 * name in turn (a name the server refuses opens the input again); returns once mode 3 shows
	 * the hero on the start map and the loading screen is gone.
	 */
	void enterWorld(String... names) throws Exception {
		untilTitle();
		// START once the title is at rest
		waitFrames(15);
		tapUntil(400, 350, 5, 150, "START not taken",
				() -> DorrevikSdk.loginState == 1 || ShadowDialog.getLatestDialog() instanceof LoginDialog);
		if (DorrevikSdk.loginState != 1) {
			Play.signIn("player1", "123456");
		}
		until(() -> top(35, 4));
		tap(400, 220);
		for (String name : names) {
			until(() -> top(35, 5) && ShadowAlertDialog.getLatestAlertDialog() != null
					&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
			Play.type(name);
		}
		until(() -> GameMain.gameMode == 3 && LoadingScreen.loadingActive == 0 && BattleUnit.hero != null);
	}

	private static boolean top(int screenId, int phase) {
		return onTop(screenId) && DangleScreen.getCurrent().phase == phase;
	}

	/** Whether screen SCREEN_ID is the one on top. */
	static boolean onTop(int screenId) {
		DangleScreen top = DangleScreen.getCurrent();
		return top != null && top.screenId == screenId;
	}

	/** Taps the OK (164, 398) of the screen on top once it has come to rest; returns once it is gone. */
	void closeScreen() throws InterruptedException {
		waitFrames(15);
		tap(164, 398);
		until(() -> DangleScreen.getCurrent() == null);
	}

	/** A finger down at (x, y) of the 800x480 view, held 2 frames, then up. */
	/** The on-screen stick (the view's lower left quarter): down at (X, Y), dragged by (DX, DY), held FRAMES, let go. */
	void stick(int x, int y, int dx, int dy, int frames) throws InterruptedException {
		Play.touch(MotionEvent.ACTION_DOWN, new String[] {"" + x, "" + y});
		waitFrames(2);
		Play.touch(MotionEvent.ACTION_MOVE, new String[] {"" + (x + dx), "" + (y + dy)});
		waitFrames(frames);
		Play.touch(MotionEvent.ACTION_UP, new String[] {"" + (x + dx), "" + (y + dy)});
		waitFrames(3);
	}

	void tap(int x, int y) throws InterruptedException {
		Play.touch(MotionEvent.ACTION_DOWN, new String[] {"" + x, "" + y});
		waitFrames(2);
		Play.touch(MotionEvent.ACTION_UP, new String[] {"" + x, "" + y});
		waitFrames(3);
	}

	/**
	 * Picks row `row` of the list on top (a type-3 Notifier menu) with a tap, as a player does,
	 * unless it is picked already, and confirms it with YES. A row past the page shown is reached
	 * with the page's 更多.
	 */
	void choose(int row) throws InterruptedException {
		until(() -> Notifier.currentTop() != null && Notifier.currentTop().type == 3 && Notifier.currentTop().state == 1
				&& Notifier.currentTop().regions.getRegionBounds(3 + Math.min(row, Notifier.currentTop().pageRows())) != null
				&& Notifier.currentTop().regions.getRegionBounds(0).width > 2);
		Notifier list = Notifier.currentTop();
		// at rest first, as tapButton: a list that just came may not take a tap yet
		waitFrames(15);
		while (row < list.scrollOffset || row >= list.scrollOffset + list.pageRows()) {
			int page = list.scrollOffset;
			tapCentre(list.regions.getRegionBounds(list.pageRows() + 3));
			until(() -> list.scrollOffset != page);
			waitFrames(3);
		}
		// the row's centre
		Rect2 r = list.regions.getRegionBounds(row - list.scrollOffset + 3);
		tapUntil(r.left + r.width / 2, r.top + r.height / 2, 3, 15, "row " + row + " not picked", () -> list.selected[0] == row);
		tapCentre(list.regions.getRegionBounds(0));
		until(() -> Notifier.currentTop() != list);
	}

	/**
	 * Taps (X, Y) until DONE holds, waiting up to FRAMES frames after each tap: a tap missed under
	 * load is tapped again, as a user would, up to TRIES taps; then fails with WHAT.
	 */
	private void tapUntil(int x, int y, int tries, int frames, String what, java.util.function.BooleanSupplier done)
			throws InterruptedException {
		for (int t = 0; !done.getAsBoolean(); t++) {
			if (t == tries) {
				throw new AssertionError(what + ": " + state());
			}
			tap(x, y);
			for (int f = 0; f < frames && !done.getAsBoolean(); f++) {
				waitFrames(1);
			}
		}
	}

	private void tapCentre(Rect2 r) throws InterruptedException {
		tap(r.left + r.width / 2, r.top + r.height / 2);
	}

	/** In the bag's list (open again after each action), the item's row, then the action's row. */
	void act(Item item, int action) throws InterruptedException {
		choose(Arrays.asList(ServiceMenu.rows).indexOf(item));
		choose(action);
	}

	/** The HUD's MENU, 更多 up to the page of HudMenu.FEATURES[feature], then that row. */
	void menu(int feature) throws InterruptedException {
		tap(596, 28);
		for (int page = 0; page < feature / HudMenu.PAGE_ROWS; page++) {
			choose(HudMenu.PAGE_ROWS);
		}
		choose(feature % HudMenu.PAGE_ROWS);
	}

	/**
	 * Started, the characters of other users (OTHERS, each under an account of its own) on the
	 * server, then a new character Aria in the world past the first talk.
	 */
	static Host inWorld(String... others) throws Exception {
		Host host = start(0);
		for (String name : others) {
			host.server.addAccount("user-" + name, "123456", name);
		}
		host.enterWorld("Aria");
		host.skipTalk();
		return host;
	}

	/** Waits for an input dialog to show, then types TEXT into it and confirms it. */
	void type(String text) throws InterruptedException {
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		Play.type(text);
		waitFrames(2);
	}

	/** Waits for a box with this text on top, then taps its OK. */
	void dismiss(String text) throws InterruptedException {
		until(() -> Notifier.currentTop() != null && ("{c}" + text).equals(Notifier.currentTop().message));
		tapOk();
	}

	/** Taps the OK (the centre button) of the box on top. */
	void tapOk() throws InterruptedException {
		tapButton(1);
	}

	/**
	 * Taps button REGION (0 left, 1 centre, 2 right) of the box on top once it is laid out and has
	 * come to rest, then lets it go.
	 */
	void tapButton(int region) throws InterruptedException {
		until(() -> Notifier.currentTop() != null && Notifier.currentTop().regions.getRegionBounds(region) != null
				&& Notifier.currentTop().regions.getRegionBounds(region).width > 2);
		Notifier box = Notifier.currentTop();
		waitFrames(15);
		tapCentre(box.regions.getRegionBounds(region));
		until(() -> Notifier.currentTop() != box);
		waitFrames(10);
	}

	/** The HUD's SHOP, its last row 促销: the server's promotions, listed once they come. */
	void promotions() throws InterruptedException {
		tap(SHOP_X, SHOP_Y);
		choose(4);
		until(() -> ServiceMenu.open != null && ServiceMenu.open.message.equals("促销"));
		waitFrames(10);
	}

	/** A scrolling or popup line in use that shows TEXT, or for a null TEXT line INDEX of RaceMessage's texts. */
	static boolean shows(String text, int index) {
		for (int i = 0; i < RaceMessage.pool.length; i++) {
			RaceMessage m = RaceMessage.pool[i];
			if (RaceMessage.inUse[i] == 1 && (text != null ? text.equals(m.text) : m.messageIndex == index)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Whether the last frame shows the white text of a scrolling banner (RaceMessage type 7, along
	 * the view's top) between columns FROM and TO; keep clear of the HUD's buttons (240 to 632).
	 */
	boolean banner(int from, int to) {
		int[] band = new int[(to - from) * 24];
		frame(false).getPixels(band, 0, to - from, from, 3, to - from, 24);
		for (int p : band) {
			if ((p & 0xf8f8f8) == 0xf8f8f8) {
				return true;
			}
		}
		return false;
	}

	/** A tile's centre on the view (the village fits the view; tiles are 32 pixels). */
	static int at(int tile) {
		return tile * 32 + 16;
	}

	/** Through the village's exit (24, 7): script 101 loads the field (map 2) with the hero at (1, 10). */
	void toTheField() throws InterruptedException {
		tap(at(24), at(7));
		until(() -> GameMap.current != null && GameMap.current.map.mapId == 2 && LoadingScreen.loadingActive == 0);
	}

	/**
	 * At the chief's cell (6, 5) the attack key talks: script 120's talk, NEXT, and yes to its
	 * question, which takes task 1.
	 */
	void takeTheChiefsTask() throws InterruptedException {
		BattleUnit hero = BattleUnit.hero;
		tap(at(6), at(5));
		until(() -> hero.posX == 6 * 32 && hero.posY == 5 * 32);
		tap(ATK_X, ATK_Y);
		until(() -> GameMain.spriteList.size > 0 && GameMain.spriteList.items[0] instanceof Dialog);
		tap(750, 460);
		until(() -> GameMain.spriteList.size > 0 && GameMain.spriteList.items[0] instanceof Notifier);
		tap(168, 268);
		until(() -> QuestTask.findTask(hero, 1) != null);
	}

	/** The first living unit on the map made from tb_obj row CLASS_ID, or null. */
	static BattleUnit unitOfClass(int classId) {
		BattleUnit found = null;
		for (int i = 0; i < BattleUnit.allUnits.size && found == null; i++) {
			BattleUnit unit = (BattleUnit) BattleUnit.allUnits.items[i];
			if (unit.template != null && unit.template.id == classId && unit.getStat(2) > 0) {
				found = unit;
			}
		}
		return found;
	}

	/** COUNT of item ITEM put in the hero's bag; returns it. */
	static Item give(int item, int count) {
		Item given = Item.createItemByKind(item, 0, 0, count, null);
		BattleUnit.hero.storeItem(given, (byte) 0, (byte) 1, (byte) 0);
		return given;
	}

	/** How many of ITEM the hero's bag holds. */
	static int count(int item) {
		return BattleUnit.hero.countItems(item, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
	}

	/** Waits until mode 2 shows its first screen (the title). */
	void untilTitle() throws InterruptedException {
		until(() -> GameMain.gameMode == 2 && DangleScreen.getCurrent() != null);
	}

	/** Taps NEXT until the talks and banners on the map are gone (each tap cuts one short). */
	void skipTalk() throws InterruptedException {
		long end = now() + 240000;
		while (GameMain.spriteList.size > 0) {
			if (now() > end) {
				throw new AssertionError("not reached: " + state());
			}
			tap(750, 460);
		}
	}

	/** Lets frames be drawn until the condition holds; fails after 240 s, before the fork limit (runs side by side may be slow). */
	void until(java.util.function.BooleanSupplier condition) throws InterruptedException {
		long end = now() + 240000;
		while (!condition.getAsBoolean()) {
			if (now() > end || !Midlet.gameView.gameThread.isAlive()) {
				throw new AssertionError("not reached: " + state());
			}
			waitFrames(1);
		}
	}
}
