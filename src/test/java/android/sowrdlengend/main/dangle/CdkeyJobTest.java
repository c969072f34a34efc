package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import battle.BattleView;

/**
 * From the program's start: in the world, MENU's 兑换码 opens the CDKEY screen (83): INPUT
 * takes a key, SEND sends it (10098); an unknown key is refused, a key the operator added gives its
 * items (reward 10 of 10016) once and is refused when sent again. MENU's 活动 lists the activities
 * (screen 87).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class CdkeyJobTest extends HostedTest {
	@Test
	public void cdkeyGivesItsGiftOnceAnUnknownOneIsRefusedAndTheActivitiesAreListed() throws Exception {
		host = Host.inWorld();
		host.server.addCdkey("GIFT-1", 4006, 1);
		int before = Host.count(4006);
		host.menu(8);
		host.until(() -> Host.onTop(83));
		// INPUT (box 2) takes the key, SEND (box 1) sends it
		host.tap(388, 396);
		host.type("NOSUCHKEY");
		assertEquals("NOSUCHKEY", BattleView.cdkeyInput);
		host.tap(276, 396);
		host.dismiss("CDKEY不正确");
		host.tap(388, 396);
		host.type("GIFT-1");
		host.tap(276, 396);
		// the gift (reward 10 of 10016) shows as a list; its OK puts the items in the bag
		host.until(() -> Notifier.currentTop() != null && Notifier.currentTop().type == 18);
		host.tapOk();
		host.until(() -> Host.count(4006) == before + 1);
		host.tap(388, 396);
		host.type("GIFT-1");
		host.tap(276, 396);
		host.dismiss("CDKEY已经被使用过");
		assertEquals(before + 1, Host.count(4006));
		// BACK (box 0) closes the screen; 活动 lists the activities under the CDKEY row
		host.tap(164, 396);
		host.until(() -> DangleScreen.getCurrent() == null);
		host.menu(7);
		host.until(() -> Host.onTop(87));
		assertEquals(20, AggroManager.rechargeList.size);
	}
}
