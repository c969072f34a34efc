package game.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.sowrdlengend.main.dangle.AggroManager;
import app.table.ImageCache;

import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server list and the list server's address, read from the two config files at start. */
@RunWith(RobolectricTestRunner.class)
public class ServerEntryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void listAndCentreAreReadFromTheirConfigFiles() throws Exception {
        TestAssets.use(tmp.getRoot(),
                new String[] {ImageCache.cfgDir + "serverList.ini", ImageCache.cfgDir + "serverCentre.ini"},
                new byte[][] {
                    "name=test\r\nip=7,Alpha,127.0.0.1:9001|9,Beta,127.0.0.1:9002\r\n"
                            .getBytes(StandardCharsets.UTF_8),
                    "ip=127.0.0.1:9100\r\n".getBytes(StandardCharsets.UTF_8)});

        ServerEntry.loadList();
        assertEquals(2, ServerEntry.list.length);
        ServerEntry beta = ServerEntry.list[1];
        assertEquals(9, beta.id);
        assertEquals("Beta", beta.name);
        assertEquals("127.0.0.1:9002", beta.address);
        assertEquals(1, beta.status);
        assertSame(beta, ServerEntry.find(9));
        // An unknown id falls back to the first server.
        assertSame(ServerEntry.list[0], ServerEntry.find(3));

        // requestServerList connects to the address that loadCentre stores.
        ServerEntry.loadCentre();
        assertEquals("127.0.0.1", AggroManager.resourceHost);
        assertEquals(9100, AggroManager.resourcePort);
    }
}
