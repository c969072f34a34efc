package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: in the world, MENU's 邮件 lists the welcome mail (10066); chosen,
 * its attachment is taken (10069) and shown, and the mail deleted (10068); the list is then empty.
 * A mail sent while playing is told by a scrolling line (10065) and comes with the new list
 * (10066): 邮件 lists it and its attachment is taken. Announcements (10053) scroll (kind 1) or come
 * as a box (kind 0). A scrolling line crosses the view from its right, and the next follows once it
 * has gone.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class MailJobTest extends HostedTest {
	@Test
	public void mailAttachmentIsTakenAndAnnouncementsShow() throws Exception {
		host = Host.inWorld();
		int before = Host.count(4006);
		host.menu(10);
		assertEquals("欢迎 (系统) 附件", ServiceMenu.open.options[0]);
		host.choose(0);
		host.until(() -> Host.count(4006) == before + 1 && host.server.role("Aria").mails.isEmpty());
		// the items taken, in a list box with its OK under them
		host.until(() -> Notifier.currentTop() != null && Notifier.currentTop().type == 18);
		host.tapOk();
		host.menu(10);
		host.dismiss("没有邮件");
		host.server.sendMail("Aria", "系统", "补偿", 4006, 2, 0);
		host.until(() -> Host.shows("[系统]补偿", -1));
		host.server.announce(1, "今晚八点世界BOSS");
		host.until(() -> Host.shows("今晚八点世界BOSS", -1));
		// the mail's banner comes in at the view's right and moves across to its left; once it has
		// gone, the announcement follows at the right
		host.until(() -> host.banner(640, 800));
		host.until(() -> host.banner(0, 240));
		host.until(() -> !host.banner(0, 240));
		host.waitFrames(30);
		assertTrue(host.banner(640, 800) && !Host.shows("[系统]补偿", -1));
		host.menu(10);
		assertEquals("补偿 (系统) 附件", ServiceMenu.open.options[0]);
		host.choose(0);
		host.until(() -> Host.count(4006) == before + 3 && host.server.role("Aria").mails.isEmpty());
		host.until(() -> Notifier.currentTop() != null && Notifier.currentTop().type == 18);
		host.tapOk();
		host.server.announce(0, "服务器维护通知");
		host.dismiss("服务器维护通知");
	}
}
