package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.data.Bounds;

/**
 * From the program's start: in the world, MENU's 每日奖励: 每日签到 (10086) comes back as the
 * streak (10029); the first day's login reward (done by 10027) is taken with 10028 and shows
 * 已领取; asked again it is refused (RaceMessage 50) and nothing more is given. The event the
 * server's flags (10123) say is on ends the list; taken, it is reported (10122) and its flag goes off.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class DailyRewardsJobTest extends HostedTest {
	@Test
	public void dailyCheckLoginRewardAndEventAreTakenOnce() throws Exception {
		host = Host.inWorld();
		Bounds first = Bounds.table[0];
		host.until(() -> first.state == 1);
		int before = Host.count(4006);
		host.menu(9);
		assertEquals("登录第1天 可领取", ServiceMenu.open.options[1]);
		host.choose(0);
		host.until(() -> AggroManager.activeItemRecord != null && AggroManager.activeItemRecord.progress == 1);
		host.menu(9);
		assertEquals("每日签到 1/7", ServiceMenu.open.options[0]);
		host.choose(1);
		host.until(() -> first.state == 2 && Host.count(4006) == before + 1);
		host.menu(9);
		assertEquals("登录第1天 已领取", ServiceMenu.open.options[1]);
		host.choose(1);
		host.until(() -> Host.shows(null, 50));
		assertEquals(before + 1, Host.count(4006));
		host.menu(9);
		assertEquals("活动1", ServiceMenu.open.options[2]);
		host.choose(2);
		host.until(() -> host.server.role("Aria").marks.contains("event0") && AggroManager.eventFlagA == 0);
		host.menu(9);
		assertFalse(Arrays.asList(ServiceMenu.open.options).contains("活动1"));
	}
}
