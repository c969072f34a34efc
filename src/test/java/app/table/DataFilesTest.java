package app.table;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.sowrdlengend.main.dangle.AggroManager;
import android.sowrdlengend.main.dangle.DangleScreen;
import android.sowrdlengend.main.dangle.DorrevikSdk;
import android.sowrdlengend.main.dangle.GameMain;
import android.sowrdlengend.main.dangle.Item;
import android.sowrdlengend.main.dangle.Midlet;

import engine.ByteStream;
import engine.ConfigReader;
import engine.SoundPlayer;

import game.data.ItemDef2;
import game.data.MonsterDef;
import game.data.PathNode;
import game.data.ScriptNode;
import game.data.ScriptStep;
import game.data.ServerEntry;
import game.data.SkillTemplate;
import game.data.StageSpawn;

import java.io.File;
import java.util.Enumeration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The shipped data files (src/main/assets, written by src/main/assets-src/make_assets.py), read
 * through the game's own loaders in the order the start-up reads them. initStep 0 makes the pack
 * loaders copy their zips out of the assets into the cache, as the update server would.
 */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Start-up settings this test changes, put back afterwards for tests that start the game. */
    private String[] dirs;
    private int initStep;

    @Before
    public void setUp() {
        dirs = new String[] {ImageCache.cfgDir, ImageCache.imgDir, ImageCache.sprDir, ImageCache.mapDir, ImageCache.sptDir};
        initStep = DorrevikSdk.initStep;
        ByteStream.appContext = RuntimeEnvironment.getApplication();
        ByteStream.rootDir = tmp.getRoot().getPath();
        new File(tmp.getRoot(), ByteStream.cacheFolder).mkdirs();
        DorrevikSdk.initStep = 0;
        ImageCache.bufferMode = 1;
        ImageCache.paletteMode = 1;
        // what InputHandler.onResume's applyResolutionPrefix makes of them
        ImageCache.cfgDir = "800x480/cfg/";
        ImageCache.imgDir = "800x480/img/";
        ImageCache.sprDir = "800x480/spr/";
        ImageCache.mapDir = "800x480/map/";
        ImageCache.sptDir = "800x480/spt/";
    }

    @After
    public void tearDown() {
        ImageCache.cfgDir = dirs[0];
        ImageCache.imgDir = dirs[1];
        ImageCache.sprDir = dirs[2];
        ImageCache.mapDir = dirs[3];
        ImageCache.sptDir = dirs[4];
        DorrevikSdk.initStep = initStep;
        GameMain.switchRequest[0] = 0;
        GameMap.current = null;
    }

    @Test
    public void configPointsEveryServerAtThisMachine() {
        ConfigReader cfg = new ConfigReader();
        cfg.load(ImageCache.cfgDir + "gameconfig.ini");
        assertEquals("127.0.0.1:15089", cfg.getString("ServerAddress"));
        assertEquals("127.0.0.1:15089", cfg.getString("UpdateAddress"));
        assertEquals(15089, cfg.getInt("PayPort"));
        assertTrue(cfg.getString("CrashReportUrl").startsWith("http://127.0.0.1:15089/"));
        assertEquals(800, cfg.getInt("Width"));
        assertEquals(32, cfg.getInt("TitleSize"));
        ServerEntry.loadList();
        assertEquals("127.0.0.1:15089", ServerEntry.list[0].address);
        ServerEntry.loadCentre();
        assertEquals("127.0.0.1", AggroManager.resourceHost);
        assertEquals(15089, AggroManager.resourcePort);
    }

    /** Sprites, the UI sheet and every image they name load, each image with all its bitmaps. */
    @Test
    public void spritesAndTheirImagesLoad() {
        // as at the start: no sprite of an earlier test's map, loaded against its image list
        Sprite.sprites.clear();
        ImageCache.loadImageList();
        Sprite.initSprFile();
        Sprite.loadReplaceTable();
        DangleScreen.loadSprites();
        // title, logo, loading bar, HUD, talk box and message box are laid out by the sheet
        for (int id : new int[] {1, 3, 15, 34, 43, 62, 82}) {
            assertTrue("ui " + id, DangleScreen.spriteTable[id] >= 0);
        }
        assertNotNull(DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[62], 0, 0));
        assertNotNull(DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[15], 0, 11));
        assertNotNull(DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[43], 3, 1));
        short[] ids = {2, 3, 4, 31, 90, 200, 258, 544, 2000, 2001, 2010};
        Sprite.applyLoadOps(ids, 0x05);
        for (short id : ids) {
            assertEquals("sprite " + id, 1, Sprite.findById(id).isLoaded());
        }
        ImageCache.updateImageRefs(null, (byte) 4);
        int images = 0;
        for (Enumeration e = ImageCache.entries.elements(); e.hasMoreElements(); ) {
            MapData entry = (MapData) e.nextElement();
            if (entry.refCount > 0) {
                images++;
                assertNotNull("image " + entry.id, entry.bitmaps);
                for (int i = 0; i < entry.bitmaps.length; i++) {
                    assertNotNull("image " + entry.id + " bitmap " + i, entry.bitmaps[i]);
                }
                assertEquals(entry.bitmaps.length, entry.blockBitmapIndices.length);
            }
        }
        assertTrue(images > 10);
        // a glyph of the number sprite measures as its bitmap
        assertEquals(12, Sprite.findById(3).getFrameSize(Sprite.findById(3).indexOfState(1), 0, 5, new int[2])[0]);
    }

    /** The sound lists load, and every sound they name is a file under bgm/. */
    @Test
    public void soundListsNameShippedTones() throws Exception {
        Midlet.instance = Robolectric.buildActivity(Midlet.class).get();
        SoundPlayer.loadAll();
        assertEquals("title.wav", ScriptNode.findByCode(25).resolveStep().label);
        for (ScriptNode node : ScriptNode.entries) {
            ScriptStep step = node.resolveStep();
            assertNotNull("sound " + node.code, step);
            RuntimeEnvironment.getApplication().getAssets().open(ImageCache.bgmDir + step.label).close();
        }
    }

    /** Every table loadResources reads is in table.bin, each read to its last field. */
    @Test
    public void tablesMapsAndScriptsLoad() throws Exception {
        Sprite.initSprFile();
        TableManager.loadTableIndex();
        TileMap.initTables();
        GameMain.loadResources();
        MonsterDef slime = MonsterDef.findById(120);
        assertEquals(258, slime.image);
        assertEquals(5, slime.score);
        assertEquals(2, SkillTemplate.findByCode(2).rarity);
        assertEquals(4000, game.data.IntTable.values[10]);
        assertEquals(3000, game.data.CurveTable.findById(1).keyValues[1]);
        assertEquals(1, game.data.Stat.all[0].weight);
        assertEquals(12 * 3, game.data.LevelExpTable.sumExpRange(2, 1, 3));
        assertEquals("小蓝药", Item.infosD[1].label);
        assertEquals(0, Item.infosD[1].extraStats[0]);
        assertEquals(4, StageSpawn.entries.length);
        // the shop's item keys (kind x 1000 + code) resolve to rows of the item tables
        assertEquals("小红药", StageSpawn.spawnsA[1].info.label);
        assertEquals("铁矿石", StageSpawn.spawnsA[3].info.label);
        assertEquals(100, ItemDef2.table[0].bag.gold);
        assertEquals(2, PathNode.nodes[0].neighborIds[0]);
        assertEquals(4, GameMap.mapEvents.length);

        ScriptEngine.loadScripts();
        GameMap map = GameMap.loadMap(1);
        assertEquals(1, map.map.mapId);
        assertEquals(25, map.map.columns);
        // the exit cell leads to event slot 1: type 7, script 101 (which switches to map 2)
        assertEquals(1, map.map.getAttributeAt(24, 7));
        assertEquals(7, map.map.eventTypes[1][0]);
        assertEquals(101, map.map.eventIds[1][0]);
        assertEquals(15, ScriptEngine.getScript(101).aNote[0].bCommandFlag);

        // script 1 of a new game puts the hero into the village, once
        ScriptEngine.globalRegs[20] = 0;
        ScriptEngine.newTask(1, 1, null, -1);
        ScriptEngine.runScripts();
        assertEquals(1, ScriptEngine.globalRegs[20]);
        assertArrayEquals(new int[] {1, 12 * GameMap.tileSize, 7 * GameMap.tileSize},
                new int[] {GameMain.switchRequest[1], GameMain.switchRequest[2], GameMain.switchRequest[3]});
    }

    /** The update server stand-in (given the folder update/) hands out the packs the game ships. */
    @Test
    public void updateFolderHoldsTheShippedPacks() throws Exception {
        String[][] pairs = {{"table.bin", "data/table.bin"}, {"sptpg.bin", "800x480/spt/sptpg.bin"},
                {"map.bin", "800x480/map/map.bin"}, {"spr.spr", "800x480/spr/spr.spr"}};
        for (String[] p : pairs) {
            ByteStream served = ByteStream.openAsset("update/" + p[0]);
            ByteStream asset = ByteStream.openAsset(p[1]);
            assertArrayEquals(p[0], served.readBytes(served.length), asset.readBytes(asset.length));
        }
    }
}
