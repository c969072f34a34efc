package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The boxes from the program's start: MENU's 每日奖励, whose check-in brings the daily records
 * (10029), each a box of its reward; a full one opens once (10030, its items go to the bag), then it
 * is refused (未能达成任务目标) and gives nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DailyBoxJobTest extends HostedTest {
	@Test
	public void aFullDailyBoxOpensOnce() throws Exception {
		host = Host.inWorld();
		int before = Host.count(4006);
		host.menu(9);
		host.choose(0);
		host.until(() -> AggroManager.activeBuffRecord != null);
		host.menu(9);
		assertEquals("宝箱2 1/1 可开启", ServiceMenu.open.options[3]);
		host.choose(3);
		host.until(() -> Host.count(4006) == before + 2);
		host.menu(9);
		assertEquals("宝箱2 0/1", ServiceMenu.open.options[3]);
		host.choose(3);
		host.until(() -> Host.shows(null, 51));
		assertEquals(before + 2, Host.count(4006));
	}
}
