package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The lottery from the program's start: MENU's 抽奖 lists tb_runelottery's lotteries (10039 says
 * which cool down). Without the diamonds a draw is refused (抽奖失败) and gives nothing; with them it
 * draws (10040) and its prize, a rune, comes as the lottery's reward (12), whose OK puts it in the rune grid.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class LotteryJobTest extends HostedTest {
	@Test
	public void aDrawNeedsTheDiamondsAndBringsItsPrize() throws Exception {
		host = Host.inWorld();
		int before = runes();
		host.menu(15);
		assertEquals("符文抽奖 20钻石", ServiceMenu.open.options[0]);
		host.choose(0);
		host.until(() -> Host.shows(null, 52));
		assertEquals(before, runes());
		host.server.role("Aria").diamonds = 20;
		host.menu(15);
		host.choose(0);
		host.tapOk();
		host.until(() -> runes() == before + 1);
		assertEquals(0, BattleUnit.hero.getDiamond());
	}

	/** The hero's 攻击符文 (rune 6001) in its rune grid. */
	static int runes() {
		return BattleUnit.hero.countItems(6001, (byte) 0, (byte) 0, (byte) 1, (byte) 0);
	}
}
