package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.table.GameMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J11 from the program's start: in the village a new player enters, a tap on a wall finds no path
 * and a tap on grass walks the tile path there (PathGrid); the exit (24, 7) leads to the field
 * (map 2).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WalkJobTest {
	private Host host;

	@After
	public void stop() throws Exception {
		if (host != null) {
			host.stop();
		}
	}

	/** A tile's centre on the view (the village fits the view; tiles are 32 pixels). */
	static int at(int tile) {
		return tile * 32 + 16;
	}

	/** Through the village's exit (24, 7): script 101 loads the field with the hero at (1, 10). */
	static void toTheField(Host host) throws InterruptedException {
		host.tap(at(24), at(7));
		host.until(() -> GameMap.current != null && GameMap.current.map.mapId == 2 && LoadingScreen.loadingActive == 0);
	}

	@Test
	public void theHeroWalksATappedPathAndTravelsThroughTheExit() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		assertEquals(1, GameMap.current.map.mapId);
		// a tap on a wall finds no path; a tap on grass walks the tile path there
		host.tap(at(0), at(0));
		assertNull(PathGrid.pathPoints);
		host.tap(at(20), at(7));
		assertNotNull(PathGrid.pathPoints);
		host.until(() -> hero.posX == 20 * 32 && hero.posY == 7 * 32);
		WalkJobTest.toTheField(host);
		assertEquals(32, hero.posX);
		assertEquals(320, hero.posY);
	}
}
