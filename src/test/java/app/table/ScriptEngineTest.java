package app.table;

import static org.junit.Assert.assertEquals;

import android.sowrdlengend.main.dangle.Dialog;
import engine.Rect2;
import engine.TouchPanel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Scripts come from Res/sptpg.bin; runScripts steps the queued tasks once per frame. */
@RunWith(RobolectricTestRunner.class)
public class ScriptEngineTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        PackFiles.useRoot(tmp.getRoot());
        ScriptEngine.reset();
        ScriptEngine.aTask.clear();
        GameConfig.viewport = new Rect2(0, 0, 800, 480);
    }

    @Test
    public void runsScriptThroughDialogToEnd() throws Exception {
        // definitions: 1 set register and 8 register test (u16, i32), 11 text dialog (u8
        // string), 2 end (operands dropped); command 99 has none
        byte[] defs = new PackFiles.Out().s(4)
                .s(1).b(2).b(1).b(2)
                .s(8).b(2).b(1).b(2)
                .s(11).b(1).b(0)
                .s(2).b(1).b(0).get();
        byte[] script = new PackFiles.Out()
                .b(1).str("Hello")
                .b(8)
                .s(1).b(0).s(20).i(5)     // reg 20 = 5
                .s(8).b(0).b(3).s(20).i(4) // reg 20 == 4 fails: jump to command 3
                .s(1).b(0).s(22).i(8)     // skipped
                .s(11).b(0).b(0)          // dialog "Hello", held until closed
                .s(99).b(0)               // no definition: skipped
                .s(1).b(0).s(21).i(7)     // reg 21 = 7
                .s(2).b(0)                // end
                .s(1).b(0).s(22).i(9)     // not reached
                .get();
        byte[] pack = new PackFiles.Out().i(defs.length).bytes(defs)
                .i(1).i(1).i(script.length).bytes(script).get();
        PackFiles.writeZip(tmp.getRoot(), "sptpg.bin", pack);
        TouchPanel panel = new TouchPanel(34, "dialog");
        for (int id = 0; id < 4; id++) {
            panel.addRegion(id, 0, 0, 10, 10);
        }

        ScriptEngine.loadScripts();
        ScriptEngine.newTask(1, 1, null, -1);
        ScriptEngine.runScripts();

        assertEquals(5, ScriptEngine.globalRegs[20]);
        assertEquals(1, Dialog.dialogs.size);
        assertEquals(1, ScriptEngine.selectDepth);
        ScriptEngine.runScripts();
        assertEquals(0, ScriptEngine.globalRegs[21]);

        // touch region 1 closes the dialog
        panel.activeIndex = 1;
        panel.activeState = 2;
        Dialog.updateAll();
        assertEquals(0, Dialog.dialogs.size);
        ScriptEngine.runScripts();

        assertEquals(0, ScriptEngine.selectDepth);
        assertEquals(7, ScriptEngine.globalRegs[21]);
        assertEquals(0, ScriptEngine.globalRegs[22]);
        assertEquals(0, ScriptEngine.aRunTask.size);
    }
}
