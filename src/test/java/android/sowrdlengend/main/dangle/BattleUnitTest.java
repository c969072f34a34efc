/*
 * Tests how BattleUnit walks, fights, dies and is dropped on a map change, and how a route unit
 * walks its waypoints. setUp resets every static table the units share, so each test starts with
 * only the units it creates. Units move only when the test calls update, through frames or walk,
 * so each assert checks the state after a known number of steps.
 */
package android.sowrdlengend.main.dangle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import app.table.GameConfig;
import app.table.GameMap;
import game.data.GridData;
import game.data.MonsterDef;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Walking, fighting and dying on the map, and a map route's walk (PathMover over
 * GridData), on tb_obj rows built here.
 */
@RunWith(RobolectricTestRunner.class)
public class BattleUnitTest {
    /** No sprite pack in tests: a negative id gives a sprite without frames. */
    private static final int NO_SPRITE = -1;

    /**
     * Builds a level 1, speed 4 row with the given combat values and three zeroed stat slots.
     */
    private static MonsterDef row(int id, int hp, int attack, int defense, int exp) {
        MonsterDef def = new MonsterDef();
        def.id = (short) id;
        def.level = 1;
        def.speed = 4;
        def.hp = hp;
        def.attack = attack;
        def.defense = defense;
        def.exp = exp;
        def.statValues = new int[3];
        def.statBonus = new int[3];
        def.statTypes = new byte[3];
        def.statLevels = new byte[3];
        return def;
    }

    @Before
    public void setUp() {
        // Each row's id equals its index, and the second argument of BattleUnit.create picks the
        // row: class 0 gives the hero 13 attack, class 1 gives the monster 30 hp and 3 defence,
        // and class 2 is the route walker.
        MonsterDef.all = new MonsterDef[]{row(0, 100, 13, 0, 0), row(1, 30, 5, 3, 7), row(2, 50, 0, 0, 0)};
        GridData.xs = null;
        BattleUnit.allUnits.clearAll();
        BattleUnit.stateTable.clearAll();
        BattleUnit.itemTable.clearAll();
        GameMap.current = null;
        GameConfig.lastTime = 1000L;
    }

    /**
     * Each frame updates every unit once, in the given order, before the next frame starts.
     */
    private static void frames(int n, BattleUnit... units) {
        for (int i = 0; i < n; i++) {
            for (BattleUnit unit : units) {
                unit.update();
            }
        }
    }

    @Test
    public void heroWalksToATileAndStopsThere() {
        BattleUnit hero = BattleUnit.create(NO_SPRITE, 0, 0, 64, 64, 0, 0, 32, (byte) 0, 0, 0);
        assertSame(hero, BattleUnit.hero);
        assertSame(hero, BattleUnit.getByObjectId(0));

        // With 32-pixel tiles, tile (5, 2) is pixel (160, 64). Sixty frames are more than the walk
        // needs, so the asserts show the hero stopped on the target and did not run past it.
        hero.moveTo((short) (5 * GameMap.tileSize), (short) (2 * GameMap.tileSize));
        frames(60, hero);

        assertEquals(160, hero.posX);
        assertEquals(64, hero.posY);
        assertEquals(3, hero.direction);
    }

    @Test
    public void heroBlowsTakeAttackLessDefenceUntilTheMonsterDiesAndIsRemoved() {
        BattleUnit hero = BattleUnit.create(NO_SPRITE, 0, 0, 64, 64, 0, 0, 32, (byte) 0, 0, 0);
        BattleUnit monster = BattleUnit.create(NO_SPRITE, 1, 0, 80, 64, -1, 0, 32, (byte) 0, 0, 1);
        assertEquals(30, monster.getHp());

        hero.setCurrentMp(15); // OK key: one blow at the nearest monster
        frames(1, hero);
        assertEquals(20, monster.getHp()); // 13 attack - 3 defence

        // Two more blows of 10 each take the monster's hp from 20 to 0.
        for (int i = 0; i < 2; i++) {
            hero.setCurrentMp(15);
            frames(1, hero);
        }
        assertEquals(0, monster.getHp());
        assertEquals(2, monster.getLifeState()); // dying
        assertEquals(7, hero.getExp()); // tb_obj exp of the kill

        // One update of the dying monster queues it in stateTable, and checkDead then reports it
        // dead.
        frames(1, monster);
        assertEquals(1, BattleUnit.checkDead(monster));
        assertTrue(BattleUnit.stateTable.indexOf(monster) >= 0);
        // GameMain removes the queued dead after its update pass
        for (int i = 0; i < BattleUnit.stateTable.size; i++) {
            // Removal happens outside the update pass, so the queue is cleared afterwards, just as
            // GameMain does.
            BattleUnit.remove((BattleUnit) BattleUnit.stateTable.items[i]);
        }
        BattleUnit.stateTable.clearAll();
        assertEquals(-1, BattleUnit.allUnits.indexOf(monster));
        assertEquals(0, BattleUnit.isActive(monster));
        assertEquals(1, BattleUnit.isActive(hero));
    }

    @Test
    public void mapChangeKeepsOnlyTheHeroWhenAsked() {
        BattleUnit hero = BattleUnit.create(NO_SPRITE, 0, 0, 64, 64, 0, 0, 32, (byte) 0, 0, 0);
        BattleUnit monster = BattleUnit.create(NO_SPRITE, 1, 0, 400, 400, -1, 0, 32, (byte) 0, 0, 1);

        // Argument 1 keeps the hero and puts it in itemTable, while the monster is dropped.
        BattleUnit.removeInactive((byte) 1);
        assertEquals(1, BattleUnit.isActive(hero));
        assertEquals(0, BattleUnit.isActive(monster));
        assertTrue(BattleUnit.itemTable.indexOf(hero) >= 0);

        // Once itemTable is emptied, argument 0 keeps no unit, so the hero is dropped as well.
        BattleUnit.itemTable.clear();
        BattleUnit.removeInactive((byte) 0);
        assertEquals(0, BattleUnit.isActive(hero));
    }

    @Test
    public void theRoutesUnitJoinsAtTheNearestWaypointAndStopsAtTheLastUntilPushedOff() {
        // one route, walked by class 2: (2, 2), (6, 2), (6, 6)
        GridData.xs = new int[]{2};
        GridData.ys = new int[]{3};
        GridData.tiles = new int[][][]{{{2, 2}, {6, 2}, {6, 6}}};
        int t = GameMap.tileSize;
        BattleUnit other = BattleUnit.create(NO_SPRITE, 1, 0, 7 * t, 3 * t, -1, 0, 32, (byte) 0, 0, 1);
        assertNull(other.mover);
        BattleUnit unit = BattleUnit.create(NO_SPRITE, 2, 0, 7 * t, 3 * t, -1, 0, 32, (byte) 0, 0, 1);
        assertNotNull(unit.mover);
        // from (7, 3) the nearest waypoint is (6, 2), not the first one
        unit.mover.updateMovement(unit);
        assertEquals(1, unit.mover.pathIndex);
        // After 300 frames the unit rests on the last waypoint, (6, 6), which is pixel (192, 192).
        walk(unit, 300);
        assertEquals(3, unit.mover.moveState);
        assertEquals(2, unit.mover.pathIndex);
        assertEquals(6 * t, unit.posX);
        assertEquals(6 * t, unit.posY);
        // pushed off the end, it walks back there
        unit.posX = unit.targetX = (short) (12 * t);
        walk(unit, 300);
        assertEquals(6 * t, unit.posX);
        assertEquals(6 * t, unit.posY);
        assertEquals(3, unit.mover.moveState);
    }

    /**
     * The mover picks the next target before update moves the unit, on every frame.
     */
    private static void walk(BattleUnit unit, int frames) {
        for (int i = 0; i < frames; i++) {
            unit.mover.updateMovement(unit);
            unit.update();
        }
    }
}
