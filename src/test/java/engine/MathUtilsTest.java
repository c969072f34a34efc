/*
 * Checks that MathUtils' checksum helpers agree with the standard algorithms.
 */
package engine;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import org.junit.Test;

/** The frame check of every packet and the MD5 of every data-file update rest on these. */
public class MathUtilsTest {
    @Test
    public void crc32MatchesZipOverAnOffsetRange() {
        byte[] data = "xxcosMos-frame-payload".getBytes(StandardCharsets.US_ASCII);
        CRC32 zip = new CRC32();
        // The first two bytes are skipped, so crc32 must honour its offset and length exactly like
        // java.util.zip.CRC32.
        zip.update(data, 2, data.length - 2);
        assertEquals((int) zip.getValue(), MathUtils.crc32(data, 2, data.length - 2));
        // A zero-length range gives 0.
        assertEquals(0, MathUtils.crc32(data, 0, 0));
    }

    @Test
    public void md5HexIsLowerCaseAndZeroPadded() {
        byte[] data = "table.bin".getBytes(StandardCharsets.US_ASCII);
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", MathUtils.md5Hex(data, 0, 0));
        // 16 digest bytes as two hex digits each make 32 characters. This holds only if small
        // bytes keep their leading zero.
        assertEquals(32, MathUtils.md5Hex(data, 0, data.length).length());
    }
}
