package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import game.data.MapPoint;
import org.junit.Before;
import org.junit.Test;

/**
 * J23 beyond strengthening (ItemTest): the quality combine of Item.tryReplace, whose
 * tb_qualitycombine row names the material and how many of it a two-handed sword (key 1000) takes.
 */
public class EquipJobsTest {
	private BattleUnit hero;
	private Item sword;
	private Item material;

	@Before
	public void setUp() {
		ItemTest.swordAndMaterial();
		// the sword combines with 2 of material 4012
		MapPoint row = new MapPoint();
		row.id = 1000;
		row.y = 4012;
		row.range = 2;
		MapPoint.all = new MapPoint[] { row };

		hero = new BattleUnit();
		hero.equipList = new Item[8];
		hero.equipGrid = new Item[2][2];
		sword = Item.createItemByKind(1000, 1, 3, 1, null);
		material = Item.createItemByKind(4012, 0, 0, 3, null);
		hero.equipGrid[0][0] = sword;
		hero.equipGrid[1][0] = material;
	}

	@Test
	public void combineTakesTheItemAndItsMaterials() {
		assertEquals(1, Item.tryReplace(hero, sword, (byte) 1));
		assertNull(hero.equipGrid[0][0]);
		assertEquals(1, material.getActionValue());
	}

	@Test
	public void combineIsRefusedWithoutMaterialsOrRoom() {
		material.setAction(1);
		assertEquals(3, Item.tryReplace(hero, sword, (byte) 1));
		material.setAction(2);
		hero.equipGrid[0][1] = Item.createItemByKind(1000, 1, 0, 1, null);
		hero.equipGrid[1][1] = Item.createItemByKind(4012, 0, 0, 1, null);
		assertEquals(5, Item.tryReplace(hero, sword, (byte) 1));
		// a check alone (0) spends nothing
		hero.equipGrid[1][1] = null;
		assertEquals(1, Item.tryReplace(hero, sword, (byte) 0));
		assertSame(sword, hero.equipGrid[0][0]);
		assertEquals(2, material.getActionValue());
	}
}
