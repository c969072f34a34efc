package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import engine.ObjectList;
import game.data.ActionFrameTable;
import game.data.MapPoint;
import game.data.MonsterDef;
import game.data.UnitInfo;
import org.junit.Before;
import org.junit.Test;

/**
 * Equipment beyond strengthening (ItemTest): the quality combine of Item.tryReplace, whose
 * tb_qualitycombine row names the material and how many of it a two-handed sword (key 1000) takes;
 * BattleUnit.equip's slots and what a worn item adds, and BattleUnit.usePotion.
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

		// swords (0) and boots (4) give 4 more of their stat a strengthening level, at every quality
		ActionFrameTable.entries = new ActionFrameTable[2];
		for (int i = 0; i < 2; i++) {
			ActionFrameTable bonus = new ActionFrameTable();
			bonus.group = (byte) (i * 4);
			bonus.maxIndex = 199;
			bonus.offsetsY = new int[] { 4, 4, 4 };
			ActionFrameTable.entries[i] = bonus;
		}

		hero = new BattleUnit();
		hero.equipList = new Item[8];
		hero.bagPages = new Item[2][2];
		sword = Item.createItemByKind(1000, 1, 3, 1, null);
		material = Item.createItemByKind(4012, 0, 0, 3, null);
		hero.bagPages[0][0] = sword;
		hero.bagPages[1][0] = material;
	}

	@Test
	public void combineTakesTheItemAndItsMaterials() {
		assertEquals(1, Item.tryReplace(hero, sword, (byte) 1));
		assertNull(hero.bagPages[0][0]);
		assertEquals(1, material.getActionValue());
	}

	@Test
	public void combineIsRefusedWithoutMaterialsOrRoom() {
		material.setAction(1);
		assertEquals(3, Item.tryReplace(hero, sword, (byte) 1));
		material.setAction(2);
		hero.bagPages[0][1] = Item.createItemByKind(1000, 1, 0, 1, null);
		hero.bagPages[1][1] = Item.createItemByKind(4012, 0, 0, 1, null);
		assertEquals(5, Item.tryReplace(hero, sword, (byte) 1));
		// a check alone (0) spends nothing
		hero.bagPages[1][1] = null;
		assertEquals(1, Item.tryReplace(hero, sword, (byte) 0));
		assertSame(sword, hero.bagPages[0][0]);
		assertEquals(2, material.getActionValue());
	}

	@Test
	public void rewardsThatFitAStackOnlyOneAtATimeAreRefusedWhole() {
		// a full page; the stack of 3 takes 5, so one reward of 2 fits, the second does not
		material.info.limit = 5;
		hero.bagPages[1][1] = Item.createItemByKind(1000, 1, 0, 1, null);
		ObjectList rewards = new ObjectList();
		rewards.add(Item.createItemByKind(4012, 0, 0, 2, null));
		rewards.add(Item.createItemByKind(4012, 0, 0, 2, null));
		assertEquals(0, hero.addItems(rewards, (byte) 0, (byte) 1, (byte) 0));
		assertEquals(3, material.getActionValue());
	}

	private static Item item(int flags, int level, int stat, int value) {
		UnitInfo info = new UnitInfo();
		info.kind = 4;
		info.flags = (byte) flags;
		info.level = (byte) level;
		info.stats[0] = stat;
		info.stats[1] = value;
		Item item = Item.obtain((byte) 0);
		item.info = info;
		item.setAction(2);
		return item;
	}

	@Test
	public void equipmentTakesItsKindsSlotOnce() {
		Item boots = item(0, 4, 0, 0);
		assertEquals(0, hero.equip(boots));
		assertSame(boots, hero.equipList[3]);
		assertEquals(38, hero.equip(boots));
		// a two-handed sword is the warrior's (job 1)
		assertEquals(104, hero.equip(sword));
		hero.template = new MonsterDef();
		hero.template.race = 1;
		assertEquals(0, hero.equip(sword));
		assertSame(sword, hero.equipList[0]);
		assertEquals(2, hero.equip(material));
	}

	@Test
	public void aWornItemAddsItsStatItsStrengtheningAndItsAttributes() {
		sword.info.stats[0] = 1;
		sword.info.stats[1] = 30;
		sword.setStrengthen(2);
		// crit 5; damage in percent (2) adds nothing
		sword.attrs = new int[] { 9, 5, 2, 50 };
		hero.template = new MonsterDef();
		hero.template.race = 1;
		assertEquals(0, hero.equip(sword));
		assertEquals(38, hero.getStat(15));
		assertEquals(5, hero.getStat(17));
	}

	@Test
	public void aPotionRestoresItsShareOfTheMaximumOnceItHasCooledDown() {
		hero.setStatValue(4, 200);
		hero.setStatValue(2, 10);
		// hp in percent of the maximum (code 6): 20% of 200
		Item potion = item(1, 4, 6, 20);
		hero.bagPages[1][1] = potion;
		assertEquals(90, hero.usePotion(potion));
		assertEquals(50, hero.getHp());
		assertEquals(1, potion.getActionValue());
		assertEquals(32, hero.usePotion(potion));
		hero.cooldowns[1] = 0;
		hero.setStatValue(2, 200);
		assertEquals(33, hero.usePotion(potion));
		assertEquals(2, hero.usePotion(material));
	}
}
