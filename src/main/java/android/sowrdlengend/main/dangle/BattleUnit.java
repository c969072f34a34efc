package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.ScriptEngine;
import app.table.Sprite;
import app.table.TableManager;
import app.table.TileMap;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Rect2;
import game.data.CurveTable;
import game.data.EntityGroup;
import game.data.GridData;
import game.data.IntTable;
import game.data.ItemDef;
import game.data.ItemDef2;
import game.data.MonsterDef;
import game.data.Path;
import game.data.PooledBuffer;
import game.data.Quest;
import game.data.Rank;
import game.data.SkillTemplate;
import game.data.Spawn;
import game.data.Stat;

/**
 * A unit on the map: the hero, monsters, NPCs and other players. Units live in allUnits, are
 * drawn by GameMap (sprite-list index 2) and updated once a frame by GameMain; dead units are
 * queued in stateTable and removed after the update loop.
 *
 * <p>Attribute ids (getStat/setStatValue): 0 level, 1 exp, 2 hp, 3 invincible ms, 4 max hp,
 * 5 mp, 6 max mp, 7 speed (px per frame), 8 attack range (px), 9 attack interval (ms), 10 sight
 * (px), 15 attack, 16 defence, 17 crit %, 19 dodge %, 20 hit %, 28 name marker, 36 power,
 * 42 proc damage, 45-47 proc chances, 48-50 proc resistances, 64 status flags.</p>
 */
public class BattleUnit extends EquipSwitcher {
    private static final int STAT_COUNT = 65;
    private static final int LEVEL = 0, EXP = 1, HP = 2, INVINCIBLE = 3, MAX_HP = 4, MP = 5,
            MAX_MP = 6, SPEED = 7, RANGE = 8, INTERVAL = 9, SIGHT = 10, ATTACK = 15, DEFENCE = 16,
            CRIT = 17, DODGE = 19, HIT = 20, POWER = 36, STATUS = 64;
    /** The unit's stat for each item stat code (Item.getStatNames): damage, defence, hp, mp, crit, dodge. */
    private static final int[] ITEM_STATS = {-1, ATTACK, -1, DEFENCE, -1, MAX_HP, -1, MAX_MP, -1, CRIT, DODGE};
    /** Bag pages (0 equipment, 1 everything else) and their slots, 5 to a row. */
    private static final int BAG_PAGES = 2, BAG_SLOTS = 40, BAG_COLUMNS = 5;
    /** Animation states per direction: idle, walk, attack, hurt, die. */
    private static final int ANIM_IDLE = 0, ANIM_WALK = 1, ANIM_ATTACK = 2, ANIM_HURT = 3, ANIM_DIE = 4;

    /** Status bits in stat 64; status i of getResistance sets bit 1 << i. */
    public static final int FLAG_LOCKED = 1;
    public static final int defenseValue = 2;
    public static final int FLAG_READY = 4;
    public static final int flagAlly = 8;
    public static final int FLAG_STUNNED = 16;
    public static final int flagHidden = 32;
    /** unitType of other players' units (AggroManager creates them with 3). */
    public static final int Player = 3;

    /** The player's own unit (object id 0). */
    public static BattleUnit hero = null;
    /** Every live unit on the map, in update and draw order. */
    public static ObjectList allUnits = new ObjectList();
    /** Units that travel to the next map; LoadingScreen places them on the spawn tile. */
    public static ObjectList itemTable = new ObjectList();
    /** Dead units waiting for removal after the update loop. */
    public static ObjectList stateTable = new ObjectList();
    /** Spare instances that create reuses. */
    public static ObjectList unitPool = new ObjectList();
    /** Checksum of the hero's currencies, sealed by onLoadHook. */
    public static int counter = 0;
    /** Number of times onSaveHook found the currencies changed outside a hook pair. */
    public static int counterA = 0;
    public static int dailyLimit = 0;
    /** Run type that newly created units get (ScriptEngine.applyRunType). */
    public static byte defaultGrade = 0;
    /** Tile of the last item stored with a notice, for scripts. */
    public static int[] dx = new int[2];
    private static int controlMode = 0;
    private static int nextUnitId = 1;

    public short posX;
    public short posY;
    public short targetX;
    public short targetY;
    /** Home position: monsters return here when the hero leaves their chase range. */
    public short baseX2;
    public short baseY2;
    /** Revive point. */
    public short spawnX;
    public short spawnY;
    /** Anchor offset of the body centre from posX/posY. */
    public int intellect;
    public int agility;
    public int screenX;
    public int screenY;
    public byte direction;
    public byte animLayer;
    public byte layer;
    public int mirrorFlag;
    public int objectId;
    public int unitId;
    /** Server role id of a player unit. */
    public int lastHitIndex;
    /** 0 hero, 1 monster, 2 NPC, 3 other player, 4 elite monster. */
    public int unitType;
    public byte idleState;
    public int canAct = 1;
    public int dirtyFlag;
    public byte bindSlot;
    /** 1 while the strengthen cooldown lock holds; strengthenLockEnd is its deadline. */
    public byte strengthenLock;
    public long strengthenLockEnd;
    public String displayName;
    public String roleName;
    public String name;
    public String altName;
    public int vipLevel;
    public int experience;
    public int allianceMask;
    public int regenB;
    public MonsterDef template;
    /** Base attributes by id; getStat adds the equipment and rune bonuses. */
    public int[] baseStats = new int[STAT_COUNT];
    public int[] accessoryStats = new int[STAT_COUNT];
    public int[] abilities = new int[8];
    public Item[][] bagPages;
    public Item[] equipList;
    public Item[][] runeGrid;
    public Item[][] itemCache;
    public Item[] currentItems;
    public byte[] sightFlags;
    public byte[] dataBlock;
    public byte[] pathMap;
    /** The map's route (PathMover over GridData) this unit walks while it has no target. */
    public PathMover mover;
    public Item[] accessories;
    public ObjectList skills = new ObjectList();
    public ObjectList actionQueue = new ObjectList();
    public ObjectList nearbyList = new ObjectList();
    public Shortcut[][] skillSlots;
    public Shortcut[] entries;
    public QuestTask[] questTasks;
    /** [0] attack cooldown, [1] skill cooldown, [2] script hold, all in ms. */
    public int[] cooldowns = new int[3];
    public long cooldownStart;
    public int cooldownTime;
    public int energy;
    public int energyMax;
    public int energyRegen;
    public int rechargeTotal;
    public ObjectList buffList = new ObjectList();
    public ObjectList buffList2 = new ObjectList();

    private int[] equipStats = new int[STAT_COUNT];
    private int[] statusTimers = new int[7];
    private int gold;
    private int diamond;
    private int skillPoints;
    /** 0 alive, 1 dead, 2 dying. */
    private int lifeState;
    private int runFlags = 3;
    private Rank ai;
    private BattleUnit attackTarget;
    private SkillState casting;
    private int autoHpPercent;
    private int autoMpPercent;

    /** A shortcut-bar slot holding a SkillState or an Item. */
    public static final class Shortcut {
        public Object content;
    }

    public BattleUnit() {
        super(2);
    }

    // ------------------------------------------------------------------ unit list

    /**
     * Builds a unit from its tb_obj row (classId) with sprite spriteId and puts it on the map.
     * objectId 0 makes it the hero. aiId picks its tb_aiset row, layer its draw layer, level
     * overrides the table level when above 0, and unitType is 0 hero, 1 monster, 2 NPC, 3 other
     * player, 4 elite.
     */
    public static BattleUnit create(int spriteId, int classId, int dir, int x, int y, int objectId,
                                    int aiId, int allianceMask, byte layer, int level, int unitType) {
        BattleUnit unit = unitPool.size > 0 ? (BattleUnit) unitPool.removeAt(unitPool.size - 1) : new BattleUnit();
        unit.reset();
        unit.index = 2;
        unit.unitId = nextUnitId++;
        unit.bindFrameSet(Sprite.getOrLoad(spriteId, (byte) 1));
        unit.template = MonsterDef.findById(classId);
        unit.direction = (byte) dir;
        unit.posX = unit.targetX = unit.baseX2 = unit.spawnX = (short) x;
        unit.posY = unit.targetY = unit.baseY2 = unit.spawnY = (short) y;
        unit.objectId = objectId;
        unit.allianceMask = allianceMask;
        unit.layer = layer;
        unit.flags = layer;
        unit.unitType = unitType;
        unit.ai = aiId > 0 ? Rank.findById(aiId) : null;
        unit.baseStats[SPEED] = 4;
        unit.baseStats[RANGE] = GameMap.tileSize;
        unit.baseStats[INTERVAL] = 1000;
        unit.baseStats[SIGHT] = GameMap.tileSize * 5;
        unit.baseStats[LEVEL] = 1;
        MonsterDef def = unit.template;
        if (def != null) {
            unit.baseStats[LEVEL] = def.level;
            unit.baseStats[MAX_HP] = def.hp;
            unit.baseStats[ATTACK] = def.attack;
            unit.baseStats[DEFENCE] = def.defense;
            if (def.speed > 0) {
                unit.baseStats[SPEED] = def.speed;
            }
            // three extra attributes per row: statTypes are attribute ids, statValues their values
            for (int i = 0; i < def.statTypes.length; i++) {
                if (def.statTypes[i] > 0 && def.statTypes[i] < STAT_COUNT) {
                    unit.baseStats[def.statTypes[i]] += def.statValues[i];
                }
            }
            // tb_namelst names the kinds of unit
            if (TableManager.shortTable != null) {
                unit.name = unit.altName = TableManager.findNameByByte(def.race);
            }
            Spawn skillRow = def.skillId > 0 ? Spawn.findById(def.skillId) : null;
            if (skillRow != null) {
                for (int i = 0; i < skillRow.offsets.length; i++) {
                    if (skillRow.offsets[i] > 0) {
                        unit.setFlagByIndex(skillRow.offsets[i], (byte) 1);
                    }
                }
            }
        }
        if (level > 0) {
            unit.baseStats[LEVEL] = level;
        }
        // a route of the map's .root file whose id is the unit's class is walked by its units
        for (int i = 0; GridData.xs != null && i < GridData.xs.length; i++) {
            if (GridData.xs[i] == classId && unitType != 0) {
                unit.mover = new PathMover();
                unit.mover.setPath(i);
            }
        }
        if (unit.ai != null) {
            unit.baseStats[SIGHT] = unit.ai.levelA * GameMap.tileSize;
            if (unit.ai.levelC > 0) {
                unit.baseStats[INTERVAL] = unit.ai.levelC * 100;
            }
        }
        if (objectId == 0 || unitType == 0) {
            unit.initHero();
            hero = unit;
        }
        if (unit == hero) {
            onLoadHook();
        }
        unit.applyStats(null);
        unit.baseStats[HP] = unit.getMaxHp();
        unit.baseStats[MP] = unit.getMaxMp();
        unit.refresh();
        // another player (type 3) goes on the map when AggroManager's 10057 has replaced the unit
        // that stood for it and adds it
        if (unitType != 3) {
            add(unit);
        }
        ScriptEngine.applyRunType(unit, defaultGrade);
        return unit;
    }

    /** Gives the hero its bag, equipment, rune grids, shortcut bars and tasks. */
    private void initHero() {
        bagPages = new Item[BAG_PAGES][BAG_SLOTS];
        equipList = new Item[8];
        runeGrid = new Item[6][7];
        itemCache = new Item[3][6];
        currentItems = itemCache[0];
        // the first three rune holes cost nothing (BattleUtils.bonusA) and are open; the others open
        // for their cost (10080)
        sightFlags = new byte[6];
        for (int i = 0; i < 3; i++) {
            sightFlags[i] = 1;
        }
        dataBlock = new byte[3];
        pathMap = new byte[8];
        accessories = new Item[3];
        skillSlots = new Shortcut[2][6];
        for (int i = 0; i < skillSlots.length; i++) {
            for (int j = 0; j < skillSlots[i].length; j++) {
                skillSlots[i][j] = new Shortcut();
            }
        }
        entries = new Shortcut[2];
        for (int i = 0; i < entries.length; i++) {
            entries[i] = new Shortcut();
        }
        int taskCount = ItemDef2.table == null ? 0 : ItemDef2.table.length;
        questTasks = new QuestTask[taskCount];
        for (int i = 0; i < taskCount; i++) {
            questTasks[i] = new QuestTask(ItemDef2.table[i]);
        }
        levelGrowth(baseStats[LEVEL]);
    }

    private void reset() {
        template = null;
        mover = null;
        ai = null;
        attackTarget = null;
        casting = null;
        lifeState = 0;
        runFlags = 3;
        canAct = 1;
        idleState = 0;
        strengthenLock = 0;
        strengthenLockEnd = 0L;
        displayName = roleName = name = altName = null;
        bagPages = null;
        equipList = null;
        runeGrid = null;
        itemCache = null;
        currentItems = null;
        accessories = null;
        skillSlots = null;
        entries = null;
        questTasks = null;
        skills.clearAll();
        actionQueue.clearAll();
        nearbyList.clearAll();
        buffList.clearAll();
        buffList2.clearAll();
        for (int i = 0; i < STAT_COUNT; i++) {
            baseStats[i] = accessoryStats[i] = equipStats[i] = 0;
        }
        for (int i = 0; i < statusTimers.length; i++) {
            statusTimers[i] = 0;
        }
        for (int i = 0; i < cooldowns.length; i++) {
            cooldowns[i] = 0;
        }
        gold = diamond = skillPoints = 0;
        energy = energyMax = energyRegen = 0;
        locked = 0;
    }

    public static void add(BattleUnit unit) {
        if (allUnits.indexOf(unit) < 0) {
            allUnits.add(unit);
        }
    }

    /** Takes a unit off the map and returns it to the pool; the hero is kept as the hero. */
    public static void remove(BattleUnit unit) {
        if (allUnits.remove(unit)) {
            unit.cleanSummons(0);
            unit.cleanSummons(1);
            unit.cleanSummons(2);
            itemTable.remove(unit);
            if (GameMap.current != null && GameMap.current.followTarget == unit) {
                GameMap.current.followTarget = null;
            }
            if (unit != hero) {
                unit.release();
                unitPool.add(unit);
            }
        }
    }

    /**
     * Clears the map's units before a map change. Units in itemTable stay; with keepHero 1 the
     * hero stays too and joins itemTable so it is placed on the new map's spawn tile.
     */
    public static void removeInactive(byte keepHero) {
        if (keepHero == 1 && hero != null && itemTable.indexOf(hero) < 0) {
            itemTable.add(hero);
        }
        for (int i = allUnits.size - 1; i >= 0; i--) {
            BattleUnit unit = (BattleUnit) allUnits.items[i];
            if (itemTable.indexOf(unit) < 0) {
                remove(unit);
            }
        }
        stateTable.clearAll();
    }

    public static BattleUnit getByObjectId(int objectId) {
        for (int i = 0; i < allUnits.size; i++) {
            BattleUnit unit = (BattleUnit) allUnits.items[i];
            if (unit.objectId == objectId) {
                return unit;
            }
        }
        return objectId == 0 ? hero : null;
    }

    /** Looks a player unit up by its server role id. */
    public static BattleUnit findById(int roleId) {
        for (int i = 0; i < allUnits.size; i++) {
            BattleUnit unit = (BattleUnit) allUnits.items[i];
            if (unit.lastHitIndex == roleId) {
                return unit;
            }
        }
        return null;
    }

    /** 1 while the unit is on the map. */
    public static int isActive(BattleUnit unit) {
        return allUnits.indexOf(unit) >= 0 ? 1 : 0;
    }

    /** 1 for the player's own unit. */
    public static int isBoss(BattleUnit unit) {
        return unit != null && (unit == hero || unit.unitType == 0) ? 1 : 0;
    }

    /** 1 when the unit is alive, allowed to act and neither locked nor stunned. */
    public static int canMove(BattleUnit unit) {
        return unit.lifeState == 0 && unit.canAct != 0
                && (unit.getStat(STATUS) & (FLAG_LOCKED | FLAG_STUNNED)) == 0 ? 1 : 0;
    }

    public static int checkDead(BattleUnit unit) {
        return unit.lifeState == 1 ? 1 : 0;
    }

    /** The unit's grade from its tb_obj row (0 ordinary). */
    public static int getRank(BattleUnit unit) {
        return unit.template == null ? 0 : unit.template.type;
    }

    /** 1 when the unit is of the given unitType. */
    public static int checkPlayerFlag(int unitType, BattleUnit unit) {
        return unit != null && unit.unitType == unitType ? 1 : 0;
    }

    /** Sets (on 1) or clears run flag bits: 1 may walk, 2 may attack, 4 held by a script. */
    public static void applyFlags(BattleUnit unit, int flag, byte on) {
        if (on == 1) {
            unit.runFlags |= flag;
        } else {
            unit.runFlags &= ~flag;
        }
    }

    /** Plays action animation action on unit facing dir, turned towards target when one is given. */
    public static void queueOrder(Object target, BattleUnit unit, int dir, int action) {
        unit.direction = (byte) dir;
        unit.changeAction(target, action);
    }

    /** Sets the hero's automatic potion thresholds in percent of max hp and mp. */
    public static void scaleStats(BattleUnit unit, int hpPercent, int mpPercent) {
        unit.autoHpPercent = hpPercent;
        unit.autoMpPercent = mpPercent;
    }

    /** A rank score in steps of level (NpcDef.rankLevel, 1 when unknown): value / level. */
    public static int scaleValue(int value, int level) {
        return level <= 0 ? value : value / level;
    }

    /** Stores a reward's items in the unit's bag and pays its currencies. */
    public static void dropRewards(PooledBuffer reward, BattleUnit unit) {
        unit.addItems(reward.items, (byte) 1, (byte) 1, (byte) 1);
        reward.items.clear();
        if (reward.energy > 0) {
            unit.addEnergy(reward.energy);
        }
        if (reward.health > 0) {
            unit.gainExp(reward.health);
        }
        if (reward.morale > 0) {
            unit.addGold(reward.morale);
        }
    }

    /** 1 when the unit's bag has room for every item of the reward. */
    public static int compare(PooledBuffer reward, BattleUnit unit) {
        return unit.canHold(reward.items, (byte) 0);
    }

    /** 0 manual control, 1 the hero fights the nearest monster by itself. */
    public static void setMode(int mode) {
        controlMode = mode;
    }

    public static void refreshAll() {
        for (int i = 0; i < allUnits.size; i++) {
            ((BattleUnit) allUnits.items[i]).refresh();
        }
    }

    /** Shows every unit's equipped items on its sprite: an item's look-switch path (its info's
     * status, -1 none) is its row of tb_changeequip. */
    public static void refreshWeapons() {
        for (int i = 0; i < allUnits.size; i++) {
            BattleUnit unit = (BattleUnit) allUnits.items[i];
            if (unit.equipList == null || !unit.animated()) {
                continue;
            }
            for (int j = 0; j < unit.equipList.length; j++) {
                Item item = unit.equipList[j];
                if (item != null && Path.all != null && item.info.status >= 0 && item.info.status < Path.all.length) {
                    unit.changeEquipOutside(item.info.status, (byte) 1);
                }
            }
        }
    }

    /** Start of each frame's unit pass: the per-frame script hold runs down. */
    public static void onInitHook() {
        for (int i = 0; i < allUnits.size; i++) {
            BattleUnit unit = (BattleUnit) allUnits.items[i];
            if (unit.cooldowns[2] > 0) {
                unit.cooldowns[2] -= frameMillis();
                if (unit.cooldowns[2] <= 0) {
                    unit.cooldowns[2] = 0;
                    applyFlags(unit, 4, (byte) 0);
                }
            }
        }
    }

    /** Opens a change of the hero's currencies: a checksum that no longer matches is counted. */
    public static void onSaveHook() {
        if (hero != null && checksum(hero) != counter) {
            counterA++;
            GeneralUtils.logIfEnabled(4, "BattleUnit currency checksum mismatch");
        }
    }

    /** Closes a change of the hero's currencies by sealing the new checksum. */
    public static void onLoadHook() {
        if (hero != null) {
            counter = checksum(hero);
        }
    }

    public static void resetCounters() {
        counterA = 0;
    }

    private static int checksum(BattleUnit unit) {
        return (unit.gold * 31 + unit.diamond) * 31 + unit.skillPoints ^ 0x5A5A5A5A;
    }

    private static int frameMillis() {
        int ms = (int) GameConfig.lastTime;
        return ms > 0 ? ms : 33;
    }

    // ------------------------------------------------------------------ per frame

    public void update() {
        int ms = frameMillis();
        for (int i = 0; i < 2; i++) {
            if (cooldowns[i] > 0) {
                cooldowns[i] = Math.max(0, cooldowns[i] - ms);
            }
        }
        if (baseStats[INVINCIBLE] > 0) {
            baseStats[INVINCIBLE] = Math.max(0, baseStats[INVINCIBLE] - ms);
        }
        for (int i = 0; i < statusTimers.length; i++) {
            if (statusTimers[i] > 0) {
                statusTimers[i] -= ms;
                if (statusTimers[i] <= 0) {
                    statusTimers[i] = 0;
                    baseStats[STATUS] &= ~(1 << i);
                }
            }
        }
        if (lifeState == 2) {
            // dying: the death animation plays out, then the unit is dead
            if (!animated() || ended == 1 || stateIndex < 0) {
                die();
            } else {
                advance();
            }
            return;
        }
        if (lifeState == 1) {
            return;
        }
        if (canMove(this) == 1) {
            if (this == hero) {
                usePotions();
                if (controlMode == 1 && (runFlags & 4) == 0) {
                    fightNearest();
                }
            } else if (unitType == 1 || unitType == 4) {
                think();
            }
            if (attackTarget != null && cooldowns[0] == 0) {
                if (attackTarget.lifeState != 0 || isActive(attackTarget) == 0) {
                    attackTarget = null;
                } else if (distanceTo(attackTarget) <= getStat(RANGE)) {
                    attack(attackTarget, casting);
                    casting = null;
                    attackTarget = null;
                } else if ((runFlags & 1) != 0) {
                    moveTo((short) attackTarget.posX, (short) attackTarget.posY);
                }
            }
            step();
        }
        savedState = posX;
        extraState = posY;
        if (animated()) {
            advance();
            if (ended == 1 && locked == 0 && (animLayer != 0 || stateIndex % 5 == ANIM_ATTACK || stateIndex % 5 == ANIM_HURT)) {
                animLayer = 0;
                refresh();
            }
        }
    }

    /** One frame of walking towards (targetX, targetY); blocked tiles stop the walk. */
    private void step() {
        int dxPx = targetX - posX;
        int dyPx = targetY - posY;
        if (dxPx == 0 && dyPx == 0) {
            if (stateIndex % 5 == ANIM_WALK) {
                refresh();
            }
            return;
        }
        int speed = Math.max(1, getStat(SPEED));
        int stepX = Math.max(-speed, Math.min(speed, dxPx));
        int stepY = Math.max(-speed, Math.min(speed, dyPx));
        if (blocked(posX + stepX, posY + stepY)) {
            if (stepX != 0 && !blocked(posX + stepX, posY)) {
                stepY = 0;
            } else if (stepY != 0 && !blocked(posX, posY + stepY)) {
                stepX = 0;
            } else {
                targetX = posX;
                targetY = posY;
                refresh();
                return;
            }
        }
        posX += stepX;
        posY += stepY;
        if (stateIndex % 5 != ANIM_WALK) {
            playAnim(ANIM_WALK);
        }
    }

    private static boolean blocked(int x, int y) {
        if (GameMap.current == null || GameMap.current.map == null) {
            return false;
        }
        int col = x / GameMap.tileSize;
        int row = y / GameMap.tileSize;
        return TileMap.isBlocked(GameMap.current.map, 0, col, row, 15)
                || TileMap.isBlocked(GameMap.current.map, 1, col, row, 15);
    }

    /** Monster behaviour from tb_aiset: A sight, B chase range (tiles), D 1 = attacks on sight. */
    private void think() {
        if (idleState == 0 || hero == null || hero.lifeState != 0 || isActive(hero) == 0) {
            return;
        }
        int chase = ai != null && ai.levelB > 0 ? ai.levelB * GameMap.tileSize : getStat(SIGHT) * 2;
        boolean aggressive = ai == null || ai.levelD != 0 || getStat(HP) < getMaxHp();
        if (aggressive && distanceTo(hero) <= getStat(SIGHT) && (runFlags & 2) != 0) {
            attackTarget = hero;
        } else if (attackTarget != null && distance(posX, posY, baseX2, baseY2) > chase) {
            attackTarget = null;
        }
        if (attackTarget == null && mover != null && mover.updateMovement(this) == 1) {
            return;
        }
        if (attackTarget == null && (runFlags & 1) != 0 && (posX != baseX2 || posY != baseY2)
                && targetX == posX && targetY == posY) {
            moveTo(baseX2, baseY2);
        }
    }

    private void fightNearest() {
        if (attackTarget != null) {
            return;
        }
        BattleUnit best = null;
        int bestDist = Integer.MAX_VALUE;
        for (int i = 0; i < allUnits.size; i++) {
            BattleUnit unit = (BattleUnit) allUnits.items[i];
            if ((unit.unitType == 1 || unit.unitType == 4) && unit.lifeState == 0) {
                int d = distanceTo(unit);
                if (d < bestDist) {
                    bestDist = d;
                    best = unit;
                }
            }
        }
        attackTarget = best;
    }

    /** Uses the potion shortcuts when hp or mp fall below the thresholds set by scaleStats. */
    private void usePotions() {
        if (entries == null) {
            return;
        }
        if (autoHpPercent > 0 && getStat(HP) * 100 < getMaxHp() * autoHpPercent) {
            drinkPotion(0);
        }
        if (autoMpPercent > 0 && getStat(MP) * 100 < getMaxMp() * autoMpPercent) {
            drinkPotion(1);
        }
    }

    private void drinkPotion(int slot) {
        Item item = (Item) entries[slot].content;
        if (item == null) {
            return;
        }
        boolean last = item.getActionValue() <= 1;
        if (usePotion(item) == 90 && last) {
            entries[slot].content = null;
        }
    }

    /**
     * Uses one potion of the bag (tb_itemother rows at levels 2-5): its stat code is 5 (hp) or 7
     * (mp), 6 and 8 the same in percent of the maximum (Item.getStatNames). RaceMessage's text
     * for the result: 90 used (10095), 33 hp or mp is full, 32 a potion is cooling down, 2 not a
     * potion.
     */
    public int usePotion(Item item) {
        if (Item.isTypeA(item) == 0) {
            return 2;
        }
        if (cooldowns[1] > 0) {
            return 32;
        }
        int stat = Item.isTypeA2(item) == 1 ? HP : MP;
        int max = stat == HP ? getMaxHp() : getMaxMp();
        if (baseStats[stat] >= max) {
            return 33;
        }
        int code = item.info.stats[0];
        int value = code == 6 || code == 8 ? max * item.info.stats[1] / 100 : item.info.stats[1];
        baseStats[stat] = Math.min(max, baseStats[stat] + value);
        cooldowns[1] = 1000;
        AggroManager.sendItemUse(this, item);
        consumeItem(item, 1);
        return 90;
    }

    /**
     * Wears an item of the bag in its kind's slot (both swords in the weapon's, 0), in place of
     * what was there. RaceMessage's text when it cannot: 38 it is worn already, 104 its job
     * (Item.typeCode) is not the unit's, 2 it is not equipment; else 0 (10093).
     */
    public int equip(Item item) {
        if (Item.isEquipType(item) == 0) {
            return 2;
        }
        if (Item.containsItem(item, this) == 1) {
            return 38;
        }
        int job = Item.typeCode(item);
        if (job != 100 && job != getJob()) {
            return 104;
        }
        setSlotItem(Item.isWeaponKind(item) == 1 ? 0 : item.info.level - 1, item, 1);
        AggroManager.sendItemEquip(this, item);
        refreshWeapons();
        return 0;
    }

    private int distanceTo(BattleUnit other) {
        return distance(posX, posY, other.posX, other.posY);
    }

    private static int distance(int x0, int y0, int x1, int y1) {
        return Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /**
     * The hero's input for one frame: the game key code KeyHandler reports (-120 for none). The
     * arrows 12, 18, 14 and 16 walk one tile, OK (15) walks to the nearest monster and strikes it
     * once, as does the HUD's attack key 1 (touch panel 15); its skill keys 3, 7, 9 and 0 cast the
     * skills in the first shortcut row at it.
     */
    public void setCurrentMp(int key) {
        if (lifeState != 0 || (runFlags & 4) != 0) {
            return;
        }
        int t = GameMap.tileSize;
        switch (key) {
            case 12:
                moveTo(posX, (short) (posY - t));
                break;
            case 18:
                moveTo(posX, (short) (posY + t));
                break;
            case 14:
                moveTo((short) (posX - t), posY);
                break;
            case 16:
                moveTo((short) (posX + t), posY);
                break;
            case 15:
            case 1:
                attackTarget = null;
                fightNearest();
                break;
            case 3:
            case 7:
            case 9:
            case 0:
                int slot = "3790".indexOf('0' + key);
                if (skillSlots != null && skillSlots[0][slot].content != null) {
                    casting = (SkillState) skillSlots[0][slot].content;
                    attackTarget = null;
                    fightNearest();
                }
                break;
            default:
                break;
        }
    }

    // ------------------------------------------------------------------ combat

    /**
     * One blow (or a skill when skill is given) on target: damage is attack less defence (at least
     * 1), doubled on a crit, missed on a dodge roll; skills add 20% per skill level to every enemy
     * within range and cost 5 + 2 per level mp. BattleUtils.resolveAttack then rolls the procs.
     */
    private void attack(BattleUnit target, SkillState skill) {
        face(target);
        playAnim(ANIM_ATTACK);
        cooldowns[0] = Math.max(100, getStat(INTERVAL));
        if (skill != null) {
            int cost = 5 + 2 * skill.level;
            if (cooldowns[1] > 0 || getStat(MP) < cost) {
                skill = null;
            } else {
                baseStats[MP] -= cost;
                cooldowns[1] = 1000;
            }
        }
        if (skill == null) {
            strike(target, 100, 1);
            return;
        }
        int percent = 100 + 20 * skill.level;
        for (int i = allUnits.size - 1; i >= 0; i--) {
            BattleUnit other = (BattleUnit) allUnits.items[i];
            if (other != this && other.lifeState == 0 && isEnemy(other) && distanceTo(other) <= getStat(RANGE) * 2) {
                strike(other, percent, 2);
            }
        }
    }

    private boolean isEnemy(BattleUnit other) {
        boolean mine = isBoss(this) == 1 || unitType == Player;
        boolean theirs = isBoss(other) == 1 || other.unitType == Player;
        return mine != theirs && other.unitType != 2;
    }

    /** mode 1 a blow, 2 a skill: BattleUtils.resolveAttack rolls the procs of both. */
    private void strike(BattleUnit target, int percent, int mode) {
        if (GeneralUtils.randomInRange(1, 100) <= target.getStat(DODGE) - getStat(HIT)) {
            target.showHit(this, 0, 0, 0);
            return;
        }
        int damage = Math.max(1, getStat(ATTACK) - target.getStat(DEFENCE)) * percent / 100;
        int crit = GeneralUtils.randomInRange(1, 100) <= getStat(CRIT) ? 1 : 0;
        if (crit == 1) {
            damage *= 2;
        }
        target.takeDamage(this, damage, crit, 0);
        if (target.lifeState == 0) {
            BattleUtils.resolveAttack(this, target, mode);
        }
    }

    /**
     * Loses damage hp unless invincible; at 0 the unit starts dying, and a killed monster pays
     * its tb_obj exp to the hero who killed it.
     */
    private void takeDamage(BattleUnit source, int damage, int crit, int attackType) {
        if (lifeState != 0 || baseStats[INVINCIBLE] > 0) {
            return;
        }
        baseStats[HP] -= damage;
        showHit(source, damage, crit, attackType);
        if (unitType == 1 || unitType == 4) {
            if (attackTarget == null && source != null) {
                attackTarget = source;
            }
        }
        if (baseStats[HP] <= 0) {
            baseStats[HP] = 0;
            lifeState = 2;
            attackTarget = null;
            targetX = posX;
            targetY = posY;
            locked = 0;
            playAnim(ANIM_DIE);
            if (source != null && isBoss(source) == 1 && template != null) {
                source.gainExp(template.exp);
            }
            if (source != null && source == hero) {
                QuestTask.countKill(hero, this);
            }
        } else if (stateIndex % 5 != ANIM_ATTACK) {
            playAnim(ANIM_HURT);
        }
    }

    private void showHit(BattleUnit source, int amount, int crit, int attackType) {
        if (GameMap.current != null && source != null) {
            Effect.spawnHit(this, source, amount, crit, attackType);
        }
    }

    /** Dead: monsters drop their loot and are queued for removal; the hero waits for a revive. */
    private void die() {
        lifeState = 1;
        if (this == hero) {
            return;
        }
        if (template != null && template.dropId > 0 && CurveTable.all != null) {
            // tb_rareitemfall: ten (packed item id, chance per 10000) pairs
            CurveTable drops = CurveTable.findById(template.dropId);
            for (int i = 0; drops != null && i < drops.keyTimes.length; i++) {
                if (drops.keyTimes[i] > 0 && GeneralUtils.randomInRange(1, 10000) <= drops.keyValues[i]) {
                    Item item = Item.createItemByKind(drops.keyTimes[i], 0, 0, 1, null);
                    if (item != null) {
                        Item.spawnNode(item, posX + GeneralUtils.randomInRange(-16, 16), posY + GeneralUtils.randomInRange(-16, 16));
                    }
                }
            }
        }
        if (stateTable.indexOf(this) < 0) {
            stateTable.add(this);
        }
    }

    /** A proc (buff 102, 131 or 132) from source: BattleUtils.getCommandRange gives its damage. */
    public void applyBuff(BattleUnit source, int unused, int buffId) {
        takeDamage(source, BattleUtils.getCommandRange(source, buffId), 0, buffId);
    }

    /** Puts the unit under status effect status (0..6) for ms milliseconds. */
    public void getResistance(int status, int ms) {
        statusTimers[status] = Math.max(statusTimers[status], ms);
        baseStats[STATUS] |= 1 << status;
        if ((baseStats[STATUS] & (FLAG_LOCKED | FLAG_STUNNED)) != 0) {
            targetX = posX;
            targetY = posY;
        }
    }

    /** Clears the status effects whose bits are set in mask. */
    public void clearStatusEffects(int mask) {
        for (int i = 0; i < statusTimers.length; i++) {
            if ((mask & (1 << i)) != 0) {
                statusTimers[i] = 0;
                baseStats[STATUS] &= ~(1 << i);
            }
        }
    }

    /** Takes amount hp; dying at 0. */
    public void drainResource(int amount) {
        int invincible = baseStats[INVINCIBLE];
        baseStats[INVINCIBLE] = 0;
        takeDamage(null, amount, 0, 0);
        baseStats[INVINCIBLE] = invincible;
    }

    /** Sets the unit's status timer for an action: a nonzero timer holds it still. */
    public void setActionTimer(byte ms) {
        cooldowns[0] = ms;
        targetX = posX;
        targetY = posY;
    }

    /** Fresh start on a new map: no target, no cast, no cooldown; a dead unit comes back to life. */
    public void resetMonster() {
        attackTarget = null;
        casting = null;
        cooldowns[0] = cooldowns[1] = 0;
        if (lifeState != 0) {
            lifeState = 0;
            baseStats[HP] = getMaxHp();
            baseStats[MP] = getMaxMp();
        }
    }

    // ------------------------------------------------------------------ movement and drawing

    /** Walks to pixel position (x, y). */
    public void moveTo(short x, short y) {
        targetX = x;
        targetY = y;
        if (x != posX || y != posY) {
            face(x, y);
        }
    }

    /** Puts the unit at (x, y) at once. */
    public void setPosition(short x, short y) {
        posX = targetX = x;
        posY = targetY = y;
        savedState = x;
        extraState = y;
    }

    public void setIndex(int index) {
        this.index = (byte) index;
        savedState = posX;
        extraState = posY;
    }

    private void face(BattleUnit other) {
        face(other.posX, other.posY);
    }

    /** Directions 0 down, 1 up, 2 left, 3 right; left is drawn as a mirrored right. */
    private void face(int x, int y) {
        int ddx = x - posX;
        int ddy = y - posY;
        if (Math.abs(ddx) >= Math.abs(ddy)) {
            direction = (byte) (ddx < 0 ? 2 : 3);
        } else {
            direction = (byte) (ddy < 0 ? 1 : 0);
        }
        mirrorFlag = direction == 2 ? 1 : 0;
    }

    /** The sprite's frames are loaded (getOrLoad hands out the sprite before its frames). */
    private boolean animated() {
        return frameSet != null && frameSet.blockGroups != null;
    }

    private void playAnim(int anim) {
        if (!animated()) {
            return;
        }
        int dir = direction == 2 ? 3 : direction;
        int state = dir * 5 + anim;
        if (state >= frameSet.blockGroups.length) {
            state = anim < frameSet.blockGroups.length ? anim : 0;
        }
        locked = 0;
        setState(state);
    }

    /** Back to the idle (or walking) animation for the current direction. */
    public void refresh() {
        mirrorFlag = direction == 2 ? 1 : 0;
        if (lifeState == 2) {
            playAnim(ANIM_DIE);
        } else {
            playAnim(targetX != posX || targetY != posY ? ANIM_WALK : ANIM_IDLE);
        }
    }

    /** Plays action animation action (tb sprite state); a BattleUnit target is faced first. */
    public void changeAction(Object target, int action) {
        if (target instanceof BattleUnit) {
            face((BattleUnit) target);
        }
        animLayer = (byte) action;
        if (animated() && action > 0) {
            int state = frameSet.indexOfState(action);
            if (state >= 0) {
                locked = 0;
                setState(state);
                return;
            }
        }
        refresh();
    }

    /** Copies the unit's frame boxes into boxes; a unit without sprite gets a one-tile box. */
    public void getFrameBounds(Rect2[] boxes) {
        if (boxes[0] == null) {
            boxes[0] = new Rect2();
        }
        if (!animated() || getFrameC(boxes) <= 0) {
            int t = GameMap.tileSize;
            boxes[0].set(-t / 2, -t, t, t);
        }
    }

    public void draw(CanvasHolder canvas) {
        screenX = posX - GameMap.current.offsetX;
        screenY = posY - GameMap.current.offsetY;
        drawEffects(canvas, buffList2);
        if (animated()) {
            // the sprite is shared: its replaceable parts are drawn in this unit's looks (slots,
            // which changeEquipOutside sets), or in their own without any
            frameSet.replaceFrameIndex = slots != null ? slots : frameSet.replaceFrames;
            Sprite.drawBlock(frameSet, canvas, stateIndex, frameIndex, -1, screenX, screenY);
        }
        drawEffects(canvas, buffList);
    }

    private static void drawEffects(CanvasHolder canvas, ObjectList list) {
        for (int i = 0; i < list.size; i++) {
            Effect effect = (Effect) list.items[i];
            if (effect.update(canvas) == 1) {
                list.removeAt(i--);
                effect.recycle();
            }
        }
    }

    /** Recycles the unit's effects: 0 its buffList, 1 its buffList2, 2 the free effects it owns. */
    public void cleanSummons(int which) {
        if (which == 2) {
            for (int k = 0; k < Effect.slots2.length; k++) {
                ObjectList list = Effect.slots2[k];
                for (int i = list.size - 1; i >= 0; i--) {
                    Effect effect = (Effect) list.items[i];
                    if (effect.owner == this) {
                        list.removeAt(i);
                        effect.recycle();
                    }
                }
            }
            return;
        }
        ObjectList list = which == 0 ? buffList : buffList2;
        for (int i = list.size - 1; i >= 0; i--) {
            ((Effect) list.removeAt(i)).recycle();
        }
    }

    /** 1 while the unit is casting the skill of shortcut slot slot. */
    public int isCasting(int slot) {
        return skillSlots != null && casting != null && skillSlots[0][slot].content == casting ? 1 : 0;
    }

    // ------------------------------------------------------------------ attributes

    public int getId() {
        return objectId;
    }

    /** 0 alive, 1 dead, 2 dying. */
    public int getLifeState() {
        return lifeState;
    }

    public int getStat(int id) {
        return baseStats[id] + equipStats[id] + accessoryStats[id];
    }

    public void setStatValue(int id, int value) {
        baseStats[id] = value;
    }

    public int getLevel() {
        return baseStats[LEVEL];
    }

    /** The class from the tb_obj row (1 战士, 2 法师: DangleScreen.jobNames), as Item.typeCode gives it. */
    public int getJob() {
        return template == null ? 0 : template.race;
    }

    /** Current hp. */
    public int getHp() {
        return baseStats[HP];
    }

    public int getMaxHp() {
        int max = getStat(MAX_HP);
        return max > 0 ? max : 1;
    }

    /** Current mp. */
    public int getMp() {
        return baseStats[MP];
    }

    /** Max mp. */
    public int getMaxMp() {
        return getStat(MAX_MP);
    }

    /** Exp gathered in the current level. */
    public int getExp() {
        return baseStats[EXP];
    }

    /** Exp the current level needs (tb_exp). */
    public int getExpToLevel() {
        int level = baseStats[LEVEL];
        if (IntTable.values == null || IntTable.values.length == 0) {
            return 1;
        }
        return IntTable.values[Math.max(0, Math.min(level, IntTable.values.length - 1))];
    }

    /** Gains exp, levelling up through tb_exp; with restore 1 it also refills hp and mp and revives. */
    public void levelUp(int exp, int restore) {
        baseStats[EXP] += exp;
        while (IntTable.values != null && baseStats[LEVEL] < IntTable.values.length
                && baseStats[EXP] >= getExpToLevel() && getExpToLevel() > 0) {
            baseStats[EXP] -= getExpToLevel();
            baseStats[LEVEL]++;
            levelGrowth(1);
            restore = 1;
            if (this == hero) {
                BattleUtils.recalcStats(this);
                if (Quest.all != null) {
                    Quest.onEvent(1, this, 0, 0);
                }
            }
        }
        if (restore == 1) {
            lifeState = 0;
            applyStats(null);
            baseStats[HP] = getMaxHp();
            baseStats[MP] = getMaxMp();
            refresh();
        }
    }

    /** tb_attrpointgain row of the unit's class: A hp, B attack, C defence, D mp per level. */
    private void levelGrowth(int levels) {
        if (Stat.all == null) {
            return;
        }
        for (int i = 0; i < Stat.all.length; i++) {
            Stat row = Stat.all[i];
            if (row.id == getJob()) {
                baseStats[MAX_HP] += row.rangeA[0] * levels;
                baseStats[ATTACK] += row.rangeB[0] * levels;
                baseStats[DEFENCE] += row.rangeC[0] * levels;
                baseStats[MAX_MP] += row.rangeD[0] * levels;
                skillPoints += row.weight * levels;
                sealed();
                return;
            }
        }
    }

    /** Exp gain (rewards and kills). */
    public void gainExp(int exp) {
        levelUp(exp, 0);
    }

    /**
     * Sums what the equipped items give: each its stat (Item.effectRange: the base value and the
     * strengthening's bonus) and its enchanted attributes ({code, value} pairs), by their codes of
     * Item.getStatNames; the percent codes add nothing here.
     */
    public void recalcStats(Object unused) {
        for (int i = 0; i < STAT_COUNT; i++) {
            equipStats[i] = 0;
        }
        if (equipList == null) {
            return;
        }
        for (int i = 0; i < equipList.length; i++) {
            Item item = equipList[i];
            if (item == null) {
                continue;
            }
            int[] range = Item.effectRange(item, 1, item.getStrengthen(), item.getQuality());
            addItemStat(item.info.stats[0], range[0] + range[2]);
            for (int j = 0; item.attrs != null && j + 1 < item.attrs.length; j += 2) {
                addItemStat(item.attrs[j], item.attrs[j + 1]);
            }
        }
    }

    private void addItemStat(int code, int value) {
        if (code > 0 && code < ITEM_STATS.length && ITEM_STATS[code] >= 0) {
            equipStats[ITEM_STATS[code]] += value;
        }
    }

    /** Rebuilds the rune groups and their attribute bonuses. */
    public void recalcAttributes() {
        if (currentItems != null && accessories != null && dataBlock != null) {
            BattleUtils.recalcStats(this);
            BattleUtils.rebuildGroups(this);
        }
    }

    /** Restarts the timers of the buffs the unit wears from its status flags. */
    public void getBuffs() {
        for (int i = 0; i < statusTimers.length; i++) {
            if ((baseStats[STATUS] & (1 << i)) != 0 && statusTimers[i] == 0) {
                baseStats[STATUS] &= ~(1 << i);
            }
        }
    }

    /** Finishes an attribute change: power is recomputed and hp and mp kept within their max. */
    public void applyStats(int[] unused) {
        baseStats[POWER] = getStat(ATTACK) * 2 + getStat(DEFENCE) * 2 + getStat(MAX_HP) / 5
                + getStat(CRIT) + getStat(DODGE) + getStat(HIT);
        if (baseStats[HP] > getMaxHp()) {
            baseStats[HP] = getMaxHp();
        }
        if (baseStats[MP] > getMaxMp()) {
            baseStats[MP] = getMaxMp();
        }
    }

    /** Takes another player's look and attributes from its server record. */
    public void applyEntity(EntityGroup group, byte unused) {
        roleName = name = altName = group.name;
        int[] s = group.stats;
        if (s != null && s.length >= 8) {
            baseStats[POWER] = s[0];
            baseStats[ATTACK] = s[1];
            baseStats[HP] = s[2];
            baseStats[MAX_HP] = s[3];
            baseStats[HIT] = s[4];
            baseStats[DODGE] = s[5];
            baseStats[CRIT] = s[6];
            baseStats[DEFENCE] = s[7];
        }
        if (group.items != null) {
            equipList = new Item[group.items.length];
            for (int i = 0; i < group.items.length; i++) {
                equipList[i] = group.items[i];
            }
        }
    }

    // ------------------------------------------------------------------ currencies

    public int getGold() {
        return gold;
    }

    public void addGold(int amount) {
        gold = Math.max(0, gold + amount);
        sealed();
    }

    public int getDiamond() {
        return diamond;
    }

    public void setDiamond(int amount) {
        diamond = amount;
        sealed();
    }

    public void addDiamond(int amount) {
        diamond = Math.max(0, diamond + amount);
        sealed();
    }

    /** Currency changes through these methods re-seal the hero's checksum (see onSaveHook). */
    private void sealed() {
        if (this == hero) {
            onLoadHook();
        }
    }

    /** Skill points. */
    public int getSkillPoints() {
        return skillPoints;
    }

    public void addSkillPoints(int points) {
        skillPoints = Math.max(0, skillPoints + points);
        sealed();
    }

    /** Exp gained from a reward or a finished task (tb_exp levels). */
    public void addEnergy(int exp) {
        levelUp(exp, 0);
    }

    // ------------------------------------------------------------------ bag and equipment

    private static int pageOf(Item item) {
        return Item.isEquipType(item) == 1 ? 0 : 1;
    }

    /**
     * Puts item in the bag, stacking onto a same item first. Returns 1 when it fits (stored only
     * with commit 1) and 0 when the bag is full. notify 1 shows the pickup, save 1 saves the bag.
     */
    public int storeItem(Item item, byte notify, byte commit, byte save) {
        if (item == null || bagPages == null) {
            return 0;
        }
        // gold (4000) and exp (4005) items are paid out rather than kept
        if (Item.isMoney(item) == 1 || Item.isSpecialKind5(item) == 1) {
            if (commit == 1) {
                if (Item.isMoney(item) == 1) {
                    addGold(item.getStat());
                } else {
                    gainExp(item.getStat());
                }
                if (Quest.all != null) {
                    Quest.onEvent(4, item, 0, 0);
                }
                item.release();
            }
            return 1;
        }
        // a rune (tb_runeex, kind 6) goes to the rune grid's first free cell
        if (item.info.kind == 6) {
            int cell = freeRuneCells(1);
            if (cell >= 0 && commit == 1) {
                runeGrid[cell / runeGrid[0].length][cell % runeGrid[0].length] = item;
                stored(cell, (byte) 0, save);
            }
            return cell >= 0 ? 1 : 0;
        }
        Item[] page = bagPages[pageOf(item)];
        int key = Item.getKeyId(item);
        int free = -1;
        for (int i = 0; i < page.length; i++) {
            Item held = page[i];
            if (held == null) {
                if (free < 0) {
                    free = i;
                }
            } else if (held.info.limit > 1 && Item.getKeyId(held) == key
                    && held.getActionValue() + item.getActionValue() <= held.info.limit) {
                if (commit == 1) {
                    held.addAction(item.getActionValue());
                    item.release();
                    stored(i, notify, save);
                }
                return 1;
            }
        }
        if (free < 0) {
            return 0;
        }
        if (commit == 1) {
            page[free] = item;
            stored(free, notify, save);
        }
        return 1;
    }

    /** The cell (row * columns + column) of the rune grid's n-th free cell, or -1 without it. */
    private int freeRuneCells(int n) {
        for (int cell = 0; runeGrid != null && cell < runeGrid.length * runeGrid[0].length; cell++) {
            if (runeGrid[cell / runeGrid[0].length][cell % runeGrid[0].length] == null && --n == 0) {
                return cell;
            }
        }
        return -1;
    }

    private void stored(int slot, byte notify, byte save) {
        if (notify == 1) {
            dx[0] = slot % BAG_COLUMNS;
            dx[1] = slot / BAG_COLUMNS;
        }
        if (save == 1) {
            SaveManager.updateSave(16);
        }
    }

    /** storeItem for every item of list: 1 when all fit, else 0 and nothing is stored. */
    public int addItems(ObjectList list, byte notify, byte commit, byte save) {
        if (list == null) {
            return 1;
        }
        if (canHold(list, (byte) 0) == 0) {
            return 0;
        }
        if (commit == 1) {
            for (int i = 0; i < list.size; i++) {
                storeItem((Item) list.items[i], notify, (byte) 1, save);
            }
        }
        return 1;
    }

    /** 1 when every item of list finds a bag slot (counting the slots the list itself takes). */
    public int canHold(ObjectList list, byte unused) {
        if (bagPages == null) {
            return 0;
        }
        int[] freeSlots = new int[BAG_PAGES];
        for (int p = 0; p < BAG_PAGES; p++) {
            freeSlots[p] = countEmptySlots(p, p);
        }
        int runes = 0;
        int[][] pending = new int[BAG_PAGES][BAG_SLOTS];
        for (int i = 0; i < list.size; i++) {
            Item item = (Item) list.items[i];
            if (Item.isMoney(item) == 1 || Item.isSpecialKind5(item) == 1) {
                continue;
            }
            if (item.info.kind == 6) {
                if (freeRuneCells(++runes) < 0) {
                    return 0;
                }
                continue;
            }
            int p = pageOf(item);
            int s = findStack(item, pending[p]);
            if (s >= 0) {
                pending[p][s] += item.getActionValue();
                continue;
            }
            if (--freeSlots[p] < 0) {
                return 0;
            }
        }
        return 1;
    }

    /** The bag slot whose stack takes item on top of pending, the amounts already headed for each slot. */
    private int findStack(Item item, int[] pending) {
        Item[] page = bagPages[pageOf(item)];
        for (int i = 0; i < page.length; i++) {
            if (page[i] != null && page[i].info.limit > 1 && Item.getKeyId(page[i]) == Item.getKeyId(item)
                    && page[i].getActionValue() + pending[i] + item.getActionValue() <= page[i].info.limit) {
                return i;
            }
        }
        return -1;
    }

    /**
     * How many items with packed id key the unit holds: bag 1 counts the bag, equipped 1 the
     * equipped items (the other two scopes, runes and shortcuts, are counted when 1 as well).
     */
    public int countItems(int key, byte equipped, byte bag, byte runes, byte shortcuts) {
        int count = 0;
        if (bag == 1 && bagPages != null) {
            for (int p = 0; p < bagPages.length; p++) {
                for (int i = 0; i < bagPages[p].length; i++) {
                    Item item = bagPages[p][i];
                    if (item != null && Item.getKeyId(item) == key && (equipped == 1 || Item.containsItem(item, this) == 0)) {
                        count += item.getActionValue();
                    }
                }
            }
        } else if (equipped == 1 && equipList != null) {
            for (int i = 0; i < equipList.length; i++) {
                if (equipList[i] != null && Item.getKeyId(equipList[i]) == key) {
                    count++;
                }
            }
        }
        if (runes == 1 && runeGrid != null) {
            for (int r = 0; r < runeGrid.length; r++) {
                for (int c = 0; c < runeGrid[r].length; c++) {
                    if (runeGrid[r][c] != null && Item.getKeyId(runeGrid[r][c]) == key) {
                        count++;
                    }
                }
            }
        }
        if (shortcuts == 1 && entries != null) {
            for (int i = 0; i < entries.length; i++) {
                Item item = (Item) entries[i].content;
                if (item != null && Item.getKeyId(item) == key) {
                    count += item.getActionValue();
                }
            }
        }
        return count;
    }

    /** Free bag slots on pages from to to, inclusive. */
    public int countEmptySlots(int from, int to) {
        int count = 0;
        for (int p = from; bagPages != null && p <= to && p < bagPages.length; p++) {
            for (int i = 0; i < bagPages[p].length; i++) {
                if (bagPages[p][i] == null) {
                    count++;
                }
            }
        }
        return count;
    }

    /** Takes count of item out of the bag; an emptied stack leaves its slot (and any equip slot). */
    public void consumeItem(Item item, int count) {
        for (int p = 0; bagPages != null && p < bagPages.length; p++) {
            for (int i = 0; i < bagPages[p].length; i++) {
                if (bagPages[p][i] == item) {
                    if (item.getActionValue() > count) {
                        item.subtractAction(count);
                    } else {
                        bagPages[p][i] = null;
                        for (int e = 0; equipList != null && e < equipList.length; e++) {
                            if (equipList[e] == item) {
                                equipList[e] = null;
                            }
                        }
                        item.release();
                    }
                    return;
                }
            }
        }
    }

    /** Takes count items with packed id key out of the bag, stack by stack. */
    public void getItemTotal(int key, int count) {
        for (int p = 0; bagPages != null && p < bagPages.length && count > 0; p++) {
            for (int i = 0; i < bagPages[p].length && count > 0; i++) {
                Item item = bagPages[p][i];
                if (item != null && Item.getKeyId(item) == key) {
                    int take = Math.min(count, item.getActionValue());
                    count -= take;
                    consumeItem(item, take);
                }
            }
        }
    }

    /** {column, row} of item on bag page page (5 columns), or null when it is not there. */
    public int[] findSlotPosition(Item item, byte page) {
        int p = page < bagPages.length ? page : pageOf(item);
        for (int i = 0; i < bagPages[p].length; i++) {
            if (bagPages[p][i] == item) {
                return new int[]{i % BAG_COLUMNS, i / BAG_COLUMNS};
            }
        }
        return null;
    }

    /** Equips item in equipment slot slot; recalc 1 recomputes the attributes. */
    public void setSlotItem(int slot, Item item, int recalc) {
        equipList[slot] = item;
        if (recalc == 1) {
            recalcStats(null);
            applyStats(null);
        }
    }

    /**
     * An item bought through payment channel source (2: SMS). The carrier's billing that would
     * confirm the payment is not here, and nothing confirmed is nothing granted.
     */
    public void purchaseItem(ItemDef def, int source) {
        GeneralUtils.logIfEnabled(4, "purchaseItem: " + def.id + " unpaid, channel " + source);
    }

    // ------------------------------------------------------------------ skills and tasks

    /** The unit's skill whose tb_skill code is id. */
    public SkillState findSkill(short id, byte unused) {
        for (int i = 0; i < skills.size; i++) {
            SkillState skill = (SkillState) skills.items[i];
            if (skill.template.code == id) {
                return skill;
            }
        }
        return null;
    }

    /** learn 1 gives the unit the tb_skill skill id, learn 0 takes it away. */
    public void setFlagByIndex(short id, byte learn) {
        SkillState skill = findSkill(id, (byte) 0);
        if (learn == 1 && skill == null) {
            SkillTemplate template = SkillTemplate.entries == null ? null : SkillTemplate.findByCode(id);
            if (template != null) {
                skills.add(new SkillState(template));
            }
        } else if (learn == 0 && skill != null) {
            skills.remove(skill);
            actionQueue.remove(skill);
            nearbyList.remove(skill);
        }
    }

    /** Shortcut index of skill in the first bar, or -1. */
    public int getSlotCount(SkillState skill) {
        for (int i = 0; skillSlots != null && i < skillSlots[0].length; i++) {
            if (skillSlots[0][i].content == skill) {
                return i;
            }
        }
        return -1;
    }

    public QuestTask getTask(int id) {
        return QuestTask.findTask(this, id);
    }
}
