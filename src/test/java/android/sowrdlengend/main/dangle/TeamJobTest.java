package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: another user's character Bram on the server; MENU's 组队 lists
 * the team (10046), Bram to be invited; chosen he joins (10050 with 1) and is listed as a member,
 * chosen again he leaves (10050 with 0).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class TeamJobTest extends HostedTest {
	@Test
	public void aCharacterJoinsAndLeavesTheTeam() throws Exception {
		host = Host.inWorld("Bram");
		host.menu(4);
		untilTeam("邀请 Bram Lv1");
		host.choose(0);
		untilTeam("队员 Bram Lv1");
		host.choose(0);
		untilTeam("邀请 Bram Lv1");
		assertArrayEquals(new Object[] {"邀请 Bram Lv1"}, HudMenu.open.options);
	}

	private void untilTeam(String first) throws InterruptedException {
		host.until(() -> HudMenu.open != null && "组队".equals(HudMenu.open.message) && HudMenu.open.options.length > 0
				&& first.equals(HudMenu.open.options[0]));
	}
}
