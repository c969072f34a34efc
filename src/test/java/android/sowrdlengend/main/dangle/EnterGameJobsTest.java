package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import app.table.GameMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.GameServer;

/**
 * From Midlet's start, as a new player goes: the title (62), the platform sign-in, the
 * server list (35), the game login, a new character whose first name the server refuses as taken,
 * entering the game, loading stages 8 and 9 and script 1 of a new game, the world (mode 3).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class EnterGameJobsTest extends HostedTest {
	@Test
	public void aNewPlayerEntersTheWorldWithANewCharacter() throws Exception {
		host = Host.start(0);
		host.server.addAccount("someone", "pw", "Taken");
		host.enterWorld("Taken", "Aria");

		// the account fields took player1's platform member id, and that account logged in
		assertEquals("dl10001", AggroManager.loginId);
		assertEquals("dlp10001", AggroManager.loginPassword);
		// the game channel went to the address of the chosen server
		assertEquals(host.server.port(), AggroManager.serverPort);
		// the refused name stayed its owner's; the typed one is the new character
		GameServer.Role aria = host.server.role("Aria");
		assertNotNull(aria);
		assertEquals(1, AggroManager.gameReady);
		// no cloud save, so a new game: the hero is that character, and script 1 put it on
		// map 1 at tile (12, 7)
		assertEquals(3, GameMain.gameMode);
		assertEquals("Aria", BattleUnit.hero.roleName);
		assertEquals(aria.id, BattleUnit.hero.lastHitIndex);
		assertEquals(1, GameMap.current.map.mapId);
		assertEquals(12 * GameMap.tileSize, BattleUnit.hero.posX);
		assertEquals(7 * GameMap.tileSize, BattleUnit.hero.posY);
	}
}
