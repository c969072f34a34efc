package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: the HUD's SHOP lists tb_store's stock and 促销. 小红药 asks the
 * server for its offer (10037), which screen 51 shows with its price; OK without the diamonds asks
 * to recharge (钻石不够), 取消 leaves it. With 50 diamonds OK buys it (10038): it comes as the
 * diamond mall's reward and goes into the bag. 促销 lists the server's promotions (10083); one
 * bought (10084) comes as the item mall's reward.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ShopJobTest extends HostedTest {
	@Test
	public void diamondsBuyTheOfferAndAPromotionWithoutThemRechargeIsAsked() throws Exception {
		host = Host.inWorld();
		int red = Host.count(4006);
		int blue = Host.count(4002);
		host.tap(Host.SHOP_X, Host.SHOP_Y);
		host.choose(1);
		host.until(() -> DangleScreen.getCurrent() == DangleScreen.getScreen(51));
		assertEquals(20, DangleScreen.getScreen(51).params[2]);
		host.waitFrames(10);
		host.tap(164, 398);
		host.until(() -> ServiceMenu.noDiamonds != null);
		host.tapButton(2);
		host.until(() -> ServiceMenu.noDiamonds == null);
		assertEquals(null, ServiceMenu.open);

		host.server.role("Aria").diamonds = 50;
		host.tap(Host.SHOP_X, Host.SHOP_Y);
		host.choose(1);
		host.until(() -> DangleScreen.getCurrent() == DangleScreen.getScreen(51));
		host.waitFrames(10);
		host.tap(164, 398);
		host.tapOk();
		host.until(() -> Host.count(4006) == red + 1);
		assertEquals(30, host.server.role("Aria").diamonds);
		host.promotions();
		host.choose(0);
		host.tapOk();
		host.until(() -> Host.count(4002) == blue + 2);
		assertEquals(0, host.server.role("Aria").diamonds);
	}
}
