package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import engine.ByteStream;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: signing in on the title (62) with a current client leads to the
 * data-file update (81), which checks each pack by MD5 against the update channel, fetches what
 * differs and opens 35.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DataFileUpdateJobTest extends HostedTest {
	private static final File UPDATE = new File("src/main/assets/update");
	private static final String[] PACKS = {"table.bin", "sptpg.bin", "map.bin", "spr.spr"};

	@Test
	public void dataFilesAreCheckedByMd5AndWhatDiffersIsDownloaded() throws Exception {
		// the cache starts empty; spr.spr is copied from the assets at start-up, the rest come down
		signInFromTitle();
		host.until(() -> Host.onTop(35));
		for (String name : PACKS) {
			assertArrayEquals(name, read(new File(UPDATE, name)), read(cache(name)));
		}
		// again, the test driving the frame loop: every file is current and nothing is fetched
		Midlet.gameView.gameThread.shutdown();
		Midlet.gameView.gameThread.join(10000);
		DangleScreen.resetUi(DangleScreen.getCurrent());
		AggroManager.fileBuffer = null;
		runUpdate();
		assertNull(AggroManager.fileBuffer);
		// a cached file that differs is fetched again, and only that one
		Files.write(cache("map.bin").toPath(), new byte[] {1, 2, 3});
		DangleScreen.resetUi(DangleScreen.getCurrent());
		runUpdate();
		assertArrayEquals(read(new File(UPDATE, "map.bin")), read(cache("map.bin")));
		assertEquals(cache("map.bin").length(), AggroManager.fileBuffer.length);
		// the sprites are read at start-up only: after a new spr.spr the game asks for a restart
		Files.write(cache("spr.spr").toPath(), new byte[] {1});
		DangleScreen.resetUi(DangleScreen.getCurrent());
		runUpdate();
		// (the restart notice is under the wait of 35's server list)
		assertEquals(22, ((Notifier) Notifier.queue.items[Notifier.queue.size - 2]).type);
	}

	/** The program up to its title, against the stand-in; then start touched and signed in. */
	private void signInFromTitle() throws Exception {
		host = Host.start(0);
		host.until(() -> Host.onTop(62));
		host.tap(400, 350);
		Play.signIn("player1", "123456");
	}

	/** Opens the update screen and runs the frame loop's update until it has gone on to 35. */
	private static void runUpdate() throws Exception {
		DangleScreen.create(DangleScreen.UPDATE_SCREEN, null, 0);
		long end = System.currentTimeMillis() + 30000;
		while (DangleScreen.getCurrent().screenId != 35) {
			assertTrue(System.currentTimeMillis() < end);
			GameView.updateGame();
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}

	private static File cache(String name) {
		return new File(ByteStream.rootDir + "/" + ByteStream.cacheFolder + "/" + name);
	}

	private static byte[] read(File f) throws Exception {
		return Files.readAllBytes(f.toPath());
	}
}
