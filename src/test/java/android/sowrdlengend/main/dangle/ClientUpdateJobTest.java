package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * From the program's start: signing in on the title (62) sends the version check (10052). A
 * reply that names no download shows the notice and leaves the title; one that names a newer
 * client opens the update dialog, whose OK downloads the package over HTTP and hands it to the
 * installer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ClientUpdateJobTest extends HostedTest {
	@Test
	public void newerClientIsDownloadedAndHandedToTheInstaller() throws Exception {
		host = Host.start(0);
		host.server.latestVersion = 1071;
		host.until(() -> Host.onTop(62));
		host.tap(400, 350);
		Play.signIn("player1", "123456");
		// the reply names no download ("url error"): the notice, and the title takes a new start
		host.until(() -> Notifier.currentTop() != null && Notifier.currentTop().message.contains("请前往官网下载最新更新包"));
		host.until(() -> DangleScreen.getCurrent().phase == 0);

		host.server.updateUrl = "http://127.0.0.1:" + host.server.port() + "/client.apk";
		host.tap(400, 268); // the notice's OK
		host.tap(400, 350); // start again: still signed in, so the version is checked at once
		host.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		assertEquals("注意", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		host.until(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
		Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// the package waits in the app's own cache, where no other app may replace it
		assertEquals(RuntimeEnvironment.getApplication().getCacheDir() + "/download_cache/sjcsupdate.apk", install.getData().getPath());
		assertArrayEquals(Files.readAllBytes(new File("src/main/assets/update/client.apk").toPath()),
				Files.readAllBytes(new File(install.getData().getPath()).toPath()));
		assertEquals(100, Midlet.downloadDialog.getProgress());
		assertFalse(Midlet.downloadDialog.isShowing());
		assertEquals("no data-file update for an old client", 62, DangleScreen.getCurrent().screenId);
	}
}
