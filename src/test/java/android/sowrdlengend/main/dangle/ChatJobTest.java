package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: in the world, MENU's 聊天, 发言: a typed line goes out (10061) and
 * comes back into the log the list shows; a second line within AggroManager.chatLimit seconds is
 * too soon, a line over 35 characters too long, and neither goes out.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ChatJobTest extends HostedTest {
	@Test
	public void chatGoesOutAndComesBackUnlessTooSoonOrTooLong() throws Exception {
		host = Host.inWorld();
		host.menu(11);
		host.choose(0);
		host.type("大家好");
		host.until(() -> AggroManager.chatIndexes[0][0] == 1);
		assertEquals("大家好", AggroManager.chatLogs[0][0][1]);
		host.menu(11);
		assertTrue(((String) ServiceMenu.open.options[1]).endsWith("Aria: 大家好"));
		host.choose(0);
		host.type("还有我");
		host.dismiss("聊天发送频率过快,请稍后");
		host.menu(11);
		host.choose(0);
		host.type("123456789012345678901234567890123456");
		host.dismiss("超过限制字符数(最多只能输入35个字符)");
		assertEquals(1, AggroManager.chatIndexes[0][0]);
	}
}
