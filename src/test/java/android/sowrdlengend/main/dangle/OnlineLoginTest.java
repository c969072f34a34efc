package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import game.data.ServerEntry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServer;

/**
 * Over loopback: the client's own AggroManager requests against the game-server stand-in,
 * each under a wait dialog (Notifier type 17) that the reply completes, with processIncoming
 * driven on one thread as the frame loop drives it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class OnlineLoginTest extends HostedTest {
	private GameServer server;

	@Before
	public void start() throws Exception {
		// the program as it starts, up to its first screen; then its frame thread stops and this
		// thread drives processIncoming instead, so requests and replies share one thread
		host = Host.start(0);
		host.untilTitle();
		Midlet.gameView.gameThread.shutdown();
		Midlet.gameView.gameThread.join(10000);
		server = host.server;
		AggroManager.gameReady = 0;
	}

	@After
	public void disconnect() throws Exception {
		AggroManager.disconnect();
		AggroManager.resourceChannel.close();
	}

	/** Opens a wait dialog, runs the request and the frame loop's processIncoming until a result. */
	private static int request(java.util.function.IntSupplier send) throws Exception {
		Notifier wait = Notifier.createWaiting("", 0, 0);
		assertEquals(1, send.getAsInt());
		long end = System.currentTimeMillis() + 5000;
		while (wait.result == -1 && System.currentTimeMillis() < end) {
			AggroManager.processIncoming();
			Thread.sleep(5);
		}
		int result = wait.result;
		wait.release();
		return result;
	}

	@Test
	public void serverListLoginCreateAndEnter() throws Exception {
		assertEquals(1, request(AggroManager::requestServerList));
		assertEquals("127.0.0.1:" + server.port(), ServerEntry.list[0].address);

		server.addAccount("alice", "secret");
		AggroManager.loginId = "alice";
		AggroManager.loginPassword = "wrong";
		assertEquals("wrong password refused", 0, request(AggroManager::loginCheck));
		AggroManager.loginPassword = "secret";
		assertEquals(1, request(AggroManager::loginCheck));
		assertEquals("no character yet", 0, AggroManager.loginBuffer.size);

		assertEquals(1, request(AggroManager::requestRoleInfo));
		String name = AggroManager.nameFieldName;
		assertEquals(1, request(() -> AggroManager.createRole(name)));
		assertEquals(name, AggroManager.savedFileName);
		assertEquals(server.role(name).id, AggroManager.savedFileIndex);

		assertEquals(1, request(() -> AggroManager.enterGame(AggroManager.loginId, AggroManager.loginPassword,
				AggroManager.savedFileName)));
		assertEquals(1, AggroManager.gameReady);
		assertEquals(server.role(name).slot, AggroManager.savedFileIndex);
	}
}
