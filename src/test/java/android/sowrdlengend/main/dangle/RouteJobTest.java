package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.data.PathNode;

/**
 * From the program's start: the chief's task shows the way to the field's tile (12, 7) across
 * the maps (PathNode over tb_mapexitroot): first the village's exit, then, in the field, the tile;
 * there its slimes walk their round of the map's route (PathMover). The scratch card is asked for once
 * a session, at the first map's load (10119), not again at the field's.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RouteJobTest extends HostedTest {
	@Test
	public void theWayLeadsThroughTheExitToTheFieldWhereTheSlimesWalkTheirRound() throws Exception {
		host = Host.inWorld();
		host.takeTheChiefsTask();
		// the potions' box, then the way
		host.tapOk();
		host.until(() -> PathNode.currentNode != null);
		assertEquals(2, PathNode.currentNode.id);
		assertEquals(24 * 32, PathNode.pixelX);
		assertEquals(7 * 32, PathNode.pixelY);
		host.toTheField();
		assertEquals(12 * 32, PathNode.pixelX);
		assertEquals(7 * 32, PathNode.pixelY);
		BattleUnit walker = Host.unitOfClass(120);
		assertNotNull(walker.mover);
		host.until(() -> walker.posX == 10 * 32 && walker.posY == 12 * 32);
		assertEquals(1, host.server.role("Aria").cardQueries);
	}
}
