package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The runes from the program's start: the rune lottery's prize (攻击符文) goes to the rune grid;
 * MENU's 符文 lists it, and its 镶嵌 sets it into a free open rune hole (BattleUtils.addUnit),
 * adding its damage; again it is refused as set already (已经被装备在符文孔上了). Its 升级 feeds it
 * another rune: a level (tb_runeexgain), whose bonus adds to the damage, but none above the hero's.
 * The list's first row opens the next rune hole for its cost (10080), refused without it; the
 * second for diamonds (10044): 打开失败，钻石不够 without them, 打开成功 with.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RuneJobTest extends HostedTest {
	@Test
	public void aRuneWonIsSetIntoAHoleAndFedAndAHoleOpened() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		host.server.role("Aria").diamonds = 20;
		host.server.role("Aria").gold = 1000;
		hero.addGold(1000);
		host.menu(15);
		host.choose(0);
		host.tapOk();
		host.until(() -> LotteryJobTest.runes() == 1);
		Host.give(6001, 1);
		int damage = hero.getStat(15);
		host.menu(19);
		// the flip's price and percentage come with the list's first reply (10043)
		assertArrayEquals(new Object[] {"开启符文孔 3/6 100金币", "钻石开启符文孔", "攻击符文 Lv0", "攻击符文 Lv0"},
				ServiceMenu.open.options);
		host.choose(2);
		host.choose(0);
		host.until(() -> ServiceMenu.open != null && "攻击符文 Lv0 已镶嵌".equals(ServiceMenu.open.options[2]));
		assertEquals(damage + 5, hero.getStat(15));
		host.choose(2);
		host.choose(0);
		host.until(() -> Host.shows(null, 77));
		host.choose(2);
		host.choose(1);
		host.choose(0);
		host.until(() -> Host.shows(null, 31));
		assertArrayEquals(new Object[] {"开启符文孔 3/6 100金币", "钻石开启符文孔 20钻石 40%", "攻击符文 Lv1 已镶嵌"},
				ServiceMenu.open.options);
		assertEquals(damage + 7, hero.getStat(15));
		// a rune's level may not go above the hero's (level 1)
		Host.give(6001, 1);
		host.choose(2);
		host.choose(1);
		host.choose(0);
		host.until(() -> Host.shows(null, 30));
		assertEquals("攻击符文 Lv1 已镶嵌", ServiceMenu.open.options[2]);
		// the fourth hole for 100 gold (10080); the fifth costs 200 diamonds, which the hero lacks
		host.choose(0);
		host.until(() -> ServiceMenu.open != null && "开启符文孔 4/6 200钻石".equals(ServiceMenu.open.options[0]));
		assertEquals(900, hero.getGold());
		host.choose(0);
		host.until(() -> Host.shows(null, 47));
		// the fifth for 25 diamonds (10044), which the hero lacks too, and then has
		host.choose(1);
		host.until(() -> Host.shows(null, 81));
		host.server.role("Aria").diamonds = 25;
		host.choose(1);
		host.until(() -> Host.shows(null, 80));
		assertEquals("开启符文孔 5/6 300钻石", ServiceMenu.open.options[0]);
		assertEquals(0, hero.getDiamond());
	}
}
