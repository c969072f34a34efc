/*
 * Tests Item.tryStrengthen and SaveManager's item record against small tables that are set by hand
 * in static fields, without Robolectric. swordAndMaterial fills the item info tables. setUp adds a
 * one-row strengthen cost table and a level-10 hero with 500 gold and five materials on bag page
 * 1. Each test then calls the static methods directly and checks the result codes, counts and
 * gold.
 */
package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import engine.ByteStream;
import engine.ObjectList;
import game.data.ActionFrameTable;
import game.data.DropRule;
import game.data.UnitInfo;
import org.junit.Before;
import org.junit.Test;

/**
 * Strengthening a two-handed sword (key 1000) with its material 4012, and the equipment record
 * SaveManager writes for an item.
 */
public class ItemTest {
	private BattleUnit hero;
	private Item sword;
	private Item material;

	/** The item tables with the two-handed sword (key 1000) and its material (4012). */
	static void swordAndMaterial() {
		UnitInfo swordInfo = new UnitInfo();
		swordInfo.kind = 1;
		swordInfo.flags = 0;
		swordInfo.level = 0;
		swordInfo.iconId = 10;
		Item.infosA = new UnitInfo[] { swordInfo };
		Item.countA = 1;
		UnitInfo materialInfo = new UnitInfo();
		materialInfo.kind = 4;
		materialInfo.flags = 3;
		materialInfo.spriteX = 12;
		Item.infosD = new UnitInfo[] { materialInfo };
		Item.countD = 1;
	}

	@Before
	public void setUp() {
		swordAndMaterial();
		// By quality: 2 materials, and 100/150/200/250 gold, per strengthen step.
		ActionFrameTable step = new ActionFrameTable();
		step.group = 0;
		step.minIndex = 0;
		step.maxIndex = 199;
		step.frames = new int[] { 2, 2, 2, 2 };
		step.durations = new int[] { 100, 150, 200, 250 };
		ActionFrameTable.entries = new ActionFrameTable[] { step };
		GameMain.trailFlag = 0;

		hero = new BattleUnit();
		hero.setStatValue(0, 10); // level
		hero.vipLevel = 1; // no strengthen cooldown at this VIP level
		hero.equipList = new Item[8];
		hero.bagPages = new Item[2][5];
		material = Item.createItemByKind(4012, 0, 0, 5, null);
		hero.bagPages[1][0] = material;
		hero.addGold(500);
		// Quality 1 and strengthen 3: the next step costs frames[1] = 2 materials and durations[1]
		// = 150 gold.
		sword = Item.createItemByKind(1000, 1, 3, 1, null);
	}

	@Test
	public void strengthenSpendsMaterialsAndGold() {
		assertEquals(1, Item.tryStrengthen(hero, sword));
		assertEquals(4, sword.getStrengthen());
		// 5 materials less 2 leave 3, and 500 gold less 150 leave 350.
		assertEquals(3, material.getActionValue());
		assertEquals(350, hero.getGold());
	}

	@Test
	public void strengthenRefusesWithoutCosts() {
		// 500 - 400 leaves 100 gold, below the step's 150, so the result is code 4.
		hero.addGold(-400);
		assertEquals(4, Item.tryStrengthen(hero, sword));
		material.setAction(1);
		// One material is below the 2 needed, so the result is code 3; neither refusal spends gold
		// or raises the strengthen.
		assertEquals(3, Item.tryStrengthen(hero, sword));
		assertEquals(3, sword.getStrengthen());
		assertEquals(100, hero.getGold());
	}

	@Test
	public void strengthenStopsAtTheHeroLevel() {
		hero.setStatValue(0, 3);
		// Hero level 3 equals the sword's strengthen 3, so the step is refused with code 6.
		assertEquals(6, Item.tryStrengthen(hero, sword));
		assertEquals(3, sword.getStrengthen());
	}

	@Test
	public void savedEquipmentReadsBackWithItsEnchantCap() {
		DropRule rule = new DropRule();
		rule.maxX = 100;
		rule.mapId = 17;
		rule.tier = 2;
		rule.itemId = 20;
		DropRule.buckets = new ObjectList[9];
		for (int i = 0; i < 9; i++) {
			DropRule.buckets[i] = new ObjectList();
		}
		// Only bucket 0 holds a rule: its mapId 17 and tier 2 match the attribute id 17 and
		// enchant 2 set below, and the read-back value is expected to be its itemId 20.
		DropRule.buckets[0].add(rule);
		Item.setAttrValues(sword, 17, 25, 1, (byte) 2);
		ByteStream out = ByteStream.createBuffer();
		SaveManager.saveObject(sword, out);
		SaveManager.saveVersion = 1070;

		Item back = SaveManager.loadObject(ByteStream.wrapBytes(out.getBytes()));
		assertEquals(1000, Item.getKeyId(back));
		assertEquals(1, back.getQuality());
		assertEquals(3, back.getStrengthen());
		assertEquals(2, back.getEnchant());
		// The attribute value is cut to the enchant rule's maximum.
		assertArrayEquals(new int[] { 17, 20 }, back.attrs);
	}
}
