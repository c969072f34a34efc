package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import game.data.ItemDef2;
import game.data.MonsterDef;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A task taken in the HUD's task list (HudMenu) is counted by the hero's kills
 * (BattleUnit.takeDamage, QuestTask.countKill) and then handed in there for the server's reward
 * (10090, 10099, reward 13); src/test/steps/task.txt plays it in the world.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TaskJobsTest {
	/**
	 * The rules the count rests on: only a task in progress counts, counter 0 the kills of its
	 * modelA monster and counter 1 those of modelB, each up to its target; all targets reached
	 * moves it to 4 (waiting to be handed in).
	 */
	@Test
	public void killsCountForATaskInProgressAndItsMonstersUpToTheTargets() {
		ItemDef2 def = new ItemDef2();
		def.examine = "#0 #1";
		def.options = new byte[] {2, 1, 0, 0, 0, 0};
		def.modelA = 100;
		def.modelB = 120;
		QuestTask task = new QuestTask(def);
		BattleUnit hero = new BattleUnit();
		hero.questTasks = new QuestTask[] {task};
		BattleUnit slime = unit(100), boss = unit(120), other = unit(5);

		task.state = 2;
		QuestTask.countKill(hero, slime);
		assertEquals("not taken yet", 0, task.counters[0]);

		task.state = 3;
		for (int i = 0; i < 3; i++) {
			QuestTask.countKill(hero, slime);
		}
		QuestTask.countKill(hero, other);
		assertEquals("(2/2) (0/1)", task.description());
		assertEquals(3, task.state);
		QuestTask.countKill(hero, boss);
		assertEquals("(2/2) (1/1)", task.description());
		assertEquals(4, task.state);
	}

	private static BattleUnit unit(int kind) {
		BattleUnit u = new BattleUnit();
		u.template = new MonsterDef();
		u.template.id = (short) kind;
		return u;
	}
}
