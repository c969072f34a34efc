/*
 * Checks ByteStream's readers on one hand-made buffer: big-endian ints and shorts, signed and
 * unsigned, and strings with an int length prefix. The last assert requires the position to end
 * exactly at the buffer's length, with no byte left over.
 */
package engine;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Every data table is read through these: big-endian numbers and int-length UTF-8 strings. */
@RunWith(RobolectricTestRunner.class)
public class ByteStreamTest {
    @Test
    public void readsBigEndianValuesAndStrings() {
        byte[] data = {
            (byte) 0xFE, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFE, (byte) 0xFF,
            (byte) 0x85, (byte) 0xF3,
            0, 0, 0, 6, (byte) 0xE4, (byte) 0xB8, (byte) 0x80, 'a', 'b', 'c',
            0, 0, 0, 0, (byte) 0x80, 0x01, 0x7F
        };
        ByteStream in = ByteStream.wrapBytes(data);
        assertEquals(0xFEFFFFFF, in.readInt());
        assertEquals(0xFEFF, in.readUnsignedShort());
        // The cast makes the expected value negative, so readShort has to sign-extend the top bit.
        assertEquals((short) 0x85F3, in.readShort());
        assertEquals("\u4e00abc", in.readString());
        // A zero length prefix gives an empty string and reads no more bytes.
        assertEquals("", in.readString());
        assertEquals(0x80, in.readUnsignedByte());
        // After the unsigned byte 0x80, the next two bytes form 0x017F.
        assertEquals(0x017F, in.readShort());
        assertEquals(in.length, in.position);
    }
}
