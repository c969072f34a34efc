package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.data.EntityGroup;

/**
 * From the program's start: another user's character Bram on the server; the village's load
 * asks for the characters to show (10036), MENU's 玩家 lists Bram, and chosen he is asked for
 * (10057) and put on the map; shown, he is no longer listed, and 玩家 finds nobody.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class PlayersJobTest extends HostedTest {
	@Test
	public void otherPlayersAreListedAndShownOnce() throws Exception {
		host = Host.inWorld("Bram");
		host.until(() -> AggroManager.mailListA.size == 1);
		host.menu(12);
		assertEquals("Bram", ServiceMenu.open.options[0]);
		int id = ((EntityGroup) AggroManager.mailListA.items[0]).id;
		// chosen: asked for (10057) and put on the map; then nobody else is listed
		host.choose(0);
		host.until(() -> AggroManager.mailListB.size == 1 && ((BattleUnit) AggroManager.mailListB.items[0]).lastHitIndex == id);
		host.menu(12);
		host.dismiss("附近没有其他玩家");
	}
}
