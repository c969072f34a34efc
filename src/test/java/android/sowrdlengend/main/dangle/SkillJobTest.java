package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * From the program's start: the HUD's SKILL asks for the skill points the server owes (10042, a
 * box 获得技能点:1) and lists the hero's skills. Without gold it is refused (金钱不足); a point and 100 gold take 斩击 to Lv1 (the server is told,
 * 10091); the next level is refused while the hero is below it (技能学习等级不能超过人物角色等级)
 * and costs nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SkillJobTest extends HostedTest {
	@Test
	public void aSkillPointLearnsASkillAndALevelAboveTheHerosIsRefused() throws Exception {
		host = Host.inWorld();
		SkillState slash = (SkillState) BattleUnit.hero.skills.items[0];
		assertEquals(1, BattleUnit.hero.getSkillPoints());
		// the server owes the hero a point (as for a level it has not paid for yet)
		host.server.role("Aria").pointsGiven = -1;
		host.tap(356, 28);
		host.until(() -> BattleUnit.hero.getSkillPoints() == 2);
		host.tapOk();
		// a level costs 100 gold (tb_skillstudyneed), which a new character has not: 金钱不足
		host.choose(0);
		host.until(() -> Host.shows(null, 22));
		int gold = 1000;
		BattleUnit.hero.addGold(gold);
		host.choose(0);
		host.until(() -> host.server.role("Aria").marks.contains("skill1/1"));
		assertEquals(gold - 100, BattleUnit.hero.getGold());
		host.choose(0);
		host.until(() -> Host.shows(null, 99));
		assertEquals(1, slash.level);
		assertEquals(1, BattleUnit.hero.getSkillPoints());
	}
}
