package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import engine.SmsOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: MENU's 短信购买 lists tb_buyrmbitem, and a row starts its SMS order,
 * which takes the view; the view's lower corners are its soft keys. Back at the question leaves it
 * unsent (and its release does not walk the hero); the left key sends it, and back then leaves it,
 * with nothing granted.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SmsJobTest extends HostedTest {
	@Test
	public void anOrderIsLeftOrSentAndGrantsNothing() throws Exception {
		host = Host.inWorld();
		int gold = BattleUnit.hero.getGold();
		host.menu(16);
		assertEquals("金币礼包 4元", ServiceMenu.open.options[0]);
		host.choose(0);
		host.until(() -> SmsOrder.current != null);
		SmsOrder first = SmsOrder.current;
		assertEquals(4, first.totalFee);
		int x = BattleUnit.hero.posX;
		host.tap(720, 440);
		host.until(() -> SmsOrder.current == null);
		assertEquals(0, first.sendResult);
		// the key's release, after the order is gone, does not walk the hero
		host.waitFrames(30);
		assertEquals(x, BattleUnit.hero.posX);
		host.menu(16);
		host.choose(0);
		host.until(() -> SmsOrder.current != null);
		SmsOrder second = SmsOrder.current;
		host.tap(80, 440);
		host.until(() -> second.state == 4);
		assertEquals(1, second.sendResult);
		host.tap(720, 440);
		host.until(() -> SmsOrder.current == null);
		assertEquals(0, DangleScreen.getScreen(32).phase);
		assertEquals(gold, BattleUnit.hero.getGold());
	}
}
