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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the start: in the world, MENU's 设置 row (on its fourth page: HudMenu shows four rows a
 * page and 更多) lists music, sound effects and vibration (GameConfig.displayTable, ServiceMenu); a row switches its setting, which applies at once (the music
 * stops, Midlet.vibrate keeps still) and is written by SaveManager.saveConfig to gameConfig.dat,
 * which loadConfig reads back as initGame does on the next start.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SettingsJobTest extends HostedTest {
	@Test
	public void settingsAreSwitchedKeptAndApplied() throws Exception {
		host = Host.inWorld();
		host.menu(13);
		// music off, then vibration off; the list shows again after each
		host.choose(0);
		host.choose(2);
		host.until(() -> ServiceMenu.open != null);
		assertArrayEquals(new byte[][] { { 0, 0 }, { 1, 0 }, { 0, 0 } }, GameConfig.displayTable);
		assertEquals(0, SoundPlayer.bgmEnabled);
		assertEquals(1, SoundPlayer.effectEnabled);
		for (int i = 0; i < SoundPlayer.loopList.size; i++) {
			MediaPlayer music = ((SoundPlayer) SoundPlayer.loopList.items[i]).player;
			assertFalse(music != null && music.isPlaying());
		}
		Midlet.vibrate();
		assertFalse(shadowOf(Midlet.vibrator).isVibrating());

		// the next start reads them back
		GameConfig.displayTable = new byte[][] { { 1, 0 }, { 1, 0 }, { 1, 0 } };
		SaveManager.loadConfig();
		assertArrayEquals(new byte[][] { { 0, 0 }, { 1, 0 }, { 0, 0 } }, GameConfig.displayTable);

		// vibration on again
		host.choose(2);
		Midlet.vibrate();
		assertTrue(shadowOf(Midlet.vibrator).isVibrating());
		assertArrayEquals(new long[] { 0, 150 }, shadowOf(Midlet.vibrator).getPattern());

		// an empty settings file (a write cut short) is deleted and the settings stay
		File file = new File(new File(ByteStream.rootDir, ByteStream.cacheFolder), "gameConfig.dat");
		new java.io.FileOutputStream(file).close();
		SaveManager.loadConfig();
		assertFalse(file.exists());
		assertEquals(1, GameConfig.displayTable[2][0]);
	}
}
