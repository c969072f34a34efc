/*
 * Game loop thread: after one initGame call, each pass updates the game, steps a two-phase surface
 * resize timer, draws, records timings in GameConfig's 30-slot ring, and sleeps so a frame lasts
 * about GameConfig.limit ms. It runs until shutdown sets stopped, and while paused it skips update
 * and draw.
 */
package android.sowrdlengend.main.dangle;

import android.os.Looper;
import android.util.Log;
import app.table.GameConfig;
import engine.GeneralUtils;

public final class GameThread extends Thread {
	public GameView game;
	public volatile boolean paused = false;
	public volatile boolean stopped = false;

	public GameThread(GameView gameView) {
		game = gameView;
	}

	public final void shutdown() {
		stopped = true;
	}

	@Override
	public final void run() {
		long waitTime = 0;
		long currentTime = GeneralUtils.nowMillis();
		long lastFrameTime = 0;
		Looper.prepare();
		while (!stopped) {
			if (paused) {
				continue;
			}
			if (game.initState == 0) {
				game.initGame();
				game.initState = 1;
				continue;
			}
			if (waitTime != 0) {
				currentTime = GeneralUtils.nowMillis();
			}
			// Milliseconds since the previous frame began. The first pass (lastFrameTime 0) and
			// clock jumps fall outside 0..10000 and are stored as 1.
			long fps = GeneralUtils.nowMillis() - lastFrameTime;
			if (fps < 0) {
				fps = 1;
			}
			if (fps > 10000) {
				fps = 1;
			}
			GameConfig.layers[1][GameConfig.mode] = fps;
			lastFrameTime = GeneralUtils.nowMillis();
			GameView.updateGame();
			// Phase 1 counts phaseTimer down by the last frame's time, then posts message 10 and
			// starts phase 2 with 1500 ms. Phase 2 then posts 11 and returns to 0.
			if (GameView.phase == 1) {
				if (GameView.phaseTimer <= 0) {
					Midlet.sendMessage(10);
					GameView.phase++;
					GameView.phaseTimer = 1500;
				} else {
					GameView.phaseTimer -= GameConfig.lastTime;
				}
			} else if (GameView.phase == 2) {
				if (GameView.phaseTimer <= 0) {
					Midlet.sendMessage(11);
					GameView.phase = 0;
					GameView.phaseTimer = 1500;
				} else {
					GameView.phaseTimer -= GameConfig.lastTime;
				}
			}
			game.drawSurface();
			waitTime = GeneralUtils.nowMillis() - currentTime;
			if (waitTime < 0) {
				waitTime = 1;
			}
			if (waitTime > 100000) {
				waitTime = 1;
			}
			GameConfig.layers[0][GameConfig.mode] = waitTime;
			GameConfig.mode++;
			if (GameConfig.mode >= 30) {
				GameConfig.mode = 0;
			}
			GameConfig.startTime = GameConfig.endTime;
			GameConfig.endTime += waitTime;
			// startTime is the previous endTime, so lastTime equals this frame's waitTime. Only
			// when soundEnabled is 1 is baseTime capped at limit.
			GameConfig.lastTime = GameConfig.baseTime =
					GameConfig.endTime - GameConfig.startTime;
			if (GameMain.soundEnabled == 1) {
				GameConfig.baseTime =
						GameConfig.baseTime > GameConfig.limit ? GameConfig.limit
								: GameConfig.baseTime;
			}
			// For example, with limit 50 a 30 ms frame sleeps 20 ms. Frames at or over limit skip
			// sleeping, and a gap over 5 s becomes sleep(0).
			long sleepTime = GameConfig.limit - waitTime;
			if (sleepTime <= 0)
				continue;
			if (sleepTime > 5000)
				sleepTime = 0;
			try {
				sleep(sleepTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		Log.v("COSMOS", "GameThread" + " 关闭线程thread out");
	}
}
