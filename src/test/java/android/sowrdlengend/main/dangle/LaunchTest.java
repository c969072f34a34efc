package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J1: Midlet started as Android starts it reads the shipped settings, starts the frame thread,
 * runs initGame, goes through the logo steps of mode 1 and opens the first screen (62) in mode 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LaunchTest {
	@Test
	public void launchReachesTheFirstScreen() throws Exception {
		Host host = Host.start();
		assertEquals(800, app.table.GameConfig.mapX);
		long end = System.currentTimeMillis() + 60000;
		while (GameMain.gameMode != 2 && System.currentTimeMillis() < end) {
			assertTrue(host.waitFrames(1));
		}
		assertEquals(2, GameMain.gameMode);
		host.waitFrames(3);
		assertNotNull(DangleScreen.getCurrent());
		assertEquals(62, DangleScreen.getCurrent().screenId);
		Bitmap frame = host.frame();
		Set<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < frame.getHeight(); y += 8) {
			for (int x = 0; x < frame.getWidth(); x += 8) {
				colours.add(frame.getPixel(x, y));
			}
		}
		assertTrue("frame is blank", colours.size() > 16);
	}
}
