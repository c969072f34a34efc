package game.data;

import static org.junit.Assert.assertEquals;

import app.table.GameMap;
import app.table.ImageCache;
import app.table.TableManager;
import app.table.TileMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Auto-path between maps: a search over tb_mapexitroot aims the arrow at the next map's exit. */
@RunWith(RobolectricTestRunner.class)
public class PathNodeTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        ImageCache.bufferMode = 1;
        PathNode.nodes = null;
        GameMap.current = null;
    }

    /** One node row: its map id, then six exit slots of (map id, tile x, tile y, table flag). */
    private static void node(DataOutputStream out, int id, int[][] exits) throws Exception {
        out.writeShort(id);
        for (int i = 0; i < 6; i++) {
            int[] e = i < exits.length ? exits[i] : new int[4];
            out.writeShort(e[0]);
            out.writeByte(e[1]);
            out.writeByte(e[2]);
            out.writeByte(e[3]);
        }
    }

    @Test
    public void searchSkipsExitsFlaggedClosedAndAimsAtTheFirstHop() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeShort(3);
        // Map 1 reaches map 3 directly only through an exit whose table flag 1 closes it.
        node(out, 1, new int[][] {{3, 2, 2, 1}, {2, 5, 6, 0}});
        node(out, 2, new int[][] {{1, 4, 4, 0}, {3, 7, 8, 0}});
        node(out, 3, new int[][] {{2, 1, 1, 0}});
        ImageCache.bufferMode = 0;
        TestAssets.use(tmp.getRoot(), new String[] {ImageCache.dataDir + TableManager.mapExitRootPath},
                new byte[][] {bytes.toByteArray()});
        PathNode.nodes = null;
        PathNode.loadNodes(TableManager.mapExitRootPath);

        GameMap.current = new GameMap();
        GameMap.current.map = new TileMap();
        GameMap.current.map.mapId = 1;
        PathNode.setTarget(3, -1, -1);

        assertEquals(2, PathNode.currentNode.id);
        assertEquals(5 * GameMap.tileSize, PathNode.pixelX);
        assertEquals(6 * GameMap.tileSize, PathNode.pixelY);
    }
}
