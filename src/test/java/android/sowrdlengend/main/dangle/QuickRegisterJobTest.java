package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServer;

/**
 * The build without the platform (DorrevikSdk.initStep 0): its title (screen 2) goes to the
 * server list at once; with no account (the account field still the default) the game server
 * registers one with a character (10105), which enters the game and is the hero of a new game.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class QuickRegisterJobTest extends HostedTest {
	@Test
	public void withoutAnAccountQuickRegisterEntersTheWorld() throws Exception {
		DorrevikSdk.initStep = 0;
		host = Host.start(0);
		host.until(() -> Host.onTop(2));
		host.tap(400, 350);
		host.until(() -> DangleScreen.getCurrent().phase == 4);
		host.tap(400, 220);
		host.until(() -> GameMain.gameMode == 3 && LoadingScreen.loadingActive == 0 && BattleUnit.hero != null);

		assertTrue(AggroManager.loginId, AggroManager.loginId.startsWith("guest"));
		GameServer.Role role = host.server.role(BattleUnit.hero.roleName);
		assertEquals(role.id, BattleUnit.hero.lastHitIndex);
		assertEquals(1, AggroManager.gameReady);
	}
}
