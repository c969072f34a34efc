package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J26's lottery from the program's start: MENU's 抽奖 lists tb_runelottery's lotteries (10039 says
 * which cool down). Without the diamonds a draw is refused (抽奖失败) and gives nothing; with them it
 * draws (10040) and its prize comes as the lottery's reward (12), whose OK puts it in the bag.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LotteryJobTest extends HostedTest {
	@Test
	public void aDrawNeedsTheDiamondsAndBringsItsPrize() throws Exception {
		host = Host.inWorld();
		int before = Host.count(4001);
		host.menu(15);
		assertEquals("符文抽奖 20钻石", ServiceMenu.open.options[0]);
		host.choose(0);
		host.until(() -> Host.shows(null, 52));
		assertEquals(before, Host.count(4001));
		host.server.role("Aria").diamonds = 20;
		host.menu(15);
		host.choose(0);
		host.tapOk();
		host.until(() -> Host.count(4001) == before + 1);
		assertEquals(0, BattleUnit.hero.getDiamond());
	}
}
