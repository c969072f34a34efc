package android.sowrdlengend.main.dangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: at the village chief the attack key talks (script 120 through
 * ScriptEngine: Dialog, its question), and yes takes his task.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TalkJobTest extends HostedTest {
	@Test
	public void theChiefTalksAndOffersHisTask() throws Exception {
		host = Host.inWorld();
		host.takeTheChiefsTask();
	}
}
