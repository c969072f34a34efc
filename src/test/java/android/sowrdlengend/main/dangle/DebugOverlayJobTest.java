package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.KeyEvent;

import engine.ByteStream;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Keys 0,0,0,0,1 (KeyHandler.pendingCommand 0) toggle the log overlay that GameView.drawFrame
 * draws instead of the game, 1,1,1,1,0 (command 1) delete the log file; GameMain.exitFlag draws
 * the memory graph over the top of the screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DebugOverlayJobTest extends HostedTest {
	@Test
	public void keysToggleTheLogOverlayAndDeleteTheLog() throws Exception {
		host = Host.start(0);
		host.untilTitle();
		host.waitFrames(3);
		// Three frames pass first so the title is drawn; not being black shows the overlay is not
		// yet covering it.
		int start = host.frame(false).getPixel(400, 350);
		assertNotEquals(Color.BLACK, start);

		// a slip (0,0,0,1) does nothing; the 0 that follows completes 0,0,0,0,1 from the fourth 0 on
		keys(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1);
		// Four keys that make no full command leave the overlay off (0).
		assertEquals(0, GameView.logVisible);
		keys(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1);
		assertEquals(1, GameView.logVisible);
		// The overlay is drawn instead of the game, so the title's pixel turns black.
		assertEquals(Color.BLACK, host.frame(false).getPixel(400, 350));

		// the log a DEBUG_WRITE run leaves in the cache folder
		File log = new File(new File(ByteStream.rootDir, ByteStream.cacheFolder), "cosmoslog.txt");
		// The file is written here only so that its removal by the delete command can be seen.
		try (FileWriter w = new FileWriter(log)) {
			w.write("[2026-1-1 0:0:0]midlet onPause\n");
		}
		keys(KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_0);
		assertFalse(log.exists());
		// The delete command does not toggle the overlay; it stays at 1.
		assertEquals(1, GameView.logVisible);

		keys(KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_1);
		assertEquals(0, GameView.logVisible);
		// Toggling a second time brings back exactly the title pixel sampled at the start.
		assertEquals(start, host.frame(false).getPixel(400, 350));

		GameMain.exitFlag = 1;
		host.waitFrames(10);
		assertTrue("no memory graph", hasPixel(host.frame(false), 0xFFFEFEFE, 60));
	}

	/**
	 * Each code goes in as a down and an up event, then three frames pass so the command is
	 * handled before the caller asserts.
	 */
	private void keys(int... codes) throws Exception {
		for (int code : codes) {
			Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		host.waitFrames(3);
	}

	/**
	 * Scans the given rows top to bottom and returns at the first exact match, false if none.
	 */
	private static boolean hasPixel(Bitmap frame, int colour, int rows) {
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) == colour) {
					return true;
				}
			}
		}
		return false;
	}
}
