package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: another user's character Bram holds the arena's first rank;
 * MENU's 竞技场 lists the ranks of 10012 and the revenge list, and Bram chosen there is challenged
 * (10056 with the hero's combat power, which beats his): the result screen (39) shows the reward
 * of 10020, and MENU's 排行榜 (10013, polled for) then puts Aria first.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ArenaJobTest extends HostedTest {
	@Test
	public void aChallengeWonTakesTheRank() throws Exception {
		host = Host.inWorld("Bram");
		// the server's operator: Bram once took Aria's rank, so he is on her revenge list
		host.server.role("Aria").avengers.add(host.server.role("Bram").id);
		host.menu(2);
		host.until(() -> HudMenu.open != null && "竞技场".equals(HudMenu.open.message));
		assertArrayEquals(new String[] {"第1名 Bram", "第2名 Aria", "复仇 Bram"}, HudMenu.open.options);
		host.choose(2);
		host.until(() -> Host.onTop(39)
				&& DangleScreen.get(39).rewardBuffer != null);
		assertEquals(1, host.server.role("Aria").arenaRank);
		host.closeScreen();
		host.menu(3);
		host.until(() -> HudMenu.open != null && "排行榜".equals(HudMenu.open.message));
		assertEquals("1. Aria  1", HudMenu.open.options[0]);
	}
}
