package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import game.data.NpcTemplate;
import game.data.RegionTemplate;
import game.data.UnitInfo;
import org.junit.Before;
import org.junit.Test;

/**
 * Partner units are pack-kind items: attrs[0] is their progress, strengthen their level and the
 * action value their rank. Progress is paid out in the region table's step cost per level, and
 * a level-up needs rank + 1 within the holder's level.
 */
public class BattleUtilsTest {
	private BattleUnit holder;
	private Item unit;

	@Before
	public void setUp() {
		NpcTemplate template = new NpcTemplate();
		template.code = 0;
		template.level = 1;
		NpcTemplate.templates = new NpcTemplate[] { template };
		UnitInfo info = new UnitInfo();
		info.iconId = 2;
		info.extraStats = new int[] { 50, 0 };
		NpcTemplate.sprites = new UnitInfo[] { info };
		// Every level of tier 1 costs 10 progress and adds 10 to the unit's power.
		RegionTemplate step = new RegionTemplate();
		step.minX = 0;
		step.maxX = 99;
		step.kind = 1;
		step.code = 10;
		step.params = new int[] { 1, 2 };
		RegionTemplate.entries = new RegionTemplate[] { step };

		holder = new BattleUnit();
		holder.setStatValue(0, 10); // level
		unit = BattleUtils.initUnit(0, null);
	}

	@Test
	public void aUnitIsSetOnlyIntoAFreeOpenHole() {
		// -2 without an open hole (78 in ServiceMenu's rune list), 0 when the open ones are taken (79)
		holder.currentItems = new Item[2];
		holder.sightFlags = new byte[] { 0, 0 };
		assertEquals(-2, BattleUtils.addUnit(holder, unit));
		holder.sightFlags[1] = 1;
		holder.currentItems[1] = BattleUtils.initUnit(0, null);
		assertEquals(0, BattleUtils.addUnit(holder, unit));
		assertEquals(null, holder.currentItems[0]);
	}

	@Test
	public void progressBeyondTheStepCostRaisesTheLevel() {
		unit.attrs[0] = 4;
		BattleUtils.moveUnit(holder, unit, 15);
		// The first 10 fill the level (the 4 already there are dropped at the level-up); the
		// other 5 stay as progress.
		assertEquals(1, unit.getStrengthen());
		assertEquals(5, unit.attrs[0]);
		assertEquals(2, unit.getActionValue());
	}

	@Test(timeout = 10000)
	public void aLevelWithoutAStepCostEndsTheFeed() {
		// tier 1 costs only level 0: level 1 has no region entry
		RegionTemplate.entries[0].maxX = 0;
		BattleUtils.moveUnit(holder, unit, 25);
		assertEquals(1, unit.getStrengthen());
		assertEquals(0, unit.attrs[0]);
	}

	@Test
	public void aUnitLevelsNoFurtherThanTheHolderAndHoldsProgressAtTheCost() {
		// 100 of the 150 take it to the holder's level 10; the rest is held at the cost
		BattleUtils.moveUnit(holder, unit, 150);
		assertEquals(10, unit.getStrengthen());
		assertEquals(10, unit.attrs[0]);
	}

	@Test
	public void moveInfoSimulatesWithoutCommitting() {
		unit.attrs[0] = 3;
		int[] info = BattleUtils.getMoveInfo(unit, 20, 0);
		// 23 tokens: level 1 with 13 left (first above threshold 0), then level 2 with 3 left.
		assertArrayEquals(new int[] { 2, 13 }, info);
		assertEquals(0, unit.getStrengthen());
		assertEquals(3, unit.attrs[0]);
	}

	@Test
	public void totalStatAddsTheStepCodeOfEveryLevelBelow() {
		unit.setStrengthen(3);
		assertEquals(50 + 3 * 10, BattleUtils.getTotalStat(unit));
	}
}
