package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import game.data.LevelExpTable;
import game.data.RangeTable;
import game.data.SkillTemplate;
import game.data.StatExpTable;
import org.junit.Before;
import org.junit.Test;

/**
 * The hero learns and upgrades skills with SkillState.tryLevelUp, paying each level's
 * skill points and gold (tb_skillstudyneed), within the skill tree: a skill needs its minimum
 * hero level and its parent skill at a given level.
 */
public class SkillJobsTest {
	private BattleUnit hero;
	private SkillState slash;
	private SkillState whirl;

	@Before
	public void setUp() {
		// every level costs 1 skill point and 50 gold; no study timer
		RangeTable step = new RangeTable();
		step.minValue = 0;
		step.maxValue = 99;
		step.bonusA = 1;
		step.bonusB = 50;
		RangeTable.entries = new RangeTable[] { step };
		StatExpTable.tables = new StatExpTable[0];
		LevelExpTable.tables = new LevelExpTable[0];
		slash = new SkillState(template(1, 1, 0, 0));
		// whirl wind needs hero level 3 and slash at level 2
		whirl = new SkillState(template(2, 3, 1, 2));

		hero = new BattleUnit();
		hero.setStatValue(0, 5);
		hero.vipLevel = 3; // no study timer at this VIP level
		hero.skills.add(slash);
		hero.addGold(100);
		hero.addSkillPoints(2);
	}

	private static SkillTemplate template(int code, int minLevel, int parent, int parentLevel) {
		SkillTemplate t = new SkillTemplate();
		t.code = (short) code;
		t.minLevel = (short) minLevel;
		t.maxLevel = 10;
		t.defenseBonus = (short) parent;
		t.speedBonus = (short) parentLevel;
		return t;
	}

	@Test
	public void learningSpendsPointsAndGold() {
		assertEquals(1, SkillState.tryLevelUp(slash, hero, (byte) 0));
		assertEquals(1, slash.level);
		assertEquals(1, hero.getSkillPoints());
		assertEquals(50, hero.getGold());
	}

	@Test
	public void upgradesAreRefusedWithoutTheirCostsOrTree() {
		// below the skill's minimum hero level it stays locked
		hero.setStatValue(0, 2);
		assertEquals(2, SkillState.tryLevelUp(whirl, hero, (byte) 0));
		hero.setStatValue(0, 5);
		// then the parent skill is below the level the tree asks
		assertEquals(6, SkillState.tryLevelUp(whirl, hero, (byte) 0));
		// no level above the hero's own
		slash.activated = 1;
		slash.level = 5;
		assertEquals(8, SkillState.tryLevelUp(slash, hero, (byte) 0));
		slash.level = 0;
		hero.addSkillPoints(-2);
		assertEquals(4, SkillState.tryLevelUp(slash, hero, (byte) 0));
		hero.addGold(-60);
		assertEquals(3, SkillState.tryLevelUp(slash, hero, (byte) 0));
		// nothing was spent
		assertEquals(0, slash.level);
		assertEquals(40, hero.getGold());
	}
}
