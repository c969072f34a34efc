/*
 * Tests the table pack lookup. A pack is a run of entries, each a name string, an int length and
 * that many bytes. loadTableIndex builds the index from the cached pack, loadIntTable reads one
 * table by name, and findNameByInt looks up a key in it. A missing pack leaves everything
 * unresolved.
 */
package app.table;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tables are read by name out of Res/table.bin, unzipped from the cached table.bin pack. */
@RunWith(RobolectricTestRunner.class)
public class TableManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // TableManager's fields are static and outlive a test, so the index, the open table and
        // the loaded int table are cleared before each run.
        PackFiles.useRoot(tmp.getRoot());
        TableManager.tableIndex.clear();
        TableManager.currentTable = null;
        TableManager.intTable = null;
    }

    @Test
    public void readsTableByNameFromPack() throws Exception {
        // tb_itemname.bin: header (1 field byte, 2 rows), rows of i16 key + string
        byte[] names = new PackFiles.Out().b(1).b(0).s(2)
                .s(7).str("Sword").s(12).str("Shield").get();
        // Placed ahead of the item names, so finding them by name means skipping this entry by its
        // length.
        byte[] other = new PackFiles.Out().b(0).s(0).get();
        byte[] pack = new PackFiles.Out()
                .str("tb_other.bin").i(other.length).bytes(other)
                .str(TableManager.itemNamePath).i(names.length).bytes(names).get();
        PackFiles.writeZip(tmp.getRoot(), "table.bin", pack);

        TableManager.loadTableIndex();
        TableManager.loadIntTable(TableManager.itemNamePath);

        assertEquals("Shield", TableManager.findNameByInt(12));
        assertEquals("Sword", TableManager.findNameByInt(7));
        // Key 8 falls between the two stored keys and has no row, which gives null.
        assertNull(TableManager.findNameByInt(8));
    }

    @Test
    public void missingPackLeavesEveryTableUnknown() {
        // No zip was written into this root, so the index is left empty instead of failing.
        TableManager.loadTableIndex();

        assertNull(TableManager.currentTable);
        assertNull(TableManager.openTable(TableManager.itemNamePath));
    }
}
