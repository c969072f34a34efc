package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import engine.ByteStream;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A new character's first save comes with its first map change (through the village's exit);
 * from then on the autosave (SaveManager.tickAutoSave, once a minute of play) writes the hero's
 * save; uploadSave sends it (10063) to the server, which hands it back (10064) on the next start,
 * where loadGame reads it into the hero.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SaveJobTest extends HostedTest {
	@Test
	public void autosaveUploadAndReadBack() throws Exception {
		host = Host.inWorld();
		// the exit at tile (24, 7) leads to the field (map 2)
		BattleUnit.hero.strengthenLockEnd = 4321;
		host.toTheField();
		File save = new File(new File(ByteStream.rootDir, ByteStream.cacheFolder),
				SaveManager.saveFileName(SaveManager.saveSlot));
		save.delete();
		// a minute of play has gone by
		SaveManager.autoSaveElapsed = SaveManager.autoSaveInterval;
		host.until(save::exists);
		assertTrue(SaveManager.autoSaveElapsed < SaveManager.autoSaveInterval);

		// from here this thread drives the game's connection, as the frame loop would
		Midlet.gameView.gameThread.shutdown();
		Midlet.gameView.gameThread.join(10000);
		assertEquals(1, AggroManager.uploadSave());
		for (int i = 0; i < 500 && host.server.role("Aria").save == null; i++) {
			synchronized (host) {
				host.wait(10);
			}
		}
		assertTrue(host.server.role("Aria").save.length > 0);

		// the next start: the local file is gone, the cloud save comes back and is read in
		BattleUnit.hero.strengthenLockEnd = 0;
		assertTrue(save.delete());
		assertEquals(1, AggroManager.requestSave());
		for (int i = 0; i < 500 && !save.exists(); i++) {
			AggroManager.processIncoming();
			synchronized (host) {
				host.wait(10);
			}
		}
		assertEquals(1, SaveManager.loadGame());
		assertEquals(4321, BattleUnit.hero.strengthenLockEnd);
		assertEquals("Aria", BattleUnit.hero.displayName);
		assertFalse(BattleUnit.hero.skills.size == 0);
	}
}
