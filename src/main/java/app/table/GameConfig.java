/*
 * Holds global runtime settings as static fields, along with helpers that read them. setMapSize
 * stores the map size and builds the viewport, then pushes the display flags to SoundPlayer.
 * getCenter and initWorld both read viewport, so setMapSize must come first. updateNetLevel sets
 * cpuLevel from the CPU's maximum frequency, which it reads by running cat on the sysfs file.
 */
package app.table;

import engine.BitmapWrapper;
import engine.KeyHandler;
import engine.Rect2;
import engine.SoundPlayer;

import java.io.IOException;
import java.io.InputStream;

public final class GameConfig {
    public static int version = 1070;
    public static String channel = "A";
    public static int protocol = 1003;
    public static short mapX;
    public static short mapY;
    public static Rect2 viewport;
    public static KeyHandler dataCache = new KeyHandler();
    public static long timeStamp = 0L;
    public static short tileSize = 200;
    public static long[][] layers = new long[2][30];
    public static int mode = 0;
    public static long startTime = 0L;
    public static long endTime = 0L;
    public static long baseTime = 0L;
    public static long lastTime = 0L;
    public static long totalTime = 0L;
    public static long maxTime = 160L;
    public static byte level = 6;
    public static BitmapWrapper cameraSize = null;
    public static int skinIndex = 0;
    public static int netLevel = 0;
    public static int frameCounter;
    public static int lastFrameTime;
    public static int limit = 30;
    public static int limitB = 0;
    public static byte[][] skinTable = { { 0, 0, 1 }, { 0, 0, 1 } };
    /**
     * applyDisplayConfig reads only column 0 of each row: row 0 sets music, row 1 sets effects and
     * row 2 sets the pause flag.
     */
    public static byte[][] displayTable = { { 1, 0 }, { 1, 0 }, { 1, 0 } };
    public static byte[] flags = { 2, 1, 1 };
    /**
     * Stays -1 until updateNetLevel sets it to 0 or 1.
     */
    public static short cpuLevel = -1;

    public static float scaleX = 1.0F;
    public static float scaleY = 1.0F;
    public static int[] centerXY = null;

    public static int getLimit()
    {
        return limit;
    }

    public static int[] getCenter()
    {
        // The center is computed on the first call and then returned as is, so it reflects the
        // viewport at that moment. For example, a viewport of (0, 0, 480, 320) gives (240, 160).
        if (centerXY == null) {
            centerXY = new int[2];
            centerXY[0] = (viewport.left + viewport.width / 2);
            centerXY[1] = (viewport.top + viewport.height / 2);
        }
        return centerXY;
    }

    public static void initWorld() {
        // The bitmap is built only once. Because skinIndex is reset to 0 just before, it has
        // exactly the viewport's size.
        if (cameraSize == null) {
            skinIndex = 0;
            cameraSize = BitmapWrapper.create(viewport.width + skinIndex, viewport.height + skinIndex);
        }
    }

    public static void setMapSize(int width, int height) {
        // The size is narrowed to short, so a width above 32767 wraps, while the viewport keeps
        // the full int values.
        mapX = (short)width;
        mapY = (short)height;
        viewport = new Rect2(0, 0, width, height);
        applyDisplayConfig();
    }

    public static void applyDisplayConfig() {
        SoundPlayer.bgmEnabled = displayTable[0][0];
        SoundPlayer.effectEnabled = displayTable[1][0];
        SoundPlayer.pauseFlag = displayTable[2][0];

        // The SoundPlayer flags are set before restoreState so that it acts on the new values.
        SoundPlayer.restoreState();
    }

    public static int currentSeconds() {
        // The result is whole seconds since the epoch, truncated to int.
        return (int)(System.currentTimeMillis() / 1000L);
    }

    public static int updateNetLevel()
    {
        String szFreq = readCpuFreq();

        int nFreqMHz = 800;
        // The file gives kHz, so "1200000" becomes 1200 MHz and cpuLevel 0, while "600000" becomes
        // 600 and cpuLevel 1. An empty read keeps the 800 default, which gives 0.
        if (szFreq.length() > 0) {
            nFreqMHz = Integer.parseInt(szFreq) / 1000;
        }

        if (nFreqMHz >= 800)
            cpuLevel = 0;
        else
            cpuLevel = 1;
        return cpuLevel;
    }

	private static String readCpuFreq()
    {
        String szResult = "";
        Process process = null;
        try
        {
            String[] cmd = { "/system/bin/cat", "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq" };

            ProcessBuilder pb = new ProcessBuilder(cmd);

            process = pb.start();
            // Only standard output is read, so the error stream is closed at once.
            process.getErrorStream().close();

            InputStream in = process.getInputStream();

            try {
                byte[] re = new byte[24];
                // The output is read in chunks of up to 24 bytes and appended until end of stream.
                while (in.read(re) != -1) {
                    szResult = szResult + new String(re);
                }
            } finally {
                in.close();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // no reading (no cat to run): counts as empty, so 800 MHz
            szResult = "";
        }
        finally {
            if (process != null) {
                // The child process is destroyed on both the success and the failure path.
                process.destroy();
            }
        }
        // Trimming removes the trailing newline so that parseInt sees only digits.
        return szResult.trim();
    }
}
