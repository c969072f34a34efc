package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.data.ShopConfig;

/**
 * The gold exchange from the program's start: MENU's 兑换金币 lists the exchanges the server
 * priced at the start (10032). The first free one gives its gold (10033) and counts; taken again
 * it is refused (今天已经领取过), as the paid one is without the diamonds (钻石数量不足), and
 * neither gives gold.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ExchangeJobTest extends HostedTest {
	@Test
	public void aFreeExchangeGivesGoldOnceAndAPaidOneNeedsDiamonds() throws Exception {
		host = Host.inWorld();
		int gold = BattleUnit.hero.getGold();
		host.menu(14);
		assertEquals("免费兑换 1000金币 0/1", ServiceMenu.open.options[0]);
		host.choose(0);
		host.until(() -> ShopConfig.freeCountA == 1);
		assertEquals(gold + 1000, BattleUnit.hero.getGold());
		host.menu(14);
		host.choose(0);
		host.until(() -> Host.shows(null, 46));
		host.menu(14);
		host.choose(2);
		host.until(() -> Host.shows(null, 47));
		assertEquals(gold + 1000, BattleUnit.hero.getGold());
	}
}
