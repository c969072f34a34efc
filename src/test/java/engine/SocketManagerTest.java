/*
 * Runs SocketManager against a real loopback ServerSocket. Frames built in frame() play the server
 * side. The raw reads check the client's outgoing framing (a magic, length, type, seq, payload,
 * CRC and two zero bytes). Replies come back through poll() or AggroManager.processIncoming. The
 * AggroManager channels are static and shared between tests, so tearDown closes them as well as
 * the test's own channel.
 */
package engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.sowrdlengend.main.dangle.AggroManager;
import game.data.ServerEntry;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The network channels as AggroManager drives them: requests go out framed through SocketManager
 * to a server on 127.0.0.1, and framed replies come back through poll().
 */
@RunWith(RobolectricTestRunner.class)
public class SocketManagerTest {
    private ServerSocket server;
    private SocketManager channel;

    @Before
    public void setUp() throws Exception {
        // Port 0 takes any free port with a backlog of one, bound to loopback only.
        server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // Without the timeout, a client that never connected would hang accept() forever.
        server.setSoTimeout(5000);
        channel = new SocketManager();
    }

    @After
    public void tearDown() throws Exception {
        channel.close();
        AggroManager.resourceChannel.close();
        AggroManager.gameChannel.close();
        server.close();
    }

    /** A server frame: [len][type][seq][payload][crc over len..payload][0 0]. */
    private static byte[] frame(int type, int seq, byte[] payload) throws Exception {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(head);
        // 18 counts the fixed fields: length, type, seq and CRC at 4 bytes each, plus the 2 zero
        // bytes. A 5-byte payload gives 23, the full frame size.
        out.writeInt(18 + payload.length);
        out.writeInt(type);
        out.writeInt(seq);
        out.write(payload);
        CRC32 crc = new CRC32();
        // The CRC covers everything written so far, from the length field through the payload.
        crc.update(head.toByteArray());
        out.writeInt((int) crc.getValue());
        out.writeShort(0);
        return head.toByteArray();
    }

    private static byte[] stringField(String s) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        byte[] utf = s.getBytes(StandardCharsets.UTF_8);
        out.writeInt(utf.length);
        out.write(utf);
        return b.toByteArray();
    }

    private MessageBuffer awaitMessage() throws Exception {
        long end = System.currentTimeMillis() + 3000;
        MessageBuffer msg;
        // Polls every 10 ms for up to 3 s and returns null if no message arrived.
        while ((msg = channel.poll()) == null && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        return msg;
    }

    /** Reads a received frame the way AggroManager.processMessages does; returns the type. */
    private static int readHeader(PacketData pd) {
        pd.readInt();
        int type = pd.readInt();
        pd.readInt();
        int payloadStart = pd.offset;
        // The CRC sits 6 bytes from the end, ahead of the two zero bytes. For a 23-byte frame it
        // starts at 17 and covers bytes 0 to 16.
        pd.offset = pd.buffer.length - 6;
        int check = MathUtils.crc32(pd.buffer, 0, pd.offset);
        assertEquals("frame check", check, pd.readInt());
        // Rewinds to the payload so the caller reads its fields next.
        pd.offset = payloadStart;
        return type;
    }

    @Test
    public void serverListRequestAndReplyGoThroughAggroManager() throws Exception {
        SocketManager centre = AggroManager.resourceChannel;
        centre.open("127.0.0.1", server.getLocalPort());
        assertEquals(1, centre.waitOpen());
        Socket peer = server.accept();
        // 1 means the request went out on the open centre channel.
        assertEquals(1, AggroManager.requestServerList());

        // cosMos, then [len][type][seq][payload][crc over len..payload][0 0]
        // the reader thread may send its heartbeat (type 1) first
        DataInputStream in = new DataInputStream(peer.getInputStream());
        int len;
        byte[] rest;
        DataInputStream body;
        int type;
        do {
            byte[] magic = new byte[6];
            in.readFully(magic);
            assertArrayEquals("cosMos".getBytes(StandardCharsets.US_ASCII), magic);
            len = in.readInt();
            // The length counts its own 4 bytes, which were already read, so 4 fewer remain.
            rest = new byte[len - 4];
            in.readFully(rest);
            body = new DataInputStream(new ByteArrayInputStream(rest));
            type = body.readInt();
        } while (type == 1);
        assertEquals(10107, type);
        int seq = body.readInt();
        int channelIdLength = body.readInt();
        // The request payload is one string: a 4-byte length and the channel id's bytes.
        assertEquals(18 + 4 + channelIdLength, len);
        body.skipBytes(channelIdLength);
        CRC32 crc = new CRC32();
        // The length field was consumed from the stream, so it is fed back in from len before the
        // rest. The trailing 6 bytes are the CRC and the zero short.
        crc.update(ByteBuffer.allocate(4).putInt(len).array());
        crc.update(rest, 0, rest.length - 6);
        assertEquals((int) crc.getValue(), body.readInt());
        assertEquals(0, body.readShort());

        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(stringField("7,\u4e00\u533a,127.0.0.1:15089"));
        payload.write(stringField("7,new"));
        // The reply reuses the request's seq and type.
        peer.getOutputStream().write(frame(10107, seq, payload.toByteArray()));
        peer.getOutputStream().flush();

        // Clearing the list lets the loop below see when the handler stores a new one.
        ServerEntry.list = null;
        long end = System.currentTimeMillis() + 3000;
        while (ServerEntry.list == null && System.currentTimeMillis() < end) {
            // processIncoming runs on the test thread, so the handler works here and not on the
            // reader thread.
            AggroManager.processIncoming();
            Thread.sleep(10);
        }
        assertNotNull(ServerEntry.list);
        assertEquals(1, ServerEntry.list.length);
        assertEquals(7, ServerEntry.list[0].id);
        assertEquals("\u4e00\u533a", ServerEntry.list[0].name);
        assertEquals("127.0.0.1:15089", ServerEntry.list[0].address);
        // The second field, with the same id 7, fills in extra instead of adding an entry, so the
        // list stays at one.
        assertEquals("new", ServerEntry.list[0].extra);
        // the handler hangs up the centre channel once the list is in
        assertEquals(0, centre.isOpen());
        peer.close();
    }

    @Test
    public void idleGameChannelSurvivesAFrameAndAClosedOneDropsTheGame() throws Exception {
        SocketManager game = AggroManager.gameChannel;
        game.open("127.0.0.1", server.getLocalPort());
        assertEquals(1, game.waitOpen());
        Socket peer = server.accept();
        // inbox.hasMessage() in the callers means "channel alive": a frame with nothing queued keeps
        // the game; only a dead channel makes processIncoming disconnect.
        AggroManager.gameReady = 1;
        AggroManager.processIncoming();
        assertEquals(1, AggroManager.gameReady);
        assertEquals(1, game.isOpen());

        // Once the channel is closed, processIncoming finds it dead and resets gameReady to 0.
        game.close();
        AggroManager.processIncoming();
        assertEquals(0, AggroManager.gameReady);
        peer.close();
    }

    @Test
    public void afterReopenRepliesCutAnywhereArriveWholeAndInOrder() throws Exception {
        channel.open("127.0.0.1", server.getLocalPort());
        assertEquals(1, channel.waitOpen());
        // Accepting and dropping the first connection, then closing, leaves the channel in the
        // state that the reopen below must recover from.
        server.accept().close();
        channel.close();

        // A reconnect must get a working reader again.
        channel.open("127.0.0.1", server.getLocalPort());
        assertEquals(1, channel.waitOpen());
        Socket peer = server.accept();
        OutputStream out = peer.getOutputStream();

        // The payload is a byte 1 followed by the int 3.
        byte[] first = frame(10018, 1, new byte[] {1, 0, 0, 0, 3});
        byte[] second = frame(10064, 2, new byte[] {0});
        byte[] both = new byte[first.length + second.length];
        System.arraycopy(first, 0, both, 0, first.length);
        System.arraycopy(second, 0, both, first.length, second.length);
        // Cut inside the first length field, then inside the first payload; the last piece
        // ends the first frame and carries the whole second one.
        int[] cuts = {2, 15, both.length};
        int from = 0;
        for (int cut : cuts) {
            out.write(both, from, cut - from);
            out.flush();
            from = cut;
            if (cut < both.length) {
                // The pause gives the reader thread time to see the partial data. A half frame
                // must not come out of poll().
                Thread.sleep(150);
                assertNull(channel.poll());
            }
        }

        MessageBuffer msg = awaitMessage();
        assertNotNull(msg);
        PacketData pd = PacketData.wrap(msg.buffer);
        assertEquals(10018, readHeader(pd));
        assertEquals(1, pd.readByte());
        assertEquals(3, pd.readInt());
        // Hands the buffer back to the channel once its fields are read.
        channel.recycle(msg);

        msg = awaitMessage();
        assertNotNull(msg);
        pd = PacketData.wrap(msg.buffer);
        assertEquals(10064, readHeader(pd));
        assertEquals(0, pd.readByte());
        channel.recycle(msg);
        // Exactly two messages come out of the two frames, with nothing extra queued.
        assertNull(channel.poll());
        peer.close();
    }
}
