package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import app.table.Sprite;

/**
 * From the program's start: in the field (map 2) the hero and a slime of tb_boss hurt each
 * other through the HUD's attack key, the hits shown in the field's damage numbers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class FightJobTest extends HostedTest {
	@Test
	public void theHeroAndASlimeOfTheFieldHurtEachOther() throws Exception {
		host = Host.inWorld();
		BattleUnit hero = BattleUnit.hero;
		host.toTheField();
		BattleUnit slime = Host.unitOfClass(120);
		assertNotNull(slime);
		// the damage numbers' sprite came with the field
		assertNotNull(Sprite.findById(3));
		int slimeHp = slime.getStat(2), heroHp = hero.getStat(2);
		host.skipTalk();
		host.tap(Host.at(12), Host.at(7));
		BattleUnit target = slime;
		host.until(() -> {
			try {
				host.tap(Host.ATK_X, Host.ATK_Y);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			return target.getStat(2) < slimeHp && hero.getStat(2) < heroHp;
		});
	}
}
