/*
 * Static numeric helpers: wrappers over Math, integer point distance, vector scaling, checked
 * array copy and growth, an MD5 hex digest and a table-driven CRC-32. The CRC table lives in
 * shared static fields and is filled on the first crc32 call.
 */
package engine;

import java.security.MessageDigest;

public final class MathUtils {
    /**
     * Lookup table for crc32, valid only once crcReady is true.
     */
    public static int[] crcTable = new int[256];
    public static boolean crcReady = false;

    public static double ceil(double v) {
        return Math.ceil(v);
    }

    public static float sqrt(float v) {
        return (float) Math.sqrt((double) v);
    }

    public static int absInt(int v) {
        return Math.abs(v);
    }

    public static int distance(int x0, int y0, int x1, int y1) {
        // Euclidean distance truncated toward zero; e.g. (0,0) to (3,4) gives 5.
        return (int) Math.sqrt((double) (((x0 - x1) * (x0 - x1)) + ((y0 - y1) * (y0 - y1))));
    }

    /**
     * Hashes len bytes from offset and writes each digest byte as two lowercase hex digits,
     * padding values under 16 with a leading zero, so the result has 32 characters.
     */
    public static String md5Hex(byte[] data, int offset, int len) {
        MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
        md5.update(data, offset, len);
        byte[] md5Bytes = md5.digest();
        md5.reset();
        StringBuffer hexValue = new StringBuffer();
        int i = 0;
        while (i < md5Bytes.length) {
            int val = md5Bytes[i] & 255;
            if (val < 16) {
                hexValue.append("0");
            }
            hexValue.append(Integer.toHexString(val));
            i++;
        }
        return hexValue.toString();
    }

    /**
     * The checks only print a stack trace; the copy still runs, so System.arraycopy raises its own
     * exception on a null array or out-of-range span.
     */
    public static void memcpy(byte[] src, int src_offset, byte[] dst, int dst_offset, int len) {
        if (src == null || src_offset + len > src.length) {
            try {
                throw new Exception("====ERROR====Memcpy src");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (dst == null || dst_offset + len > dst.length) {
            try {
                throw new Exception("====ERROR====Memcpy des");
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        System.arraycopy(src, src_offset, dst, dst_offset, len);
    }

    /**
     * Returns the same array when it is already large enough; otherwise a new array of exactly
     * capacity with the old contents at the front.
     */
    public static byte[] ensureCapacity(byte[] arr, int capacity) {
        byte[] newArr = arr;
        if (capacity > arr.length) {
            newArr = new byte[capacity];
            System.arraycopy(arr, 0, newArr, 0, arr.length);
        }
        return newArr;
    }

    /**
     * Rescales the vector (left, top) to length radial; e.g. (3, 4, 10) gives {6, 8}. For (0, 0)
     * the division yields NaN, which casts to 0.
     */
    public static int[] scaledSize(int left, int top, int radial) {
        float diameter = (float) distance(0, 0, left, top);
        return new int[]{(int) ((((float) left) / diameter) * ((float) radial)), (int) ((((float) top) / diameter) * ((float) radial))};
    }

    public static float absFloat(float v) {
        return Math.abs(v);
    }

    /**
     * Reflected CRC-32 with polynomial 0xEDB88320, start value all ones and a final inversion,
     * matching java.util.zip.CRC32; len 0 returns 0.
     */
    public static int crc32(byte[] data, int offset, int len) {
        int crc
                = -1; // initial value
        int pos = offset;
        if (!crcReady) {
            for (int byteIndex = 0; byteIndex < 256; byteIndex++) {
                int value = byteIndex;
                // Each table entry is its byte value shifted right eight times, XORing in the
                // polynomial whenever the dropped bit is 1.
                for (int bitIndex = 8; bitIndex > 0; bitIndex--) {
                    if ((value & 1) == 1) {
                        value = (value >>> 1) ^ 0xEDB88320;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[byteIndex] = value;
            }
            crcReady = true;
        }
        for (int i = len; i != 0; i--) {
            // Each step combines the low byte of the running CRC with the next input byte to pick
            // a table entry.
            int index = (crc ^ data[pos]) & 0xFF;
            crc = (crc >>> 8) ^ crcTable[index];
            pos++;
        }
        return ~crc;
    }
}
