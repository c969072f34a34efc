package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.table.GameConfig;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Midlet started as Android starts it reads the shipped settings, starts the frame thread,
 * runs initGame, goes through the logo steps of mode 1 and opens the first screen (62) in mode 2.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LaunchTest extends HostedTest {
	@Test
	public void launchReachesTheFirstScreen() throws Exception {
		// the launch makes no connection: the stand-in may take any free port
		host = Host.start(0);
		// the shipped settings were read: the view is their Width
		assertEquals(800, GameConfig.mapX);
		long end = System.currentTimeMillis() + 120000;
		while (GameMain.gameMode != 2 && System.currentTimeMillis() < end) {
			assertTrue(host.waitFrames(1));
		}
		assertEquals(2, GameMain.gameMode);
		host.waitFrames(3);
		assertNotNull(DangleScreen.getCurrent());
		assertEquals(62, DangleScreen.getCurrent().screenId);
		assertTrue("the logo is not drawn", colours(host.frame(true)) > 1);
		assertTrue("the first screen is blank", colours(host.frame(false)) > 16);
	}

	private static int colours(Bitmap frame) {
		Set<Integer> colours = new HashSet<Integer>();
		for (int y = 0; y < frame.getHeight(); y += 8) {
			for (int x = 0; x < frame.getWidth(); x += 8) {
				colours.add(frame.getPixel(x, y));
			}
		}
		return colours.size();
	}
}
