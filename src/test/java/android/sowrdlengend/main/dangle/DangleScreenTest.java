package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import app.table.GameConfig;
import app.table.Sprite;
import engine.ByteStream;
import engine.CanvasHolder;
import engine.Painter;
import engine.TouchPanel;
import game.data.ScriptNode;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The first screen: GameMain mode 2 opens screen 62, laid out from the UI sheet's state 62, which
 * draws and whose start region (box key 0) starts the platform sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DangleScreenTest {

    /** UI sheet in the spr.spr type-2 layout: state 62, one frame, parts at (0,0) and (400,240), box 0 = start. */
    private static byte[] uiSheet() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(bytes);
        d.writeByte(0);
        // one box (300, 200, 200 x 80), frame id 0
        d.writeShort(1);
        int x = 300 + 1024, y = 200 + 1024, w = 200 + 1024, h = 80 + 1024;
        d.writeShort(((x & 0x7ff) << 1) | ((y >> 10) & 1));
        d.writeInt(((y & 0x3ff) << 22) | ((w & 0x7ff) << 11) | (h & 0x7ff));
        d.writeByte(0);
        // one part: image 0, block 0
        d.writeShort(1);
        d.writeShort(0);
        d.writeByte(0);
        // one group of two placements of that part, at (0, 0) and (400, 240)
        d.writeShort(1);
        d.writeByte(2);
        d.writeInt(0);
        d.writeInt((1024 << 11) | 1024);
        d.writeInt(0);
        d.writeInt(((240 + 1024) << 11) | (400 + 1024));
        // no replace states; state 62 with one frame: group 0, flag 1, box 0
        d.writeShort(0);
        d.writeShort(1);
        d.writeByte(62);
        d.writeByte(1);
        d.writeShort(0);
        d.writeByte(1);
        d.writeByte(1);
        d.writeShort(0);
        // resource list: no images
        d.writeShort(0);
        return bytes.toByteArray();
    }

    @Before
    public void setUp() throws IOException {
        byte[] sheet = uiSheet();
        Sprite.sprFile = ByteStream.wrapBytes(sheet);
        Sprite.uiRange = new int[] {0, sheet.length - 2, sheet.length - 2, 2};
        // the view size and base clip, as InputHandler.onResume sets them
        GameConfig.setMapSize(800, 480);
        Painter.setClipBounds(0, 0, 800, 480);
        GameMain.initState();
        DangleScreen.loadSprites();
        RaceMessage.initPools();
        // the sound list as an empty tb_soundlist.bin leaves it
        ScriptNode.entries = new ScriptNode[0];
        DorrevikSdk.initStep = 1;
        DorrevikSdk.loginCount = 0;
        DorrevikSdk.loginState = 0;
        Midlet.gameManager = new DorrevikSdk(0, Robolectric.buildActivity(Activity.class).setup().get());
        Midlet.gameManager.init();
        GameMain.gameMode = 2;
    }

    @After
    public void tearDown() {
        DangleScreen.releaseCacheEntries();
        Midlet.gameManager.onDestroy();
    }

    private static int brightPixels(Bitmap bitmap, int x, int y, int w, int h) {
        int n = 0;
        for (int i = x; i < x + w; i++) {
            for (int j = y; j < y + h; j++) {
                if (Color.red(bitmap.getPixel(i, j)) > 200) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void modeTwoOpensTheTitleWhichDrawsAndStartsTheSignInOnItsStartRegion() {
        GameMain.updateFrame();
        DangleScreen title = DangleScreen.getCurrent();
        assertNotNull(title);
        assertEquals(62, title.screenId);
        assertSame(title, GameMain.spriteList.items[GameMain.spriteList.size - 1]);
        // the open screen takes the input, so the next frame does not open a second one
        GameMain.updateFrame();
        assertEquals(1, DangleScreen.actionStack.size);

        Bitmap bitmap = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        CanvasHolder holder = new CanvasHolder();
        holder.canvas = new Canvas(bitmap);
        GameMain.renderFrame(holder);
        // black backdrop, and the white prompt centred on part 1 at (400, 240)
        assertEquals(0xff000000, bitmap.getPixel(10, 10));
        assertTrue(brightPixels(bitmap, 300, 225, 200, 30) > 0);

        TouchPanel panel = TouchPanel.findPanel(62);
        assertSame(panel, TouchPanel.instance);
        panel.handleTouch(350, 230, 2);
        panel.handleTouch(350, 230, 4);
        GameMain.updateFrame();
        assertEquals(100, DorrevikSdk.loginState);
        assertEquals(1, title.phase);
    }
}
