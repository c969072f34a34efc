package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import game.data.PooledBuffer;

/**
 * The warehouse parcels from the program's start: the HUD's BAG opens the item menu, whose
 * button 0 closes it, and it stays closed. A parcel waits (as a reward a full bag could not take
 * leaves it): the menu's button 5 claims it (its list, 仓库, puts it in the bag).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class WarehouseJobTest extends HostedTest {
	@Test
	public void aWaitingParcelIsClaimedAndTheMenuCloses() throws Exception {
		host = Host.inWorld();
		host.tap(516, 28);
		host.until(() -> DangleScreen.getCurrent() == DangleScreen.getScreen(DangleScreen.ITEM_MENU));
		host.closeScreen();
		host.waitFrames(30);
		assertNull(DangleScreen.getCurrent());
		int before = Host.count(4006);
		WarehouseData parcel = new WarehouseData();
		parcel.data = PooledBuffer.obtain();
		parcel.data.items.add(Item.createItemByKind(4006, 0, 0, 1, null));
		WarehouseData.pendingList.add(parcel);
		host.tap(516, 28);
		host.until(() -> DangleScreen.getCurrent() == DangleScreen.getScreen(DangleScreen.ITEM_MENU));
		host.tap(164, 350);
		host.tapOk();
		host.until(() -> Host.count(4006) == before + 1);
		assertEquals(0, WarehouseData.pendingList.size);
	}
}
