/*
 * SurfaceView that hosts the game: it picks the storage root, runs one-time loading in initGame,
 * turns key and touch events into engine input, and renders frames. GameThread drives it by
 * calling updateGame and then drawSurface, which locks the holder's canvas, calls drawFrame and
 * posts the result. Most state is static and shared: MidletHandler resizes holder, GameThread
 * steps phase and phaseTimer, and surfaceReady, set by the surface callbacks, gates drawing. A log
 * overlay toggled by typed key commands replaces normal updating and drawing while it is visible.
 */
package android.sowrdlengend.main.dangle;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import app.table.GameConfig;
import app.table.ImageCache;
import app.table.ScriptEngine;
import app.table.Sprite;
import engine.BitmapWrapper;
import engine.ByteStream;
import engine.CanvasHolder;
import engine.ConfigReader;
import engine.GeneralUtils;
import engine.KeyHandler;
import engine.Painter;
import engine.SmsOrder;
import engine.SoundPlayer;
import engine.TouchPanel;
import game.data.Cooldown;
import game.data.ServerEntry;

public final class GameView extends SurfaceView implements
		SurfaceHolder.Callback {
	public static SurfaceHolder holder;
	public GameThread gameThread;
	public boolean ready = false;
	/**
	 * 1 between surfaceCreated and surfaceDestroyed; drawSurface does nothing while it is 0.
	 */
	public byte surfaceReady = 0;
	/**
	 * 0 until initGame has run; GameThread checks it so initGame is called once.
	 */
	public static byte initState = 0;
	public static long lastTickTime = 0L;
	public Context context;
	public static byte screenMode = 0;
	public static ConfigReader scene = null;
	public static byte logVisible = 0;
	/**
	 * Scroll offset of the log overlay text, moved 20 pixels per key press in drawFrame.
	 */
	public static int logX = 0;
	public static int logY = 0;
	public GestureDetector gestureDetector = null;
	public GestureDetector gestureDetector2 = null;
	public Object lock = new Object();
	public static CanvasHolder graphics = new CanvasHolder();
	public static byte frameFlag = 0;
	public static SmsOrder screen = null;
	/**
	 * Canvas currently locked from holder, or null; drawSurface posts a leftover one before
	 * locking again.
	 */
	public static Canvas currentCanvas = null;
	public static byte phase = 0;
	public static long phaseTimer = 0L;
	public static BitmapWrapper graphImage = null;
	public static CanvasHolder graphCanvas = null;
	public static long peakMemory = 0L;
	public static int graphY;
	public static int graphLastY;
	public static int graphX;
	public static int graphLastX;
	public static int spareCounter = 0;

	public GameView(Context context) {
		super(context);
		setId(1);
		this.context = context;
		// The holder is static so drawSurface and MidletHandler's resize messages use the same
		// surface.
		holder = getHolder();

		holder.addCallback(this);
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);

		ByteStream.appContext = context;
		// Prefers external storage when it is mounted and falls back to the device data directory
		// otherwise.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			ByteStream.rootDir = Environment.getExternalStorageDirectory()
					.getPath();
			Log.v("COSMOS ERROR", "==========获取数据文件根目录地址(SD卡)=========:"
					+ ByteStream.rootDir);
		} else {
			ByteStream.rootDir = Environment.getDataDirectory().getPath();
			Log.v("COSMOS ERROR", "===========获取数据文件根目录地址(无SD卡)========:"
					+ ByteStream.rootDir);
		}
		ByteStream.makeDir(ByteStream.cacheFolder);
		// Until this is set, drawFrame returns without drawing the game.
		ready = true;
	}

	public static void initGame() {
		// 初始化游戏
		if (initState == 0) {
			int width = Midlet.instance.getWindowManager()
					.getDefaultDisplay().getWidth();
			int height = Midlet.instance.getWindowManager()
					.getDefaultDisplay().getHeight();

			ImageCache.loadImageList();
			ScriptEngine.initRegisters();
			GameMain.initState();
			// Config versions of 1049 and above use buffered image mode; only non-buffered mode
			// loads the zs.spt script below.
			if (GameConfig.version >= 1049) {
				ImageCache.bufferMode = 1;// 缓存
			} else {
				ImageCache.bufferMode = 0;// 非缓存
			}
			ServerEntry.loadList();
			ServerEntry.loadCentre();
			Sprite.initSprFile();
			DangleScreen.loadSprites();
			Sprite.loadReplaceTable();
			RaceMessage.initPools();
			if (ImageCache.bufferMode == 0) {
				ScriptEngine.loadScript(ImageCache.sptDir + "zs.spt");
			}
			GameMain.resetGameState(2);
			GeneralUtils.logIfEnabled(4, "开始CANVAS-RUN " + "5");
			Painter.initFontCache();
			GeneralUtils.logIfEnabled(4, "开始CANVAS-RUN " + "6");
			// timeStamp is set here and again after sounds load, so its final value marks the end
			// of loading.
			GameConfig.timeStamp = GeneralUtils.nowMillis();
			SaveManager.init();
			SaveManager.loadConfig();
			GeneralUtils.logIfEnabled(4, "开始CANVAS-RUN " + "7");
			SoundPlayer.loadAll();
			GeneralUtils.logIfEnabled(4, "开始CANVAS-RUN " + "initSoundList");
			GameConfig.timeStamp = GeneralUtils.nowMillis();
			// Setting the flag turns later calls into no-ops, so loading runs once.
			initState = 1;
		}
	}

	private void drawFrame(CanvasHolder graphics) {
		if (Painter.spareByte == 0) {
			Painter.spareByte = 1;
		}
		// Log overlay: keys scroll the text, the log file is read lazily while the buffer is
		// empty, and the viewport is cleared to black with the log drawn in red.
		if (logVisible == 1) {
			int event = GameConfig.dataCache.getKeyState(18);
			if (event == 18) {
				logY -= 20;
			} else if (event == 12) {
				logY += 20;
			}
			if (GeneralUtils.logBuffer == "") {
				GeneralUtils.logBuffer = GeneralUtils.readLogFile();
			}
			Painter.clipToRectBase(graphics, GameConfig.viewport.left,
					GameConfig.viewport.top, GameConfig.viewport.width,
					GameConfig.viewport.height);
			Painter.fillRgb(graphics, 0, 0, 0);
			Painter.fillClipBounds(graphics);
			Painter.fillRgb(graphics, 255, 0, 0);
			if (GeneralUtils.logBuffer != "") {
				Painter.drawWrappedText(graphics, GeneralUtils.logBuffer, logX,
						logY, 0, 0, GameConfig.viewport.width,
						GameConfig.viewport.height, 0);
			}
			// Free and total heap in KB, drawn in black one pixel down and right, then in white on
			// top to give a shadow.
			String memoryInfo = "" + Runtime.getRuntime().freeMemory() / 1024
					+ "," + Runtime.getRuntime().totalMemory() / 1024;

			Painter.fillRgb(graphics, 0, 0, 0);
			Painter.drawText(graphics, memoryInfo, 1, 1, 0);
			Painter.fillRgb(graphics, 255, 255, 255);
			Painter.drawText(graphics, memoryInfo, 0, 0, 0);
			Painter.restoreClipAlt(graphics);
		} else {
			// Normal frames need the constructor to have finished; when an SmsOrder screen is
			// active it draws instead of the game.
			if (!ready) {
				return;
			}
			if (SmsOrder.current == null) {
				GameMain.renderFrame(graphics);
			} else {
				SmsOrder.current.draw(graphics);
			}
		}
		if (GameMain.cheatFlag == 1 && TouchPanel.instance != null) {
			TouchPanel.instance.draw(graphics);
		}
		// memory usage graph
		if (GameMain.exitFlag != 0) {
			// The graph bitmap is created lazily, GameConfig.mapX wide and 60 tall, and reused
			// every frame.
			if (graphImage == null) {
				graphImage = BitmapWrapper.create(GameConfig.mapX, 60);
				graphCanvas = graphImage.getGraphics();
			}
			// Free memory as a whole percentage scaled to the bitmap height: 25% free on a
			// 60-pixel graph gives 25*60/100 = 15.
			graphY = (int) (Runtime.getRuntime().freeMemory() * 100 / Runtime
					.getRuntime().totalMemory())
					* graphImage.getHeight() / 100;
			Painter.fillRgb(graphCanvas, 254, 254, 254);
			Painter.drawLineSegment(graphCanvas, graphLastX, graphLastY, graphX,
					graphY);
			graphLastX = graphX;
			graphLastY = graphY;
			CanvasHolder canvas = graphCanvas;
			Painter.setColor(0);
			// Filling an 8-pixel column at the new x erases old samples just ahead of the pen.
			Painter.fillRectStyled(graphCanvas, graphX, 0, 8,
					graphImage.getHeight());
			graphX += 2;
			// At the right edge the pen wraps to 0 and the previous point resets to (0,0), so no
			// line spans the whole graph.
			if (graphX >= graphImage.getWidth()) {
				graphX = 0;
				graphLastY = 0;
				graphLastX = 0;
			}
			Painter.drawBitmap(graphics, graphImage, 0, 0, 0);
			updatePeakMemory();
			Painter.fillRgb(graphics, 255, 255, 255);
			Painter.initFont(2);
			Painter.drawText(graphics, Runtime.getRuntime().freeMemory() / 1024
					+ "," + Runtime.getRuntime().totalMemory() / 1024 + ","
					+ peakMemory, 0, 0, 0);
			Painter.initDefaultFont(graphics);
		}
	}

	public static void updateGame() {
		GameConfig.dataCache.update();
		// Command 1 deletes the log file and empties the buffer; command 0 toggles the overlay and
		// empties the buffer on open, so drawFrame rereads the file. Resetting to -1 afterwards
		// makes each command run once.
		if (GameConfig.dataCache.pendingCommand != -1) {
			if (GameConfig.dataCache.pendingCommand == 1) {
				System.out.println("删除日志");
				GeneralUtils.deleteLogFile();
				GeneralUtils.logBuffer = "";
			} else if (GameConfig.dataCache.pendingCommand == 0) {
				System.out.println("显示日志");
				if (logVisible == 0) {
					GeneralUtils.logBuffer = "";
					logVisible = 1;
				} else {
					logVisible = 0;
				}
			}
			GameConfig.dataCache.clearCommand();
			GameConfig.dataCache.pendingCommand = -1;
		}
		// Game logic and SmsOrder key handling are paused while the overlay shows.
		if (logVisible == 0) {
			if (SmsOrder.current == null) {
				GameMain.updateFrame();
			} else {
				int event = GameConfig.dataCache.getKeyState(KeyHandler.MODE_A);
				SmsOrder.current.onKeyEvent(event);
			}
		}
		GameConfig.totalTime += 1;
		Cooldown conn = GameMain.scheduler;
		// While the scheduler cooldown is active, its timeout drains by baseTime each tick and
		// netLevel is held at limitB plus value. For example, 100 ms draining by 40 goes to 60,
		// then 20, then -20, which clears the cooldown and restores limitB.
		if (conn.active == 1) {
			conn.timeoutMs -= GameConfig.baseTime;
			if (conn.timeoutMs <= 0) {
				conn.active = 0;
				conn.value = 0;
				GameConfig.netLevel = GameConfig.limitB;
			} else {
				GameConfig.netLevel = GameConfig.limitB + conn.value;
			}
		}
	}

	// 监测最高内存
	public static void updatePeakMemory() {
		// Despite its name this holds free heap in KB, so peakMemory keeps the highest free amount
		// seen.
		long totalMemory = Runtime.getRuntime().freeMemory() / 1024;
		peakMemory = peakMemory >= totalMemory ? peakMemory : totalMemory;
	}

	@Override
	public final boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		// Menu and back are consumed here with ret left true. Menu calls ImageSaver.markSaveDone;
		// drawSurface captures a screenshot whenever ImageSaver.saveDone is 1. Back posts message
		// 3 for the exit dialog.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			// 菜单截图功能
			GeneralUtils.logIfEnabled(4, "menu 截图");
			ImageSaver.markSaveDone();
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			GeneralUtils.logIfEnabled(4, "menu back退出按键");
			Midlet.sendMessage(3);
		} else {
			// other keys spell the log commands (KeyHandler.pendingCommand, run by updateGame)
			GameConfig.dataCache.recordKey(keyCode);
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}

	@Override
	public final boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// The action's high byte holds the pointer index, so the coordinates and id belong to the
		// pointer that changed.
		int index = event.getAction() >> 8;
		float x = event.getX(index);
		float y = event.getY(index);
		// map to the input handler's codes: 2 down, 4 up, 16 move
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_MOVE:
			action = 16;
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
		case MotionEvent.ACTION_DOWN:
		case 261:
			action = 2;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		case 262:
			action = 4;
			break;
		default:
			break;
		}
		int pointerId = event.getPointerId(index);
		// Only pointer ids 0 and 1 reach InputHandler. Every event returns true, so the rest of
		// the gesture keeps arriving.
		if (pointerId < 2) {
			InputHandler.dispatchInput(action, (int) x, (int) y, pointerId,
					event, (byte) 0);
		}
		return true;
	}

	@Override
	public final void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		GeneralUtils.logIfEnabled(4, "canvas surfaceChanged");
	}

	@Override
	public final void surfaceCreated(SurfaceHolder holder) {
		surfaceReady = 1;
		GeneralUtils.logIfEnabled(4, "canvas surfaceCreated");
		GameView.holder = holder;
	}

	@Override
	public final void surfaceDestroyed(SurfaceHolder holder) {
		surfaceReady = 0;
		GeneralUtils.logIfEnabled(4, "canvas surfaceDestroyed");
	}

	public final void drawSurface() {
		if (surfaceReady == 0) {
			return;
		}
		if (GameView.holder == null) {
			return;
		}
		// A canvas left locked by an earlier frame is posted first, so the holder is unlocked
		// before the next lock.
		if (currentCanvas != null) {
			holder.unlockCanvasAndPost(currentCanvas);
			currentCanvas = null;
		}
		Canvas c = null;
		try {
			c = GameView.holder.lockCanvas(null);
			// lockCanvas returns null while the surface is unavailable, and the frame is skipped.
			if (c == null) {
				return;
			}
			currentCanvas = c;
			graphics.canvas = c;
			// The screenshot path draws into an 800x480 offscreen bitmap, copies it to the screen
			// canvas and saves it as the current millis plus .png. It then clears the flag so only
			// one shot is taken.
			if (ImageSaver.saveDone == 1) {
				Bitmap bitmap = Bitmap.createBitmap(800, 480,
						Bitmap.Config.ARGB_8888);
				graphics.canvas = new Canvas(bitmap);
				drawFrame(graphics);
				graphics.canvas = c;
				Painter.drawBitmap(graphics,
						BitmapWrapper.wrap(bitmap), 0, 0, 0);
				ImageSaver.saveBitmap(bitmap, GeneralUtils.nowMillis()
						+ ".png");
				ImageSaver.saveDone = 0;
			} else {
				drawFrame(graphics);
			}

			GameView.holder.unlockCanvasAndPost(c);
			currentCanvas = null;
			// Clearing c stops the finally block from posting it twice; if drawing throws, finally
			// posts the still-locked canvas.
			c = null;

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				GameView.holder.unlockCanvasAndPost(c);
				currentCanvas = null;
			}
		}
	}
}
