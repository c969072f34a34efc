package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.table.ScriptEngine;

/**
 * From the program's start: the first time in the field the guide's step 3 (script 111) lets
 * only the HUD's attack key take touches; tapped, the step ends and the server hears of it
 * (10087). Then the script's timer (a TimedEvent) runs, and at its end the field's type 15
 * event shows its banner (script 112).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TutorialJobTest extends HostedTest {
	@Test
	public void theGuideStepLetsOnlyTheAttackKeyThroughThenTheTimerRunsItsEvent() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		host.toTheField();
		host.skipTalk();
		host.until(() -> Tutorial.current != null);
		assertEquals(15, Tutorial.current.tutorialId);
		// a tap on grass does not walk while the step waits
		int x = hero.posX, y = hero.posY;
		host.tap(Host.at(5), Host.at(12));
		host.waitFrames(30);
		assertEquals(x, hero.posX);
		assertEquals(y, hero.posY);
		host.tap(Host.ATK_X, Host.ATK_Y);
		host.until(() -> Tutorial.current == null && host.server.role("Aria").marks.contains("guide3"));
		assertEquals(0, ScriptEngine.selectDepth);
		host.until(() -> TimedEvent.findById(1) != null);
		// its 20 s have gone by
		TimedEvent.findById(1).timeLeft = 0;
		host.until(() -> TimedEvent.timers.size == 0 && GameMain.spriteList.size > 0
				&& GameMain.spriteList.items[0] instanceof Dialog);
	}
}
