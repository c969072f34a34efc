package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;

import app.table.GameConfig;
import engine.ByteStream;
import engine.SoundPlayer;

import java.io.File;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J34: the settings (GameConfig.displayTable rows: music, sound effects, vibration) written by
 * SaveManager.saveConfig to gameConfig.dat are read back by loadConfig, as initGame does on the
 * next start, and applied: the music stops, Midlet.vibrate keeps still.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsJobTest {
	private Host host;

	@After
	public void stop() throws Exception {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void settingsAreKeptAndApplied() throws Exception {
		host = Host.start(0);
		while (GameMain.gameMode != 2) {
			assertTrue(host.waitFrames(1));
		}
		host.waitFrames(3);
		MediaPlayer music = ((SoundPlayer) SoundPlayer.loopList.items[0]).player;
		assertTrue(music.isPlaying());

		// music off, sound effects on, vibration off; then the next start's defaults
		GameConfig.displayTable[0][0] = 0;
		GameConfig.displayTable[2][0] = 0;
		SaveManager.saveConfig();
		GameConfig.displayTable = new byte[][] { { 1, 0 }, { 1, 0 }, { 1, 0 } };
		SaveManager.loadConfig();
		assertArrayEquals(new byte[][] { { 0, 0 }, { 1, 0 }, { 0, 0 } }, GameConfig.displayTable);
		assertEquals(0, SoundPlayer.bgmEnabled);
		assertEquals(1, SoundPlayer.effectEnabled);
		assertFalse(music.isPlaying());
		Midlet.vibrate();
		assertFalse(shadowOf(Midlet.vibrator).isVibrating());

		// music and vibration on again
		GameConfig.displayTable[0][0] = 1;
		GameConfig.displayTable[2][0] = 1;
		GameConfig.applyDisplayConfig();
		assertTrue(music.isPlaying());
		Midlet.vibrate();
		assertTrue(shadowOf(Midlet.vibrator).isVibrating());
		assertArrayEquals(new long[] { 0, 150 }, shadowOf(Midlet.vibrator).getPattern());

		// an empty settings file (a write cut short) is deleted and the settings stay
		File file = new File(new File(ByteStream.rootDir, ByteStream.cacheFolder), "gameConfig.dat");
		new java.io.FileOutputStream(file).close();
		SaveManager.loadConfig();
		assertFalse(file.exists());
		assertEquals(1, GameConfig.displayTable[0][0]);
	}
}
