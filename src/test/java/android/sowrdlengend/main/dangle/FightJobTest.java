package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertNotNull;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * J12 from the program's start: in the field (map 2) the hero and the boss of tb_boss hurt each
 * other through the HUD's attack key.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FightJobTest {
	private static final int ATK_X = 728, ATK_Y = 420;
	private Host host;

	@After
	public void stop() throws Exception {
		if (host != null) {
			host.stop();
		}
	}

	@Test
	public void theHeroAndTheBossOfTheFieldHurtEachOther() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		host.toTheField();
		BattleUnit boss = null;
		for (int i = 0; i < BattleUnit.allUnits.size; i++) {
			BattleUnit unit = (BattleUnit) BattleUnit.allUnits.items[i];
			if (unit.template != null && unit.template.id == 120) {
				boss = unit;
			}
		}
		assertNotNull(boss);
		int bossHp = boss.getStat(2), heroHp = hero.getStat(2);
		host.skipTalk();
		host.tap(Host.at(12), Host.at(7));
		BattleUnit target = boss;
		host.until(() -> {
			try {
				host.tap(ATK_X, ATK_Y);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return target.getStat(2) < bossHp && hero.getStat(2) < heroHp;
		});
	}
}
