package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J23's runes from the program's start: the rune lottery's prize (攻击符文) goes to the rune grid;
 * MENU's 符文 lists it, and chosen it is set into a free open rune hole (BattleUtils.addUnit),
 * adding its damage; chosen again it is refused as set already (已经被装备在符文孔上了).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RuneJobTest extends HostedTest {
	@Test
	public void aRuneWonIsSetIntoAHole() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		host.server.role("Aria").diamonds = 20;
		host.menu(15);
		host.choose(0);
		host.tapOk();
		host.until(() -> LotteryJobTest.runes() == 1);
		int damage = hero.getStat(15);
		host.menu(19);
		assertArrayEquals(new Object[] {"攻击符文"}, ServiceMenu.open.options);
		host.choose(0);
		host.until(() -> ServiceMenu.open != null && "攻击符文 已镶嵌".equals(ServiceMenu.open.options[0]));
		assertEquals(damage + 5, hero.getStat(15));
		host.choose(0);
		host.until(() -> Host.shows(null, 77));
	}
}
