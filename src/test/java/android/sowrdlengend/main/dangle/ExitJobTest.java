package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Process;
import android.view.KeyEvent;

import engine.ByteStream;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

/**
 * In the world the back key asks "exit the game?" (MidletHandler message 3); cancel plays on,
 * OK (ExitConfirmListener) finishes Midlet, whose onDestroy saves the hero, uploads the save
 * (10063), stops the frame thread, closes the game channel and ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ExitJobTest extends HostedTest {
	@Test
	public void backKeyAsksThenExitSavesAndUploads() throws Exception {
		host = Host.start(0);
		host.enterWorld("Aria");

		// pressed by mistake: cancel, and the game goes on
		AlertDialog ask = back();
		assertEquals("是否退出游戏?", shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertTrue(host.waitFrames(3));
		assertFalse(Midlet.instance.isFinishing());

		back().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFrames(1);
		assertTrue(Midlet.instance.isFinishing());
		File save = new File(new File(ByteStream.rootDir, ByteStream.cacheFolder),
				SaveManager.saveFileName(SaveManager.saveSlot));
		save.delete();
		host.midlet.pause().stop().destroy();
		assertTrue(save.exists());
		for (int i = 0; i < 500 && host.server.role("Aria").save == null; i++) {
			synchronized (host) {
				host.wait(10);
			}
		}
		assertTrue(host.server.role("Aria").save.length > 0);
		Midlet.gameView.gameThread.join(10000);
		assertFalse(Midlet.gameView.gameThread.isAlive());
		assertEquals(0, AggroManager.gameChannel.isOpen());
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	private AlertDialog back() throws Exception {
		Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Midlet.gameView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		host.waitFrames(3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}
}
