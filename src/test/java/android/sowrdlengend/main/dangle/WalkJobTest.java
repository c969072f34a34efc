package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.table.GameMap;

import engine.TouchPanel;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: in the village a new player enters, the stick walks the hero, a
 * tap on a wall finds no path and a tap on grass walks the tile path there (PathGrid); the exit
 * (24, 7) leads to the field (map 2), where TASK, SKILL and SHOP open their lists and walk no one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WalkJobTest extends HostedTest {
	@Test
	public void theHeroWalksATappedPathAndTravelsThroughTheExit() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		assertEquals(1, GameMap.current.map.mapId);
		// the stick (the lower left quarter) held to the right walks the hero right
		int x0 = hero.posX, y0 = hero.posY;
		host.stick(100, 380, 60, 0, 20);
		host.until(() -> hero.posX > x0 && hero.posX == hero.targetX);
		assertEquals(y0, hero.posY);
		// a tap on a wall finds no path; a tap on grass walks the tile path there
		host.tap(Host.at(0), Host.at(0));
		assertNull(PathGrid.pathPoints);
		host.tap(Host.at(20), Host.at(7));
		assertNotNull(PathGrid.pathPoints);
		host.until(() -> hero.posX == 20 * 32 && hero.posY == 7 * 32);
		host.toTheField();
		assertEquals(32, hero.posX);
		assertEquals(320, hero.posY);
		// past the field's guide (only ATK takes a tap) and the narration at its timer's end, TASK,
		// SKILL and SHOP open their lists and leave the hero where he stood; a free tile is walked to
		host.skipTalk();
		// the ATK key is the HUD's (panel 15), which takes touches once the last talk has closed
		host.until(() -> Tutorial.current != null && TouchPanel.instance != null && TouchPanel.instance.panelId == 15);
		host.tap(Host.ATK_X, Host.ATK_Y);
		host.until(() -> Tutorial.current == null && TimedEvent.findById(1) != null);
		// its 20 s of game time (each frame's work time) have gone by
		TimedEvent.findById(1).timeLeft = 0;
		host.until(() -> GameMain.spriteList.size > 0 && GameMain.spriteList.items[0] instanceof Dialog);
		host.skipTalk();
		// the HUD takes touches again from the frame after the last talk
		host.waitFrames(5);
		host.until(() -> hero.posX == hero.targetX && hero.posY == hero.targetY);
		int x1 = hero.posX, y1 = hero.posY;
		for (int x : new int[] {436, 356, Host.SHOP_X}) {
			host.tap(x, 28);
			host.until(() -> Notifier.currentTop() != null);
			host.waitFrames(20);
			assertEquals(x1, hero.posX);
			assertEquals(y1, hero.posY);
			host.tapButton(Notifier.currentTop().type == 3 ? 2 : 1);
		}
		host.tap(Host.at(4) - GameMap.current.offsetX, Host.at(10) - GameMap.current.offsetY);
		host.until(() -> hero.posX == 4 * 32 && hero.posY == 10 * 32);
	}
}
