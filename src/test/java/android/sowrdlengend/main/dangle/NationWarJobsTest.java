package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import java.util.function.IntSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The nation war screen (88, which the HUD's MENU opens in the world) over a logged-in
 * character: a side is chosen only while the war is being prepared (10126), the battlefield
 * cannot be entered before the war runs, and the screen's own poll (10125, every 10 s) shows the
 * war once the server starts it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class NationWarJobsTest extends HostedTest {
	/** Sends under a wait dialog, as the screens do, while the frame thread handles the reply. */
	private int request(IntSupplier send) throws Exception {
		Notifier wait = Notifier.createWaiting("", 0, 0);
		assertEquals(1, send.getAsInt());
		host.until(() -> wait.result != -1);
		int result = wait.result;
		wait.release();
		return result;
	}

	@Test
	public void sideChosenInThePreparationAndTheWarShownOnceItRuns() throws Exception {
		host = Host.start(0);
		host.untilTitle();
		host.server.prepareWar(600);
		host.server.addAccount("alice", "secret");
		AggroManager.loginId = "alice";
		AggroManager.loginPassword = "secret";
		assertEquals(1, request(AggroManager::loginCheck));
		assertEquals(1, request(AggroManager::requestRoleInfo));
		String name = AggroManager.nameFieldName;
		assertEquals(1, request(() -> AggroManager.createRole(name)));
		assertEquals(1, request(() -> AggroManager.enterGame(AggroManager.loginId, AggroManager.loginPassword, name)));

		DangleScreen.create(88, null, 0);
		host.until(() -> AggroManager.warModeA == 1 && DangleScreen.getCurrent().screenId == 88);

		// 进入 (the phase row) before the war runs, without a side: nothing is sent
		host.tap(400, 350);
		host.waitFrames(10);
		assertEquals(88, DangleScreen.getCurrent().screenId);
		assertEquals(0, AggroManager.warStateA);

		// 加入 of the attackers: the side comes back with the next poll
		host.tap(250, 278);
		host.until(() -> AggroManager.warStateA == 1);
		assertEquals(1, host.server.role(name).warSide);

		// the war starts: the screen's next poll shows it, with the battlefield open to the side
		host.server.startWar();
		// the screen polls every 10 s of game time (each frame's work time): they have gone by
		DangleScreen.getCurrent().counters[2] = 0;
		host.until(() -> AggroManager.warModeA == 2);
		assertEquals(1, AggroManager.warStateA);
		// 加入 of the defenders is no longer sent once the war runs
		host.tap(550, 278);
		host.waitFrames(10);
		assertEquals(1, host.server.role(name).warSide);
	}
}
