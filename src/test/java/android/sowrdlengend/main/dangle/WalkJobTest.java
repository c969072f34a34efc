package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.table.GameMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J11 from the program's start: in the village a new player enters, the stick walks the hero, a
 * tap on a wall finds no path and a tap on grass walks the tile path there (PathGrid); the exit
 * (24, 7) leads to the field (map 2).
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
	}
}
