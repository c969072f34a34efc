package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import com.dorrevik.Dorrevik;

import game.data.PriceTable;

/**
 * From the program's start: MENU's 章节奖励 claims the chapter's reward once (10049, screen
 * 61; claimed again the reward is empty and nothing opens); 碾压副本 is refused below the VIP level that allows it (levelFlagsA), and once a recharge is
 * paid (test code alone pays) the sweep clears the stage (10055, mode 1) with the reward of 10023
 * on screen 40; the hero receives each reward's gold and exp.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class InstanceJobTest extends HostedTest {
	@Test
	public void chapterRewardOnceAndSweepBehindVip() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		int gold = hero.getGold();
		host.menu(1);
		host.until(() -> Host.onTop(61));
		assertEquals(1000, DangleScreen.get(61).rewardBuffer.morale);
		assertEquals(gold + 1000, hero.getGold());
		host.closeScreen();
		// claimed again: the empty reward (10049) opens nothing, and MENU goes on
		host.menu(1);
		host.waitFrames(60);
		assertNull(DangleScreen.getCurrent());

		host.menu(0);
		host.until(() -> Host.shows("碾压功能需要 Vip1及以上等级才能使用", -1));
		assertEquals(0, host.server.role("Aria").battles);
		host.until(() -> PriceTable.rechargeIds.length == 4);
		host.menu(6);
		Dorrevik.lastSerialNumber = null;
		host.choose(1);
		host.until(() -> Dorrevik.lastSerialNumber != null);
		assertTrue(host.server.paymentSucceeded(Dorrevik.lastSerialNumber));
		host.until(() -> BattleUnit.hero.vipLevel == 3);
		int exp = hero.getExp();
		gold = hero.getGold();
		host.menu(0);
		host.until(() -> Host.onTop(40) && DangleScreen.get(40).rewardBuffer != null);
		assertEquals(1, host.server.role("Aria").battles);
		// 经验 +10 toward the level (tb_exp: 100 for the next), 金币 +50
		assertEquals(10, DangleScreen.get(40).rewardBuffer.energy);
		assertEquals(50, DangleScreen.get(40).rewardBuffer.morale);
		assertEquals(exp + 10, hero.getExp());
		assertEquals(gold + 50, hero.getGold());
		// its OK is the touch pad's centre (panel 40)
		host.waitFrames(15);
		host.tap(88, 392);
		host.until(() -> DangleScreen.getCurrent() == null);
	}
}
