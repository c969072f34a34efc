package app.table;

import static org.junit.Assert.assertEquals;

import engine.Rect2;
import game.data.BlockTable;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sprites come out of Res/spr.spr: an index of frame data, resource lists and the replace table. */
@RunWith(RobolectricTestRunner.class)
public class SpriteTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        PackFiles.useRoot(tmp.getRoot());
        Sprite.sprFile = null;
        Sprite.sprIndexMap.clear();
        Sprite.sprites.clear();
        Sprite.primaryCache.clear();
        Sprite.loadCursor = -1;
    }

    /** Writes spr.spr with sprite 7. */
    private void writePack() throws Exception {
        // one type-1 rect at x -3, y 5, 20 x 30 (coordinates biased by 1024, y split over both words)
        int a = ((-3 + 1024) << 1) | (((5 + 1024) >> 10) & 1) | (1 << 13);
        int b = (((5 + 1024) & 0x3FF) << 22) | ((20 + 1024) << 11) | (30 + 1024);
        byte[] frames = new PackFiles.Out().b(1)
                .s(1).s(a).i(b)                           // rects
                .s(1).s(0).b(0)                           // parts: image 0, block 0
                .s(1).b(1).i(0).i((1024 << 11) | 1024)    // groups: one part at (0, 0)
                .s(0)                                     // replace states
                .s(1).b(3).b(1).s(0).b(3).b(4).b(1).b(0)  // state 3: group 0, time 4, box 0
                .get();
        byte[] resources = new PackFiles.Out().s(0).get();
        byte[] replace = new PackFiles.Out().s(1).s(40).b(1).b(1).s(5).b(2).b(-1).b(3).b(1).b(2).get();
        byte[] pack = new PackFiles.Out()
                .i(7).b(0).i(frames.length).bytes(frames).i(resources.length).bytes(resources)
                .i(0).b(3).i(replace.length).bytes(replace).get();
        PackFiles.writeZip(tmp.getRoot(), "spr.spr", pack);
    }

    @Test
    public void loadsFramesAndReplaceTableFromPack() throws Exception {
        writePack();
        Sprite.initSprFile();
        Sprite.loadReplaceTable();
        Sprite sprite = Sprite.getOrLoad(7, (byte) 0);
        Sprite.applyLoadOps(null, 4);

        assertEquals(1, sprite.isLoaded());
        assertEquals(0, sprite.getStateIndex(3, (byte) 1));
        // 4 ticks of 50 ms, less the 2 ticks that timeOffset takes off unless cpuLevel is 0
        assertEquals(100L, sprite.getFrameDuration(0, 0));
        Rect2[] boxes = new Rect2[2];
        assertEquals(1, Sprite.collectAttackBoxes(sprite, 0, 0, boxes));
        assertEquals(-3, boxes[0].left);
        assertEquals(5, boxes[0].top);
        assertEquals(20, boxes[0].width);
        assertEquals(30, boxes[0].height);
        assertEquals(40, BlockTable.blockIds[0]);
        assertEquals(5, BlockTable.imageIds[0][0][0]);
        assertEquals(-1, BlockTable.offsetX[0][0][0]);
        assertEquals(2, BlockTable.transformSub[0][0]);
    }

    @Test
    public void aSpriteDroppedBeforeItsFramesLoadedIsReleased() throws Exception {
        writePack();
        Sprite.initSprFile();
        short[] ids = { 7 };
        Sprite.applyLoadOps(ids, 0x01);
        Sprite.applyLoadOps(ids, 0x02);
        assertEquals(1, Sprite.applyLoadOps(null, 0x08));
        assertEquals(0, Sprite.sprites.size);
    }
}
