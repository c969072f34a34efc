package android.sowrdlengend.main.dangle;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J20 from the program's start: at the village chief the attack key talks (script 120 through
 * ScriptEngine: Dialog, its question), and yes takes his task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TalkJobTest {
	private static final int ATK_X = 728, ATK_Y = 420;
	private Host host;

	@After
	public void stop() throws Exception {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void theChiefTalksAndOffersHisTask() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		// at the chief's cell (6, 5) the attack key talks: script 120's talk, its question and, on
		// yes, task 1
		host.tap(Host.at(6), Host.at(5));
		host.until(() -> hero.posX == 6 * 32 && hero.posY == 5 * 32);
		host.tap(ATK_X, ATK_Y);
		host.until(() -> GameMain.spriteList.size > 0 && GameMain.spriteList.items[0] instanceof Dialog);
		host.tap(750, 460);
		host.until(() -> GameMain.spriteList.size > 0 && GameMain.spriteList.items[0] instanceof Notifier);
		host.tap(168, 268);
		host.until(() -> QuestTask.findTask(hero, 1) != null);
	}
}
