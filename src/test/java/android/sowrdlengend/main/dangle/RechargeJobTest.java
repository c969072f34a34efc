package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dorrevik.Dorrevik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.data.PriceTable;

/**
 * From the program's start: into the world as a new player, MENU's 充值, an offer. The
 * platform's payment answers unpaid and nothing is credited; only when the platform reports the
 * order paid (test code alone does) does the server credit it. "Not enough diamonds" for a
 * promotion of SHOP's 促销 leads here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class RechargeJobTest extends HostedTest {
	@Test
	public void rechargeIsCreditedOnlyWhenPaid() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		// the pay centre (10031) and the VIP level (10081) came with the sync
		host.until(() -> PriceTable.rechargeIds.length == 4);
		host.menu(6);
		assertEquals("充值 VIP0 已充0元", ServiceMenu.open.message);
		// the 30 yuan offer: the server's order (10082) opens the platform's payment: unpaid
		Dorrevik.lastSerialNumber = null;
		host.choose(1);
		host.until(() -> Dorrevik.lastSerialNumber != null);
		assertEquals(30f, Dorrevik.lastAmount, 0f);
		host.waitFrames(10);
		assertEquals(0, hero.rechargeTotal);
		// paid: credited (10034) with the VIP level 30 yuan reaches (10051); an order is paid once
		assertTrue(host.server.paymentSucceeded(Dorrevik.lastSerialNumber));
		host.until(() -> hero.rechargeTotal == 30 && hero.vipLevel == 3);
		assertFalse(host.server.paymentSucceeded(Dorrevik.lastSerialNumber));

		// SHOP's 促销: a promotion the character's diamonds don't cover (10084 answers 10): 充值 opens the list
		host.server.role("Aria").diamonds = 0;
		host.promotions();
		host.choose(0);
		host.until(() -> ServiceMenu.noDiamonds != null);
		host.tapButton(0);
		host.until(() -> ServiceMenu.open != null);
		assertEquals("充值 VIP3 已充30元", ServiceMenu.open.message);
	}
}
