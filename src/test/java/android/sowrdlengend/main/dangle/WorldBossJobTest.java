package android.sowrdlengend.main.dangle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: the world boss ends on the server. Fought (source 5), its reward
 * comes at once (10016) in a box named for the source; killed (source 9), 10085 only tells the
 * client, which asks for the reward (requestReward(9)) and shows it the same way.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WorldBossJobTest extends HostedTest {
	@Test
	public void bossRewardsComeInTheirBoxes() throws Exception {
		host = Host.inWorld();
		int before = Host.count(4012);
		host.server.worldBoss(5, 4012, 1);
		host.until(() -> Notifier.currentTop() != null && "世界BOSS".equals(Notifier.currentTop().message));
		host.tapOk();
		host.until(() -> Host.count(4012) == before + 1);
		host.server.worldBoss(9, 4012, 2);
		host.until(() -> Notifier.currentTop() != null && "斩杀世界BOSS".equals(Notifier.currentTop().message));
		host.tapOk();
		host.until(() -> Host.count(4012) == before + 3);
	}
}
