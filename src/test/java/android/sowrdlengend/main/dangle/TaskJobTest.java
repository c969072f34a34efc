package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.table.GameMap;

/**
 * From the program's start: the chief offers task 1; TASK, its row, shows the offer in its
 * panel (接受任务, the description and the rewards) with OK inside, which takes it. In the field
 * the hero kills its slimes (tb_boss, class 120) with the attack key, each counted (n/3); at three
 * TASK hands it in (10090, 10099) and the server's reward (13) reaches the hero: 50 exp and two
 * potions.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TaskJobTest extends HostedTest {
	@Test
	public void theChiefsTaskIsTakenPlayedAndHandedIn() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		host.takeTheChiefsTask();
		host.tapOk();
		// the chief's gift: two potions
		host.until(() -> Host.count(4006) == 2);
		QuestTask task = QuestTask.findTask(hero, 1);
		host.tap(436, 28);
		host.choose(0);
		host.until(() -> Notifier.currentTop() != null && Notifier.currentTop().type == 9);
		Notifier offer = Notifier.currentTop();
		// the panel of the UI sheet, and its OK inside it
		assertEquals(600, offer.width);
		assertEquals(380, offer.height);
		host.tapOk();
		host.until(() -> task.state == 3);

		host.toTheField();
		host.skipTalk();
		for (int kill = 1; kill <= 3; kill++) {
			BattleUnit slime = Host.unitOfClass(120);
			host.until(() -> {
				try {
					GameMap map = GameMap.current;
					host.tap(slime.posX - map.offsetX + 16, slime.posY - map.offsetY + 16);
					host.tap(Host.ATK_X, Host.ATK_Y);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				return slime.getStat(2) == 0;
			});
			assertEquals("击败3只史莱姆(" + kill + "/3)后回报村长", task.description());
		}
		assertEquals(4, task.state);

		int exp = hero.getExp(), potions = Host.count(4006), gold = hero.getGold();
		host.tap(436, 28);
		host.choose(0);
		host.until(() -> Notifier.currentTop() != null && Notifier.currentTop().type == 18);
		host.tapOk();
		host.until(() -> Host.count(4006) == potions + 2);
		assertEquals(exp + 50, hero.getExp());
		assertEquals(gold + 100, hero.getGold());
		assertTrue(task.state >= 5);
	}
}
