package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import engine.Rect2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: MENU's 背包 lists the bag, and an item's list strengthens it
 * (without a weapon stone 强化石不足, without the gold 金币不足; with both, the stone and the gold are spent), advances it (two stones: the
 * item it advances to, as strong), sells it for its price (10094) or discards it (10092), but not while it is
 * equipped (该物品被装备中). A bag of twelve is listed a page at a time (更多), its title and YES/NO in the view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class BagJobTest extends HostedTest {
	@Test
	public void anItemIsStrengthenedAdvancedSoldAndDiscarded() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		Item[] others = new Item[11];
		for (int i = 0; i < others.length; i++) {
			others[i] = Host.give(1002, 1);
		}
		// the twelfth row: the list's third page
		Item sword = Host.give(1001, 1);
		host.menu(17);
		host.until(() -> ServiceMenu.open != null && ServiceMenu.open.regions.getRegionBounds(2).width > 2);
		Rect2 yes = ServiceMenu.open.regions.getRegionBounds(0);
		Rect2 no = ServiceMenu.open.regions.getRegionBounds(2);
		assertTrue(ServiceMenu.open.y >= 0 && yes.top + yes.height <= 480 && no.top + no.height <= 480);
		// the page's last row (更多) lies wholly above YES/NO
		Rect2 more = ServiceMenu.open.regions.getRegionBounds(3 + HudMenu.PAGE_ROWS);
		assertTrue(more.top + more.height <= Math.min(yes.top, no.top));
		host.act(sword, 0);
		host.until(() -> Host.shows(null, 12));
		Host.give(4012, 3);
		// a new character has no gold
		host.act(sword, 0);
		host.until(() -> Host.shows(null, 13));
		int gold = 1000;
		hero.addGold(gold);
		host.act(sword, 0);
		host.until(() -> sword.getStrengthen() == 1);
		assertEquals(2, Host.count(4012));
		assertEquals(gold - 50, hero.getGold());
		host.until(() -> Notifier.currentTop() != null && ("背包 金币" + (gold - 50)).equals(Notifier.currentTop().message));
		host.act(sword, 1);
		host.until(() -> Host.count(2001) == 1);
		assertEquals(0, Host.count(1001));
		Item next = null;
		for (Item held : hero.bagPages[0]) {
			next = held != null && Item.getKeyId(held) == 2001 ? held : next;
		}
		assertEquals(1, next.getStrengthen());
		hero.setSlotItem(0, next, 0);
		host.act(next, 3);
		host.until(() -> Host.shows(null, 70));
		hero.setSlotItem(0, null, 0);
		host.act(next, 3);
		host.until(() -> Host.count(2001) == 0);
		assertTrue(host.server.role("Aria").marks.contains("10092:2001"));
		host.act(others[7], 2);
		host.until(() -> Host.count(1002) == 10);
		assertTrue(host.server.role("Aria").marks.contains("10094:1002"));
	}
}
