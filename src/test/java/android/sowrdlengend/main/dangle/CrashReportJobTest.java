package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowProcess;

/**
 * An exception no code catches goes to CrashReportHandler (installed by Midlet.onCreate),
 * which sends its stack trace to the crash-report address of the settings (CrashReportUrl of
 * gameconfig.ini; Host.start moves its port to the stand-in's) and ends the process.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CrashReportJobTest extends HostedTest {
	@Test
	public void uncaughtExceptionIsReportedAndEndsTheProcess() throws Exception {
		host = Host.start(0);

		Thread worker = new Thread(() -> {
			throw new IllegalStateException("no such map 77");
		});
		worker.start();
		worker.join(20000);
		assertEquals(1, host.server.crashReports.size());
		String report = host.server.crashReports.get(0);
		assertTrue(report, report.contains("java.lang.IllegalStateException: no such map 77"));
		assertTrue(report, report.contains("CrashReportJobTest"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
