package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import engine.SoundPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Midlet.onPause stops the frame thread and the sound, onResume (InputHandler.onResume) lets
 * them go on; turning the screen back to landscape restarts GameView's phase timer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PauseResumeJobTest extends HostedTest {
	@Test
	public void pauseStopsFramesAndSoundResumeAndRotateGoOn() throws Exception {
		host = Host.start(0);
		host.untilTitle();
		host.waitFrames(3);
		// the title music of screen 62
		MediaPlayer music = ((SoundPlayer) SoundPlayer.loopList.items[0]).player;
		assertTrue(music.isPlaying());

		host.midlet.pause();
		assertTrue(Midlet.gameView.gameThread.paused);
		assertFalse(music.isPlaying());
		Bitmap last = host.frame(false);
		// 300 ms of real time (a posted frame would wake this wait early)
		synchronized (host) {
			host.wait(300);
		}
		assertSame("a paused game drew a frame", last, host.frame(false));
		// a second pause finds the game paused already and changes nothing
		Midlet.instance.onPause();
		assertEquals(1, Midlet.paused);

		host.midlet.resume();
		assertFalse(Midlet.gameView.gameThread.paused);
		assertTrue(music.isPlaying());
		assertTrue(host.waitFrames(2));

		host.midlet.configurationChange(turned(Configuration.ORIENTATION_PORTRAIT));
		assertEquals(0, Midlet.instance.orientationFlag);
		host.midlet.configurationChange(turned(Configuration.ORIENTATION_LANDSCAPE));
		assertEquals(1, Midlet.instance.orientationFlag);
		// the phase timer whose messages 10 and 11 halve and restore the surface
		assertEquals(1, GameView.phase);
	}

	private static Configuration turned(int orientation) {
		Configuration c = new Configuration(Midlet.instance.getResources().getConfiguration());
		c.orientation = orientation;
		return c;
	}
}
