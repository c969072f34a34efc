package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: in MENU's 背包, 装备 wears the warrior's two-handed sword
 * (10093) and shows it on the hero (its look switch), but not the one-handed one
 * (您角色的职业不能使用该装备), 附魔 gives it an attribute and shows
 * its info box, 使用 drinks a potion of a stack (10095) only
 * when hp is not full; MENU's 合成 makes a weapon stone of three ores, and without them 素材不足.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EquipAndUseJobTest extends HostedTest {
	@Test
	public void aSwordIsWornAPotionDrunkAndAStoneCombined() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		Item sword = Host.give(1001, 1);
		Item greatSword = Host.give(2001, 1);
		Host.give(3001, 3);
		// a reward of three potions comes as one stack
		host.server.worldBoss(5, 4006, 3);
		host.until(() -> Notifier.currentTop() != null && "世界BOSS".equals(Notifier.currentTop().message));
		host.tapOk();
		host.until(() -> Host.count(4006) == 3);
		// ATK first: the next tap (MENU's) is not lost to its touch
		host.tap(728, 420);
		host.menu(17);
		host.act(sword, 4);
		host.until(() -> Host.shows(null, 104));
		int attack = hero.getStat(15);
		host.act(greatSword, 4);
		host.until(() -> hero.equipList[0] == greatSword);
		assertTrue(host.server.role("Aria").marks.contains("10093:2001"));
		// and shows it: its look (tb_changeequip row 3) puts frame 2 of the weapon's part on the hero
		assertEquals(2, hero.slots[0][1]);
		// worn, it adds its damage (30) and its attribute (damage 5 of tb_itemrareequip)
		assertEquals(attack + 30 + greatSword.attrs[1], hero.getStat(15));
		int crit = hero.getStat(17);
		host.act(greatSword, 6);
		host.until(() -> Notifier.currentTop() != null && Notifier.currentTop().type == 4);
		// 附魔: damage (1) or crit (9) of tb_enchant, worn at once
		int code = greatSword.attrs[0];
		assertTrue(code == 1 || code == 9);
		assertEquals(attack + 30 + greatSword.attrs[1], hero.getStat(15) + hero.getStat(17) - crit);
		host.tapOk();
		host.menu(17);
		Item potion = (Item) ServiceMenu.rows[Arrays.asList(ServiceMenu.open.options).indexOf("小红药 X 3")];
		host.act(potion, 5);
		host.until(() -> Host.shows(null, 33));
		int hp = hero.getMaxHp() - 60;
		hero.setStatValue(2, hp);
		host.act(potion, 5);
		host.until(() -> Host.count(4006) == 2);
		assertEquals(hp + 50, hero.getHp());
		assertTrue(host.server.role("Aria").marks.contains("10095:4006"));
		host.until(() -> Arrays.asList(ServiceMenu.open.options).contains("小红药 X 2"));
		host.tapButton(2);
		host.menu(18);
		host.choose(0);
		host.until(() -> Host.count(4012) == 1);
		assertEquals(0, Host.count(3001));
		host.choose(0);
		host.until(() -> Host.shows(null, 62));
		assertSame(greatSword, hero.equipList[0]);
	}
}
