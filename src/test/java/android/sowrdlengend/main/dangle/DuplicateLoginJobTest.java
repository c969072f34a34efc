package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import engine.SocketManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The forced exit: the same character entering the game from another device makes the
 * server send 10100; the game drops its channel and says so (MidletHandler message 8), and OK
 * ends Midlet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DuplicateLoginJobTest extends HostedTest {
	private SocketManager otherDevice;

	@After
	public void closeOtherDevice() throws Exception {
		if (otherDevice != null) {
			otherDevice.close();
		}
	}

	@Test
	public void aSecondLoginOfTheCharacterEndsThisOne() throws Exception {
		host = Host.start(0);
		host.enterWorld("Aria");

		otherDevice = host.secondLogin();

		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& ShadowAlertDialog.getLatestAlertDialog().isShowing());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("由于重复登录被强行踢下线?", shadowOf(notice).getMessage().toString());
		assertEquals(0, AggroManager.gameChannel.isOpen());
		notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.waitFrames(1);
		assertTrue(Midlet.instance.isFinishing());
	}
}
