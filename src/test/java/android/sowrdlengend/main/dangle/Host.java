package android.sowrdlengend.main.dangle;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import standin.GameServer;

/**
 * The host's part of a run under Robolectric: the game-server stand-in on 127.0.0.1, Midlet
 * started as Android starts it, and the window surface. Robolectric's surface gives no canvas, so
 * this holder hands GameView.drawSurface a canvas on a bitmap and keeps each posted frame.
 */
final class Host extends ShadowSurfaceView.FakeSurfaceHolder {
	/** The port the shipped settings (800x480/cfg/*.ini) point at. */
	static final int PORT = 15089;

	GameServer server;
	private int width = 800, height = 480;
	private Bitmap drawing, shown, first;
	private Canvas canvas;
	private int frames;

	/** Port 0 puts the stand-in on a free port, for tests that several runs on one machine share. */
	static Host start(int port) throws Exception {
		Host host = new Host();
		host.server = new GameServer(null);
		host.server.start(port);
		// the speakers: every sound plays as a silent clip
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		Robolectric.buildActivity(Midlet.class).create().start().resume();
		// the window's surface is ready: from now on the frame thread draws into it
		Midlet.gameView.surfaceCreated(host);
		host.waitFrames(1);
		return host;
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
		}
		notifyAll();
	}

	/** Lets n more frames be posted, running the main looper meanwhile; false on a 60 s timeout. */
	boolean waitFrames(int n) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		int target;
		synchronized (this) {
			target = frames + n;
		}
		while (System.currentTimeMillis() < end) {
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
		return "mode " + GameMain.gameMode + ", screen " + (top == null ? "none" : "" + top.screenId);
	}
}
