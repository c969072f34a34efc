package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;

import engine.ByteStream;
import game.data.KeyedRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The cloud-save path: exportSave packs the 13 save segments (10063), importSave stores what 10064
 * brings back, finishLoad reads its header and loadGame checks the whole file against its md5.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveManagerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        ByteStream.rootDir = folder.getRoot().getPath();
        new File(folder.getRoot(), ByteStream.cacheFolder).mkdirs();
        ByteStream.loadKeys();
        AggroManager.loginId = "acc1";
        AggroManager.savedFileVersion = 2;
        SaveManager.saveSlot = 0;
        // the tables loadGame resets, empty; offline, so the load sends nothing
        game.data.Rule.table = new game.data.Rule[0];
        KeyedRule.table = new KeyedRule[0];
        DorrevikSdk.netType = 0;
        BattleUnit.hero = new BattleUnit();
        SaveManager.saveSlots = new ByteStream[13];
        for (int i = 0; i < 13; i++) {
            SaveManager.saveSlots[i] = ByteStream.createBuffer();
        }
    }

    @After
    public void tearDown() {
        // the statics set above are shared with the tests that run next
        ByteStream.rootDir = null;
        game.data.Rule.table = null;
        KeyedRule.table = null;
        DorrevikSdk.netType = 1;
        BattleUnit.hero = null;
        SaveManager.saveSlots = null;
    }

    private File exportAndImport() {
        AggroManager.savedFileName = "hero1";
        byte[] data = SaveManager.exportSave();
        AggroManager.savedFileName = null;
        // stored under the account's slot-0 name, as the 10064 handler does
        SaveManager.importSave(data, SaveManager.saveFileName(0), "hero1");
        return new File(new File(folder.getRoot(), ByteStream.cacheFolder), SaveManager.saveFileName(0));
    }

    @Test
    public void exportedSaveIsReadBack() {
        int seq = SaveManager.saveSeq;
        exportAndImport();
        SaveManager.finishLoad();
        assertEquals("hero1", AggroManager.savedFileName);
        assertEquals(seq, SaveManager.saveSeq);
        assertEquals("hero1", SaveManager.optionTexts[0]);
    }

    @Test
    public void loadAcceptsTheSaveAndRefusesItChanged() throws Exception {
        File file = exportAndImport();
        assertEquals(1, SaveManager.loadGame());
        // first letter of the role name in the header: version, key length, key, save type, flag,
        // name length
        long at = 4 + 4 + ByteStream.fallbackKey.length + 4 + 1 + 4;
        RandomAccessFile raf = new RandomAccessFile(file, "rw");
        raf.seek(at);
        int b = raf.read();
        raf.seek(at);
        raf.write(b ^ 0x01);
        raf.close();
        assertEquals(0, SaveManager.loadGame());
    }
}
