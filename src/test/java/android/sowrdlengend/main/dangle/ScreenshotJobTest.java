package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.KeyEvent;

import engine.ByteStream;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The menu key (GameView.onKeyDown, ImageSaver) makes the next frame be drawn into an
 * 800x480 bitmap that is shown and saved as a PNG into the cache folder; only while the
 * screenshot switch (ImageSaver.saveEnabled) is on.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ScreenshotJobTest extends HostedTest {
	@Test
	public void menuKeySavesTheScreenAsPng() throws Exception {
		host = Host.start(0);
		host.untilTitle();
		host.waitFrames(3);
		File cache = new File(ByteStream.rootDir, ByteStream.cacheFolder);

		// the shipped build keeps the switch off: the key saves nothing
		menuKey();
		assertEquals(0, cache.listFiles((d, name) -> name.endsWith(".png")).length);

		ImageSaver.saveEnabled = 1;
		menuKey();
		File[] shots = cache.listFiles((d, name) -> name.endsWith(".png"));
		assertEquals(1, shots.length);
		byte[] png = Files.readAllBytes(shots[0].toPath());
		Bitmap shot = BitmapFactory.decodeByteArray(png, 0, png.length);
		assertEquals(800, shot.getWidth());
		assertEquals(480, shot.getHeight());
		// the title screen as shown: its green START button and the black around it
		Bitmap shown = host.frame(false);
		assertEquals(shown.getPixel(400, 350), shot.getPixel(400, 350));
		assertEquals(shown.getPixel(50, 400), shot.getPixel(50, 400));
		assertEquals(0, ImageSaver.saveDone);
	}

	private void menuKey() throws Exception {
		Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		host.waitFrames(3);
	}
}
