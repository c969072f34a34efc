package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From Midlet's start: the game server refuses the platform member's game account when
 * it holds another password, the flow stays before the game login, and BACK signs out of the
 * platform back to the title.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TitleJobsTest extends HostedTest {
	@Test
	public void aRefusedPasswordStopsBeforeTheGameAndBackSignsOut() throws Exception {
		host = Host.start(0);
		host.server.addAccount("dl10001", "another");
		host.untilTitle();
		host.tap(400, 350);
		host.until(() -> DorrevikSdk.loginState == 100);
		host.waitFrames(2);
		Play.signIn("player1", "123456");
		host.until(() -> Host.onTop(35)
				&& DangleScreen.getCurrent().phase == 4);
		host.tap(400, 220);
		// 10002 refused: loginId is not the member's, and the screen is idle again
		host.until(() -> DangleScreen.getCurrent().phase == 0);
		assertNotEquals("dl10001", AggroManager.loginId);
		assertEquals(0, AggroManager.gameReady);
		assertEquals(35, DangleScreen.getCurrent().screenId);

		host.tap(276, 398);
		host.until(() -> Host.onTop(62));
		assertEquals(1, DangleScreen.actionStack.size);
	}
}
