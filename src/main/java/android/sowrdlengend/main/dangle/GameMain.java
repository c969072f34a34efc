/*
 * Holds the game's shared static state and runs each frame: updateFrame advances the logic and
 * renderFrame draws it, and both switch on gameMode (1 is the start-up logo sequence, 2 opens
 * screen 2 or 62, 3 is play on the current map). A map change is a small state machine in
 * switchRequest: setSwitchRequest records the target, updateFrame first runs a screen transition
 * when a map is already shown, then starts the loading screen and returns early while loading goes
 * on. Input goes to the object on top of spriteList, and the hero, units and HUD act only when
 * nothing there takes it. initState must run before the first frame, because renderFrame,
 * updateFrame and handleUiEvent use the objects it creates. loadResources loads the data tables in
 * a fixed order that later loads depend on.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.ScriptEngine;
import app.table.Sprite;
import app.table.TableManager;
import engine.BitmapWrapper;
import engine.ByteStream;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.KeyHandler;
import engine.MathUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;
import engine.SmsOrder;
import engine.SoundPlayer;
import engine.TouchPanel;
import game.data.ActorTable;
import game.data.Boss;
import game.data.Bounds;
import game.data.CategoryDef;
import game.data.ColorRange;
import game.data.Cooldown;
import game.data.CurveTable;
import game.data.DropRule;
import game.data.EffectTimer;
import game.data.ExpTable;
import game.data.Grid;
import game.data.GridTable;
import game.data.IdRange;
import game.data.IntTable;
import game.data.ItemDef2;
import game.data.KeyedRule;
import game.data.LevelBonus;
import game.data.LevelExpTable;
import game.data.EquipTemplate;
import game.data.MapPoint;
import game.data.Milestone;
import game.data.Monster;
import game.data.MonsterDef;
import game.data.NameTable;
import game.data.NpcDef;
import game.data.NpcTemplate;
import game.data.Path;
import game.data.PathData;
import game.data.PathNode;
import game.data.Phase;
import game.data.PriceTable;
import game.data.Quest;
import game.data.RangeTable;
import game.data.Rank;
import game.data.Recipe;
import game.data.Record;
import game.data.RegionTemplate;
import game.data.Rule;
import game.data.ScreenTransition;
import game.data.ScriptNode;
import game.data.ScrollBar;
import game.data.Shop;
import game.data.ShopDef;
import game.data.ShopTable;
import game.data.Skill;
import game.data.SkillDef;
import game.data.SkillTable;
import game.data.SkillTemplate;
import game.data.Spawn;
import game.data.Spawn2;
import game.data.SpawnPoint;
import game.data.SpriteTable;
import game.data.StageSpawn;
import game.data.Stat;
import game.data.StatExpTable;
import game.data.ActionFrameTable;
import game.data.StringTable;
import game.data.TerrainTemplate;
import game.data.TileInfo;
import game.data.Tint;
import game.data.TitleTable;
import game.data.TitleText;

import java.lang.reflect.Array;

public final class GameMain {

    public static short reserveCounter;
    public static short reserveShort;

    public static short paused;

    /**
     * Bitmap loaded from "platformlogo1.png" at start-up step 0. It is drawn centred during step 2
     * when DorrevikSdk.netType is 1, and released and set back to null when the logo sequence
     * hands over to resumeStep.
     */
    public static BitmapWrapper 平台logo = null;

    /**
     * Current stage, 0 to 5, written only through setStage so that the trade setting, the
     * navigation target and the DangleScreen flags change with it. Stage 5 also makes updateFrame
     * poll AggroManager.pollWar every play frame.
     */
    public static int stage = 0;

    /**
     * Created by initState and drawn every frame by renderFrame. While its state is 0, renderFrame
     * also draws DangleScreen's panel. It is null until initState runs, so any draw before that
     * throws.
     */
    public static ScrollBar stringTable = null;

    /**
     * Cooldown created by initState; handleUiEvent kind 4 starts it with (3, 30).
     */
    public static Cooldown scheduler = null;

    /**
     * Full-viewport fade created by initState and stepped once per frame at the top of
     * updateFrame.
     */
    public static Phase fadeEffect = null;

    /**
     * Screen shake started by handleUiEvent kind 0 and advanced by renderFrame in mode 3, one step
     * per drawn frame and only while no screen is on DangleScreen.actionStack.
     */
    public static EffectTimer shakeEffect = new EffectTimer();

    /**
     * 1 runs the start-up logo sequence, 2 opens the first screen, 3 updates and draws the current
     * map. Other values draw and update nothing mode-specific.
     */
    public static short gameMode = 1;

    /**
     * Pending mode, copied into gameMode at the start of the next updateFrame and then cleared. 0
     * means no change, so mode 0 itself can never be requested this way.
     */
    public static short nextGameMode = 0;

    /**
     * Map switch request. Slot 0 is the state: 0 none, 2 wait for the screen transition, 1 start
     * loading now. Slot 1 is the map id, slots 2 and 3 are the target position in pixels, and slot
     * 4 is the entry id. setSwitchRequest writes slots 0 to 4.
     */
    public static int[] switchRequest = new int[9];

    /**
     * Step of the mode 1 logo sequence. Step 0 loads, steps 1 and 2 each last stepDuration, and
     * any other value ends the sequence and resets this back to 0.
     */
    public static byte loadStep = 0;

    /**
     * Milliseconds left in the current logo step, reduced by GameConfig.lastTime each update.
     */
    public static long stepTimer = 0L;

    /**
     * Length of each logo step. At 1000 ms and 50 ms frames, steps 1 and 2 each take 20 updates.
     */
    public static long stepDuration = 1000L;

    /**
     * Mode entered when the logo sequence ends. resetGameState sets it back to 2.
     */
    public static short resumeStep = 2;

    /**
     * 1 updates every unit each frame. Any other value updates only units whose first frame
     * rectangle, moved to the unit's position, collides with the view.
     */
    public static byte updateAllUnits = 1;

    public static byte exitFlag = 0;

    public static byte clearAllFlag = 1;

    /**
     * firstToggle through debugLevel hold the indexes 0 to 8 into debugToggles. The memory overlay
     * in renderFrame reads the slots at memoryFlag and touchFlag.
     */
    public static byte firstToggle = 0;

    public static byte touchFlag = 1;

    public static byte menuFlag = 2;

    public static byte mapFlag = 3;

    public static byte itemFlag = 4;

    public static byte sixthToggle = 5;

    public static byte seventhToggle = 6;

    public static byte memoryFlag = 7;

    public static byte debugLevel = 8;

    public static byte maxLevel = 9;

    /**
     * One byte per toggle index; initState sets each to 1.
     */
    public static byte[] debugToggles = new byte[9];

    public static byte[] bufferA = new byte[1];

    public static byte[] bufferB = new byte[1];

    public static byte soundEnabled = 1;

    public static byte trailFlag = 0;

    public static byte regenFlag = 0;

    public static byte triggerFlag = 0;

    public static byte[] tempBuffer1 = new byte[1];

    public static byte[] tempBuffer2 = new byte[1];

    /**
     * 0 replaces the whole frame with the free and total heap in KB, drawn twice one pixel apart
     * to give a shadow.
     */
    public static byte renderEnabled = 1;

    /**
     * 0 skips all mode logic and ScriptEngine.runScripts in updateFrame. When the top layer did
     * not take the input, the key state is still read and the result discarded.
     */
    public static byte inputEnabled = 1;

    /**
     * 1 lets mode 3 draw the HUD screen 56, the timed events and the minimap.
     */
    public static byte showHudScreen = 1;

    /**
     * 1 draws the debug overlay in renderFrame: save and toggle state, heap, frame rates and the
     * watched script registers.
     */
    public static byte showMemoryInfo = 0;

    public static byte showHelpText = 1;

    public static byte mapDebugFlag = 0;

    public static byte vibrateFlag = 0;

    public static byte cheatFlag = 0;

    public static byte showLogFlag = 0;

    public static byte soundFlag = 1;

    /**
     * 1 draws the studio text five times: at the centres of the four viewport quadrants and at the
     * screen centre.
     */
    public static byte showPlatformText = 0;

    /**
     * 1 makes the minimap caption show the map id, the navigation target, the hero's tile and the
     * current path node instead of only the map name.
     */
    public static byte showCoordsFlag = 0;

    /**
     * With 1, the map layer is still drawn under an open screen while
     * DangleScreen.getCurrent().busy is 1.
     */
    public static byte battleSpeed = 1;

    public static byte[] lineBuffer = new byte[1];

    public static byte[] statusBuffer = new byte[1];

    public static int[] phaseCounters = new int[4];

    /**
     * overlayA or overlayC draws block 1 of sprite 2000 over the frame, and overlayB or overlayD
     * draws its block 0. The sprite is loaded on first use.
     */
    public static byte overlayA = 0;

    public static byte overlayB = 0;

    public static byte overlayC = 0;

    public static byte overlayD = 0;

    public static byte skipIntro = 1;

    /**
     * 1 lists AggroManager.mailListD at the map's right edge in renderFrame and sends a ping each
     * play update.
     */
    public static byte showListInfo = 0;

    public static byte dirtyFlag = 0;

    public static byte tutorialFlag = 0;

    public static byte redrawFlag = 1;

    public static byte pauseFlag = 0;

    public static byte fastForward = 1;

    /**
     * Stack of what is open above the map: DangleScreen instances, Dialogs and Notifiers. The item
     * at size - 1 receives input, and an empty list hands input to the map and the HUD panel 15.
     */
    public static ObjectList spriteList = new ObjectList();

    /**
     * Set to 1 when a map switch starts loading.
     */
    public static byte loadingFlag = 0;

    public static byte fadeState = 0;

    public static int[] sizeBuffer = new int[2];

    public static int[] cachedIds = null;

    /**
     * Cached minimap background, sized to the HUD's box 11. renderMiniMap rebuilds it when it is
     * null or minimapDirty is 1.
     */
    public static BitmapWrapper minimapImage = null;

    /**
     * Flips between 0 and 1 on every renderMiniMap call. Boss markers turn blue on phase 1, so
     * they blink every other frame.
     */
    public static short blinkPhase = 0;

    /**
     * Set to 1 to make the next renderMiniMap rebuild the background. It is cleared as the rebuild
     * starts.
     */
    public static byte minimapDirty = 0;

    /**
     * Update timings in ms, read from column 0. Row 0 is the whole update, 15 the scripts, 17 the
     * units, 18 the hero input and HUD, and 19 the map scroll.
     */
    public static long[][] frameTimes;

    /**
     * Draw timings in ms, read from column 0. Row 0 is the whole frame up to the overlays, 12 the
     * layers above the map, 13 the HUD, 14 effects of type 0, 15 sprites, 18 visible-object
     * collection, and 19 the map.
     */
    public static long[][] sectionTimes;

    static {
        // Array.newInstance with dimensions {20, 3} builds a long[20][3], the same as new
        // long[20][3].
        int[] dimensions = {20, 3};
        frameTimes = (long[][]) Array.newInstance(long.class, dimensions);
        int[] sectionDimensions = {20, 3};
        sectionTimes = (long[][]) Array.newInstance(long.class, sectionDimensions);
    }

    /**
     * For each of the first two rows of GameConfig.skinTable, takes the first column set to 1:
     * column 0 gives 10, 1 gives 30, 2 gives 60, and none gives 10. A row {0, 1, 1} therefore
     * yields 30. Both values go to BattleUnit.scaleStats for the hero, but only in mode 3.
     */
    public static void updateHudTimers() {
        int flagIndex3 = 10;
        int flagIndex4 = 10;
        if (GameConfig.skinTable[0][0] == 1) {
            flagIndex3 = 10;
        } else if (GameConfig.skinTable[0][1] == 1) {
            flagIndex3 = 30;
        } else if (GameConfig.skinTable[0][2] == 1) {
            flagIndex3 = 60;
        } else {
            flagIndex3 = 10;
        }
        if (GameConfig.skinTable[1][0] == 1) {
            flagIndex4 = 10;
        } else if (GameConfig.skinTable[1][1] == 1) {
            flagIndex4 = 30;
        } else if (GameConfig.skinTable[1][2] == 1) {
            flagIndex4 = 60;
        } else {
            flagIndex4 = 10;
        }
        if (gameMode == 3) {
            BattleUnit.scaleStats(BattleUnit.hero, flagIndex3, flagIndex4);
        }
    }

    /**
     * Entering stages 2 to 5 clears DangleScreen.availableFlags[5]. Returning to 0 from stages 2
     * to 5 sets it again, and returning to 0 from those stages or from 1 sends trade setting (0,
     * 1) when GameConfig.flags[1] is 1 and clears the navigation target. Any other pair, such as 3
     * to 1, only runs the steps below.
     */
    public static void setStage(int newStage) {
        if (newStage != 2 && newStage != 3 && newStage != 4 && newStage != 5) {
            if ((stage == 3 || stage == 4 || stage == 2 || stage == 5) && newStage == 0) {
                if (GameConfig.flags[1] == 1) {
                    AggroManager.sendTradeSetting((byte) 0, (byte) 1);
                }
                DangleScreen.availableFlags[5] = 1;
                PathNode.clearTarget(-1);
            } else if (stage == 1 && newStage == 0) {
                if (GameConfig.flags[1] == 1) {
                    AggroManager.sendTradeSetting((byte) 0, (byte) 1);
                }
                PathNode.clearTarget(-1);
            }
        } else {
            DangleScreen.availableFlags[5] = 0;
        }
        // Stored before the switches below, so code they reach already sees the new stage.
        stage = newStage;
        switch (newStage) {
            case 0:
                // Stage 0 sets frameCount to 0 and flag 13 to 1. Stages 1 to 5 do the reverse and
                // send trade setting (0, 0).
                DangleScreen.frameCount = 0;
                DangleScreen.availableFlags[13] = 1;
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                if (GameConfig.flags[1] == 1) {
                    AggroManager.sendTradeSetting((byte) 0, (byte) 0);
                }
                PathNode.clearTarget(-1);
                DangleScreen.availableFlags[13] = 0;
                DangleScreen.frameCount = 1;
                break;
            default:
                break;
        }
        // Sound cue for the new stage: code 7 for stage 1, 31 for stages 2, 3 and 5, and 8 for
        // stage 4. Stage 0 and any other value play nothing.
        switch (newStage) {
            case 1:
                SoundPlayer.play(ScriptNode.findByCode(7));
                break;
            case 2:
                SoundPlayer.play(ScriptNode.findByCode(31));
                break;
            case 3:
            case 5:
                SoundPlayer.play(ScriptNode.findByCode(31));
                break;
            case 4:
                SoundPlayer.play(ScriptNode.findByCode(8));
                break;
            default:
                break;
        }
    }

    /**
     * Shortcut for openEventDialog at position (0, 0) without the script flag.
     */
    public static void queueMapEvent(int eventType, int mapId) {
        openEventDialog(eventType, mapId, 0, 0, (byte) 0);
    }

    /**
     * Same as queueMapEvent, but openEventDialog receives flag 1, which marks the effect through
     * Effect.setScriptFlag and sets params[4] to 1.
     */
    public static void queueMapEventFlagged(int eventType, int mapId, byte flag) {
        openEventDialog(eventType, mapId, 0, 0, (byte) 1);
    }

    /**
     * Tile coordinates become pixels by multiplying by GameMap.tileSize: with a tile size of 16,
     * tile (3, 4) becomes (48, 64). State 1 makes the next updateFrame start loading.
     */
    public static void setSwitchRequest(int mapId, int tileX, int tileY, int entryId) {
        switchRequest[0] = 1;
        switchRequest[1] = mapId;
        switchRequest[2] = tileX * GameMap.tileSize;
        switchRequest[3] = tileY * GameMap.tileSize;
        switchRequest[4] = entryId;
        // with a map already loaded the switch waits for the screen transition
        if (GameMap.current != null) {
            switchRequest[0] = 2;
        }
    }

    /**
     * targetId is mapId + eventType, so map 100 with event 2 tags its effect 102. Event 2 does
     * nothing while an effect with that target still exists, which keeps the same banner from
     * stacking. Events 4, 5, 6, 8, 14 and 15 only play a sound. Every other type obtains a type 21
     * effect centred on the screen and then gives it a frame state, mode and counters below.
     */
    public static void openEventDialog(int eventType, int mapId, int x, int y, byte flag) {
        int battleId = mapId + eventType;
        Effect alignmentEffect = null;
        if (eventType != 2 || Effect.findByTarget(battleId) == null) {
            switch (eventType) {
                case 4:
                case 5:
                case 6:
                case 8:
                case 14:
                case 15:
                    break;
                default:
                    // For the sound-only types alignmentEffect stays null, and their cases below
                    // never touch it.
                    alignmentEffect = Effect.obtain(21, Effect.defaultContext, null);
                    alignmentEffect.targetId = (short) battleId;
                    int[] bpos = GameConfig.getCenter();
                    alignmentEffect.params[0] = 1;
                    alignmentEffect.params[1] = bpos[0];
                    alignmentEffect.params[2] = bpos[1];
                    if (flag == 1) {
                        Effect.setScriptFlag(alignmentEffect, (byte) 1);
                        alignmentEffect.params[4] = 1;
                    }
                    break;
            }
            switch (eventType) {
                case 0:
                    SoundPlayer.play(ScriptNode.findByCode(35));
                    // Each banner type picks its animation by frame state number (event 0 uses 23,
                    // 1 uses 24, 2 uses 27, 3 uses 26, 7 uses 28, and 9 to 13 use 29 to 33) and
                    // fills counters with four values whose meaning lies in Effect.
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(23));
                    alignmentEffect.mode = 3;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 2000;
                    alignmentEffect.counters[3] = 2;
                    break;
                case 1:
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(24));
                    alignmentEffect.mode = 1;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 4000;
                    alignmentEffect.counters[3] = 1;
                    if (BattleUnit.hero != null) {
                        // Builds one line for each positive count: item 4012, item 4013 and the
                        // hero's skill points. The closing line is always appended, so the type 24
                        // message has at least one line even when all counts are 0. It is shown
                        // only when the hero exists.
                        StringBuffer builder = GeneralUtils.obtainStringBuffer();
                        int count = BattleUnit.hero.countItems(4012, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
                        if (count > 0) {
                            builder.append("{c}{b1}你有{@003}");
                            builder.append(count);
                            builder.append("颗武器强化石{@001},可以对武器进行升级{n}");
                        }
                        count = BattleUnit.hero.countItems(4013, (byte) 0, (byte) 1, (byte) 0, (byte) 0);
                        if (count > 0) {
                            builder.append("{c}{b1}你有{@003}");
                            builder.append(count);
                            builder.append("颗防具强化石{@001},可以对防具进行升级{n}");
                        }
                        count = BattleUnit.hero.getSkillPoints();
                        if (count > 0) {
                            builder.append("{c}{b1}你有{@003}");
                            builder.append(count);
                            builder.append("点技能点{@001},可以升级技能{n}");
                        }
                        Effect effect = Effect.obtain(24, null,
                                builder.append("{c}{b1}你可以{@003}挑战副本提高等级{@001}来提高战斗力").toString());
                        // params[4] = 6000 is this message's only value beyond the 2 and 0 shared
                        // with its other params.
                        effect.params[0] = 2;
                        effect.params[1] = 0;
                        effect.params[4] = 6000;
                    }
                    break;
                case 2:
                    SoundPlayer.play(ScriptNode.findByCode(18));
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(27));
                    alignmentEffect.mode = 5;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 0;
                    alignmentEffect.counters[3] = 1;
                    break;
                case 3:
                    SoundPlayer.play(ScriptNode.findByCode(35));
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(26));
                    alignmentEffect.mode = 1;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 2000;
                    alignmentEffect.counters[3] = 2;
                    break;
                case 4:
                    SoundPlayer.play(ScriptNode.findByCode(33));
                    break;
                case 5:
                    SoundPlayer.play(ScriptNode.findByCode(19));
                    break;
                case 6:
                    SoundPlayer.play(ScriptNode.findByCode(34));
                    break;
                case 7:
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(28));
                    // Event 7 is the only type placed at the caller's x and y instead of the
                    // screen centre.
                    alignmentEffect.params[1] = x;
                    alignmentEffect.params[2] = y;
                    break;
                case 8:
                    SoundPlayer.play(ScriptNode.findByCode(32));
                    break;
                case 9:
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(29));
                    alignmentEffect.mode = 3;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 5;
                    alignmentEffect.counters[2] = 0;
                    alignmentEffect.counters[3] = 1;
                    SoundPlayer.play(ScriptNode.findByCode(33));
                    break;
                case 10:
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(30));
                    alignmentEffect.mode = 3;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 0;
                    alignmentEffect.counters[3] = 1;
                    SoundPlayer.play(ScriptNode.findByCode(33));
                    break;
                case 11:
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(31));
                    alignmentEffect.mode = 3;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 0;
                    alignmentEffect.counters[3] = 1;
                    SoundPlayer.play(ScriptNode.findByCode(33));
                    break;
                case 12:
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(32));
                    alignmentEffect.mode = 3;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 0;
                    alignmentEffect.counters[3] = 1;
                    SoundPlayer.play(ScriptNode.findByCode(33));
                    break;
                case 13:
                    alignmentEffect.setState(alignmentEffect.frameSet.indexOfState(33));
                    alignmentEffect.mode = 1;
                    alignmentEffect.counters = new int[4];
                    alignmentEffect.counters[0] = 0;
                    alignmentEffect.counters[1] = 0;
                    alignmentEffect.counters[2] = 2000;
                    alignmentEffect.counters[3] = 1;
                    break;
                case 14:
                    SoundPlayer.play(ScriptNode.findByCode(16));
                    break;
                case 15:
                    SoundPlayer.play(ScriptNode.findByCode(53));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * kind selects what entry is. 0 ignores entry and shakes the screen by eventType, 1 and 2
     * expect a BattleUnit, and 3 passes entry on to the effect. Unknown kinds and unknown shake
     * types do nothing.
     */
    public static void handleUiEvent(int eventType, int kind, Object entry) {
        switch (kind) {
            case 0:
                switch (eventType) {
                    case 1:
                        // trigger arguments per event: 1 gives (0, 1, 2), 2 gives (0, 2, 2), 4
                        // gives (0, 4, 2), 8 gives (2, 1, 1), 9 gives (3, 0, 0).
                        shakeEffect.trigger(0, 1, 2);
                        return;
                    case 2:
                        shakeEffect.trigger(0, 2, 2);
                        return;
                    case 4:
                        shakeEffect.trigger(0, 4, 2);
                        return;
                    case 8:
                        shakeEffect.trigger(2, 1, 1);
                        return;
                    case 9:
                        shakeEffect.trigger(3, 0, 0);
                        return;
                    default:
                        return;
                }
            case 1:
                BattleUnit role = (BattleUnit) entry;
                // The unit's animLayer takes the event number, and the same value is queued as an
                // order in its current direction.
                role.animLayer = (byte) eventType;
                BattleUnit.queueOrder(null, role, role.direction, eventType);
                return;
            case 2:
                BattleUnit role2 = (BattleUnit) entry;
                // only one such effect per unit
                for (int i = 0; i < role2.buffList.size; i++) {
                    if (((Effect) role2.buffList.items[i]).targetId == 2001) {
                        return;
                    }
                }
                // Tagged 2001 so that the scan above finds it on the next call. eventType is
                // turned into a frame state index of this effect.
                Effect effect = Effect.obtain(8, Effect.defaultContext, role2);
                effect.targetId = 2001;
                effect.params[0] = effect.frameSet.indexOfState(eventType);
                effect.setState(effect.params[0]);
                return;
            case 3:
                // Tagged 2002. Unlike kind 2 there is no duplicate check, so each call adds
                // another effect.
                Effect effect2 = Effect.obtain(10, Effect.defaultContext, entry);
                effect2.targetId = 2002;
                effect2.setState(effect2.frameSet.indexOfState(2));
                return;
            case 4:
                // Needs initState first, since scheduler is null until then.
                scheduler.start(3, 30);
                return;
            default:
                return;
        }
    }

    /**
     * Shows the result of SkillState.copy(record) through a type 22 effect, with mode and counters
     * set like event 3's banner but a last counter of 1.
     */
    public static void openShopDialog(SkillState record) {
        SkillState copy = SkillState.copy(record);
        Effect effect2 = Effect.obtain(22, Effect.defaultContext, copy);
        effect2.mode = 3;
        effect2.counters = new int[4];
        effect2.counters[0] = 0;
        effect2.counters[1] = 0;
        effect2.counters[2] = 2000;
        effect2.counters[3] = 1;
    }

    /**
     * Same banner set-up as openShopDialog, with a type 23 effect carrying the item itself.
     */
    public static void openItemDialog(Item item) {
        Effect effect2 = Effect.obtain(23, Effect.defaultContext, item);
        effect2.mode = 3;
        effect2.counters = new int[4];
        effect2.counters[0] = 0;
        effect2.counters[1] = 0;
        effect2.counters[2] = 2000;
        effect2.counters[3] = 1;
    }

    /**
     * Draws in layers, back to front: clear, loading screen or world layer, the spriteList stack,
     * messages, the tutorial, effects and the transition, then optional debug overlays. Everything
     * shares one clip rectangle, which each return path restores with restoreClipAlt.
     */
    public static void renderFrame(CanvasHolder canvas) {
        sectionTimes[0][0] = GeneralUtils.nowMillis();
        Painter.clearDrawCounts();
        Painter.fillRgb(canvas, 0, 0, 0);
        Painter.clipToRectBase(canvas, 0, 0, GameConfig.viewport.width, GameConfig.viewport.height);
        Painter.fillRectStyled(canvas, 0, 0, GameConfig.viewport.width, GameConfig.viewport.height);
        if (renderEnabled == 0) {
            String elapsedTime = Runtime.getRuntime().freeMemory() / 1024L + "," + Runtime.getRuntime().totalMemory() / 1024L;
            Painter.fillRgb(canvas, 255, 255, 255);
            Painter.drawText(canvas, elapsedTime, 1, 1, 0);
            Painter.fillRgb(canvas, 0, 0, 0);
            Painter.drawText(canvas, elapsedTime, 0, 0, 0);
            Painter.restoreClipAlt(canvas);
            return;
        }
        // While the loading screen draws and returns 1, nothing else is drawn that frame.
        if (LoadingScreen.drawLoading(canvas) == 1) {
            Painter.restoreClipAlt(canvas);
            return;
        }
        // The world is drawn when no screen is on DangleScreen.actionStack, or when battleSpeed is
        // 1 and the current screen is busy. Otherwise open screens cover it and it is skipped.
        if (DangleScreen.actionStack.size <= 0 || battleSpeed == 1 && DangleScreen.getCurrent().busy == 1) {
            switch (gameMode) {
                case 1:
                    Painter.setColorFromArray(canvas, DangleScreen.machinsegmentItem);
                    Painter.fillRect(canvas, GameConfig.viewport);
                    // Step 1 shows sprite block 3, and step 2 shows the loaded logo centred,
                    // falling back to the same block when it is null. Both appear only when
                    // DorrevikSdk.netType is 1, so other network types see only the background
                    // fill.
                    switch (loadStep) {
                        case 1:
                            if (DorrevikSdk.netType == 1) {
                                Sprite.drawBlock(DangleScreen.renderer, canvas, DangleScreen.spriteTable[3], DangleScreen.fontId, -1, 0, 0);
                            }
                            break;
                        case 2:
                            if (DorrevikSdk.netType == 1) {
                                if (平台logo != null) {
                                    int[] center = GameConfig.getCenter();
                                    Painter.drawBitmap(canvas, 平台logo, center[0], center[1], 48);
                                } else {
                                    Sprite.drawBlock(DangleScreen.renderer, canvas, DangleScreen.spriteTable[3], DangleScreen.fontId, -1, 0, 0);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 3: {
                    sectionTimes[19][0] = GeneralUtils.nowMillis();
                    GameMap.updateFollow();
                    // advance the screen shake while no screen is open
                    if (DangleScreen.actionStack.size <= 0 && shakeEffect.active == 1) {
                        EffectTimer timer = shakeEffect;
                        // The sign of startValue flips every frame, so the offset swings from side
                        // to side. For type 0 the size drops by one on each positive turn: 4, -4,
                        // 3, -3, 2, -2, 1, -1, 0, and at 0 the timer resets. Type 1 instead keeps
                        // its size and stops once elapsed reaches duration, adding
                        // GameConfig.baseTime per frame.
                        timer.startValue = -timer.startValue;
                        if (timer.type == 0 && timer.startValue > 0) {
                            timer.startValue--;
                        }
                        if (timer.phase == 1) {
                            timer.value = -timer.startValue;
                        }
                        if (timer.phase > 1) {
                            timer.value = -timer.value;
                            if (timer.type == 0 && timer.value > 0) {
                                timer.value--;
                            }
                        } else {
                            timer.phase++;
                        }
                        timer.value = -timer.startValue;
                        switch (timer.type) {
                            case 0:
                                if (timer.startValue == 0) {
                                    timer.reset();
                                }
                                break;
                            case 1:
                                if (timer.elapsed >= timer.duration) {
                                    timer.reset();
                                    break;
                                }
                                timer.elapsed = (int) (timer.elapsed + GameConfig.baseTime);
                                break;
                            default:
                                break;
                        }
                    }
                    GameMap current = GameMap.current;
                    // Order matters: map tiles, then item nodes, then the visible-object list that
                    // renderSprites draws, then effects of type 0 over the sprites.
                    GameMap.render(canvas);
                    sectionTimes[19][0] = GeneralUtils.nowMillis() - sectionTimes[19][0];
                    Item.drawNodes(canvas);
                    sectionTimes[18][0] = GeneralUtils.nowMillis();
                    GameMap.collectVisibleObjects();
                    sectionTimes[18][0] = GeneralUtils.nowMillis() - sectionTimes[18][0];
                    sectionTimes[15][0] = GeneralUtils.nowMillis();
                    GameMap.renderSprites(canvas);
                    sectionTimes[15][0] = GeneralUtils.nowMillis() - sectionTimes[15][0];
                    sectionTimes[14][0] = GeneralUtils.nowMillis();
                    Effect.removeByType(canvas, 0);
                    sectionTimes[14][0] = GeneralUtils.nowMillis() - sectionTimes[14][0];
                    // game.data.Effect is a separate class from the Effect used above, updated and
                    // drawn here only when GameConfig.flags[0] is 1.
                    if (GameConfig.flags[0] == 1) {
                        game.data.Effect.update();
                        game.data.Effect.draw(canvas);
                    }
                    DangleScreen.drawPanel(canvas, 10, GameConfig.viewport.left, GameConfig.viewport.top, GameConfig.viewport.width, GameConfig.viewport.height, 128, null, null, 0);
                    if (BattleUnit.hero != null && BattleUnit.hero.abilities[6] > 0) {
                        // The 190 by 180 box is centred on the hero's screen point plus its
                        // intellect and agility offsets: 95 and 90 are half of its width and
                        // height. It appears only while the hero's abilities[6] is positive.
                        int boxX = BattleUnit.hero.screenX + BattleUnit.hero.intellect - 95;
                        int boxY = BattleUnit.hero.screenY + BattleUnit.hero.agility - 90;
                        Painter.setColorFromArray(canvas, DangleScreen.HIGHLIGHT_FRAMES);
                        Painter.drawBorderPieces(canvas, boxX, boxY, 190, 180, GameConfig.viewport.left, GameConfig.viewport.top, GameConfig.viewport.width, GameConfig.viewport.height);
                        Sprite.drawBlock(DangleScreen.renderer, canvas, DangleScreen.spriteTable[15], 7, -1, boxX, boxY);
                    }
                    // Painter's offset goes back to zero before the path, the arrow and the HUD,
                    // which use their own coordinates.
                    Painter.resetOffset();
                    PathGrid.drawPath(canvas);
                    // the way to the navigation target (PathNode) points from above the hero
                    if (BattleUnit.hero != null) {
                        PathNode.drawArrow(canvas, BattleUnit.hero.posX, BattleUnit.hero.posY,
                                BattleUnit.hero.posX - GameMap.current.offsetX, BattleUnit.hero.posY - GameMap.current.offsetY - 64);
                    }
                    sectionTimes[13][0] = GeneralUtils.nowMillis();
                    if (showHudScreen == 1) {
                        DangleScreen.drawHud(canvas, DangleScreen.getScreen(56));
                        TimedEvent.drawAll(canvas);
                        // the minimap, drawn from its top-left corner, goes into the HUD's box 11
                        if (BattleUnit.hero != null) {
                            Rect2 minimapBox = DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[15], 0, 11);
                            // The offset is the box top minus viewport.top because renderMiniMap
                            // adds viewport.top back, so the bitmap's corner lands exactly on the
                            // box.
                            Painter.setOffset(minimapBox.left, minimapBox.top - GameConfig.viewport.top);
                            renderMiniMap(canvas, false);
                            Painter.resetOffset();
                        }
                    }
                    sectionTimes[13][0] = GeneralUtils.nowMillis() - sectionTimes[13][0];
                    break;
                }
                default:
                    break;
            }
        }
        // Everything from here on draws in both game modes, and also when the world layer was
        // skipped.
        sectionTimes[12][0] = GeneralUtils.nowMillis();
        stringTable.draw(canvas);
        int sceneIndex = -1;
        // Finds the last DangleScreen in the stack. The screens' shared action list is drawn once,
        // at that position, so dialogs and notifiers pushed after it appear above it.
        for (int i = 0; i < spriteList.size; i++) {
            if (spriteList.items[i] instanceof DangleScreen) {
                sceneIndex = i;
            }
        }
        boolean panelDrawn = false;
        for (int i2 = 0; i2 < spriteList.size; i2++) {
            Object obj = spriteList.items[i2];
            if (obj instanceof DangleScreen) {
                // A DangleScreen that is not the last one draws nothing itself, since runActions
                // covers all screens at once.
                if (!panelDrawn && sceneIndex == i2) {
                    DangleScreen.runActions(canvas);
                    panelDrawn = true;
                }
            } else if (obj instanceof Dialog) {
                Dialog.draw((Dialog) obj, canvas);
            } else if (obj instanceof Notifier) {
                // dim everything below the topmost notifier
                if (i2 == spriteList.size - 1) {
                    Painter.setColorWithAlpha(DangleScreen.HIGHLIGHT_FRAMES, 150);
                    Painter.fillRectStyled(canvas, 0, 0, GameConfig.mapX, GameConfig.mapY);
                    Painter.setColorFromArray(canvas, DangleScreen.HIGHLIGHT_FRAMES);
                }
                Notifier.drawDialog(canvas, (Notifier) obj);
            }
        }
        // With no DangleScreen in the stack, the screen actions still run once, after the dialogs
        // and notifiers.
        if (!panelDrawn) {
            DangleScreen.runActions(canvas);
        }
        RaceMessage.drawAll(canvas);
        if (Tutorial.current != null) {
            Tutorial tutorial = Tutorial.current;
            Tutorial.drawHighlight(canvas);
        }
        Effect.removeByType(canvas, 3);
        Effect.removeByType(canvas, 1);
        // The panel is drawn only while the scroll bar's state is 0.
        if (stringTable.state == 0) {
            DangleScreen.drawPanel(canvas);
        }
        // The screen transition is drawn after every game layer, so a fade covers the HUD and
        // dialogs as well.
        ScreenTransition.draw(canvas);
        sectionTimes[12][0] = GeneralUtils.nowMillis() - sectionTimes[12][0];
        // The total stops here, so the overlays below are not part of sectionTimes[0].
        sectionTimes[0][0] = GeneralUtils.nowMillis() - sectionTimes[0][0];
        Painter.fillRgb(canvas, 255, 0, 0);
        if (overlayA == 1 || overlayC == 1) {
            Sprite spr = Sprite.findById(2000);
            if (spr == null) {
                spr = Sprite.getOrLoad(2000, (byte) 1);
                Sprite.reloadSprite(2000);
            }
            Sprite.drawBlock(spr, canvas, 1, 0, -1, 0, 0);
        }
        if (overlayB == 1 || overlayD == 1) {
            Sprite spr2 = Sprite.findById(2000);
            if (spr2 == null) {
                spr2 = Sprite.getOrLoad(2000, (byte) 1);
                Sprite.reloadSprite(2000);
            }
            Sprite.drawBlock(spr2, canvas, 0, 0, -1, 0, 0);
        }
        if (showPlatformText == 1) {
            int[] center2 = GameConfig.getCenter();
            int i3 = GameConfig.viewport.width;
            int i5 = GameConfig.viewport.height;
            int i6 = i3 / 2;
            int i7 = i5 / 2;
            Painter.initFont(0);
            Painter.drawTextOutlined(canvas, "示例游戏工作室", i6 / 2, i7 / 2, 48, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            Painter.drawTextOutlined(canvas, "示例游戏工作室", i6 + i6 / 2, i7 / 2, 48, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            Painter.drawTextOutlined(canvas, "示例游戏工作室", i6 / 2, i7 + i7 / 2, 48, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            Painter.drawTextOutlined(canvas, "示例游戏工作室", i6 + i6 / 2, i7 + i7 / 2, 48, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            Painter.drawTextOutlined(canvas, "示例游戏工作室", center2[0], center2[1], 48, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
        }
        int i8 = 2;
        // debug overlay: save state, toggles, memory, frame timings and watched script registers
        if (showMemoryInfo == 1) {
            Painter.initFont(2);
            // Line height is the font's spacing plus 2, and text starts at y = 2. The first line
            // shows three digits: SaveManager.saveEnabled, debugToggles[memoryFlag] and
            // debugToggles[touchFlag], each as 1 when positive and 0 otherwise.
            int i9 = Painter.getLineSpacing() + 2;
            String saveText;
            if (SaveManager.saveEnabled > 0) {
                saveText = "存:1,";
            } else {
                saveText = "存:0,";
            }
            String toggleText;
            if (debugToggles[memoryFlag] > 0) {
                toggleText = saveText + "1,";
            } else {
                toggleText = saveText + "0,";
            }
            Painter.drawTextOutlined(canvas,
                    debugToggles[touchFlag] > 0 ? toggleText + "1"
                    : toggleText + "0", 2, 2, 0, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            int lineY = i9 + 2;
            Painter.drawTextOutlined(canvas,
                    "mem:" + Runtime.getRuntime().freeMemory() / 1024L + ","
                    + Runtime.getRuntime().totalMemory() / 1024L + "/"
                    + Runtime.getRuntime().maxMemory() / 1024L, 2, lineY, 0, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            lineY += i9;
            long i10 = 0L;
            long i12 = 0L;
            // Averages the last 30 entries of GameConfig.layers rows 0 and 1. fm1 is 1000 divided
            // by the first mean, so a mean of 40 shows 25. fm2 shows the second mean as it is,
            // followed by the clock in tenths of a second.
            for (int i11 = 0; i11 < 30; i11++) {
                i10 += GameConfig.layers[0][i11];
                i12 += GameConfig.layers[1][i11];
            }
            long renderAverage = i10 / 30L;
            long updateAverage = i12 / 30L;
            Painter.drawTextOutlined(canvas, "fm1:" + 1000L / renderAverage + "fm2:" + updateAverage + "," + GeneralUtils.nowMillis() / 100L, 2, lineY, 0, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            // One line per watched index: the index and the value of ScriptEngine.globalRegs at
            // it.
            for (int i13 = 0; i13 < DangleScreen.watchedRegisters.length; i13++) {
                lineY += i9;
                Painter.drawTextOutlined(canvas, "ref[" + DangleScreen.watchedRegisters[i13] + "]:" + ScriptEngine.globalRegs[DangleScreen.watchedRegisters[i13]], 2, lineY, 0, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
            }
            Painter.initDefaultFont(canvas);
            // Leaves the next free y for the AggroManager status block, so the two overlays stack
            // instead of overlapping. Without the memory overlay it starts at 2.
            i8 = lineY + i9;
        }
        if (showLogFlag == 1) {
            Painter.initFont(2);
            AggroManager.drawStatus(canvas, 2, i8);
            Painter.initDefaultFont(canvas);
        }
        if (showListInfo == 1) {
            Painter.initFont(2);
            int lineY = 0;
            int fontHeight = Painter.getLineSpacing();
            // Each string in mailListD gets one line, starting at the top and anchored at
            // GameConfig.mapX with anchor 10.
            for (int i14 = 0; i14 < AggroManager.mailListD.size; i14++) {
                Painter.drawTextOutlined(canvas, (String) AggroManager.mailListD.items[i14], GameConfig.mapX, lineY, 10, DangleScreen.BUTTON_FRAMES, DangleScreen.HIGHLIGHT_FRAMES);
                lineY += fontHeight;
            }
            Painter.initDefaultFont(canvas);
        }
        Painter.restoreClipAlt(canvas);
    }

    /**
     * Refreshes the calendar, then draws hour:minute at the left edge and the given y, outlined in
     * the cost icon and highlight colours.
     */
    public static void drawVersionLine(CanvasHolder canvas, int x, int y, int flags) {
        GeneralUtils.refreshCalendar();
        Painter.drawTextOutlined(canvas, GeneralUtils.hour + ":" + GeneralUtils.minute, 0, y, 5, DangleScreen.COST_ICONS, DangleScreen.HIGHLIGHT_FRAMES);
    }

    /**
     * Needs BattleUnit.hero and GameMap.current to be non-null. Map pixels scale to the HUD box
     * 11: a box 120 px wide over 40 columns of 24 px gives scaleX = 120 / 960 = 0.125, so a tile
     * is 3 px wide. Markers are rounded up and at least 2 px, so small scales still show every
     * cell.
     */
    public static void renderMiniMap(CanvasHolder g, boolean refresh) {
        BitmapWrapper minimapImage = GameMain.minimapImage;
        GameMap map = GameMap.current;
        BattleUnit hero = BattleUnit.hero;
        byte heroLayer = hero.layer;
        Rect2 rect = DangleScreen.renderer.getBoxForState(DangleScreen.spriteTable[15], 0, 11);
        int rectW = rect.width;
        int rectH = rect.height;
        float scaleX = (float) rectW / (map.map.tileWidth * map.map.columns);
        float scaleY = (float) rectH / (map.map.tileHeight * map.map.rows);
        float tileW = map.map.tileWidth * scaleX;
        float tileH = map.map.tileHeight * scaleY;
        float markerW = (float) MathUtils.ceil((double) tileW);
        float markerH = (float) MathUtils.ceil((double) tileH);
        if (markerW < 2.0F) {
            markerW = 2.0F;
        }
        if (markerH < 2.0F) {
            markerH = 2.0F;
        }
        // rebuild the cached background: blocked tiles in black, tiles flagged 7 in green
        if (minimapImage == null || minimapDirty == 1) {
            minimapDirty = 0;
            // The old bitmap is released before a new one of the current box size replaces it, so
            // a changed box size takes effect on the next rebuild.
            BitmapWrapper.release(minimapImage);
            minimapImage = BitmapWrapper.create(rectW, rectH);
            CanvasHolder imageCanvas = minimapImage.getGraphics();
            // A white fill at alpha 80 makes the box translucent over the map behind it.
            Painter.setRgbColor(255, 255, 255, 80);
            Painter.fillRectStyled(imageCanvas, 0, 0, rectW, rectH);
            for (int row = 0; row < map.map.rows; row++) {
                for (int col = 0; col < map.map.columns; col++) {
                    // Uses the hero's layer: a cell counts when its value there is not 0, since
                    // subtracting 1 from 0 gives -1.
                    if ((short) (map.map.tileLayers[heroLayer][row][col] - 1) != -1) {
                        float tileX = GameMap.tileSize * col;
                        float tileY = GameMap.tileSize * row;
                        float markerX = tileX * scaleX;
                        float markerY = tileY * scaleY;
                        // Cells are placed by GameMap.tileSize times their index, then scaled. The
                        // clamp keeps cells on the far edge inside the bitmap, and after it the
                        // range check below holds for any finite position.
                        if (markerX < 0.0F) {
                            markerX = 0.0F;
                        }
                        if (markerY < 0.0F) {
                            markerY = 0.0F;
                        }
                        if (markerX >= rectW) {
                            markerX = rectW - 1;
                        }
                        if (markerY >= rectH) {
                            markerY = rectH - 1;
                        }
                        if (!(markerX < 0.0F) && !(markerX >= rectW) && !(markerY < 0.0F) && !(markerY >= rectH)) {
                            Painter.setRgbColor(0, 0, 0, 255);
                            Painter.fillRectStyled(imageCanvas, (int) markerX, (int) markerY, (int) markerW, (int) markerH);
                        }
                    }
                }
            }
            for (int row = 0; row < map.map.rows; row++) {
                for (int col = 0; col < map.map.columns; col++) {
                    // getAttributeAt gives an index into eventTypes, or -1 for a cell with no
                    // events.
                    short tile = map.map.getAttributeAt(col, row);
                    if (tile != -1) {
                        float tileX = GameMap.tileSize * col;
                        float tileY = GameMap.tileSize * row;
                        float markerX = tileX * scaleX;
                        float markerY = tileY * scaleY;
                        if (markerX < 0.0F) {
                            markerX = 0.0F;
                        }
                        if (markerY < 0.0F) {
                            markerY = 0.0F;
                        }
                        if (markerX >= rectW) {
                            markerX = rectW - 1;
                        }
                        if (markerY >= rectH) {
                            markerY = rectH - 1;
                        }
                        if (!(markerX < 0.0F) && !(markerX >= rectW) && !(markerY < 0.0F) && !(markerY >= rectH)) {
                            Painter.setRgbColor(0, 254, 0, 255);
                            // The cell is painted green once for each type 7 entry in its event
                            // list, so a cell with no type 7 event stays as drawn by the first
                            // pass.
                            for (int flagIndex = 0; flagIndex < map.map.eventTypes[tile].length; flagIndex++) {
                                if (map.map.eventTypes[tile][flagIndex] == 7) {
                                    Painter.fillRectStyled(imageCanvas, (int) markerX, (int) markerY, (int) markerW, (int) markerH);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Stores the local back, because the rebuild above replaced the local reference only.
        GameMain.minimapImage = minimapImage;
        int minimapTop = GameConfig.viewport.top;
        Painter.resetColor(g);
        Painter.drawBitmap(g, GameMain.minimapImage, 0, minimapTop, 0);
        // Unit markers use the larger side for both sides. For example, a 3 by 2 cell marker
        // becomes 3 by 3.
        if (markerW > markerH) {
            markerH = markerW;
        } else {
            markerW = markerH;
        }
        for (int i = 0; i < BattleUnit.allUnits.size; i++) {
            BattleUnit unit = (BattleUnit) BattleUnit.allUnits.items[i];
            // Shown are units that are bosses, or cannot move and are not dead. They must also
            // have life state 0 and rank 0. Type 4 units are red, others green, and bosses switch
            // to blue when blinkPhase is 1.
            if ((BattleUnit.isBoss(unit) != 0 || BattleUnit.canMove(unit) != 1 && BattleUnit.checkDead(unit) != 1) && unit.getLifeState() == 0 && BattleUnit.getRank(unit) == 0) {
                if (unit.unitType == 4) {
                    Painter.fillRgb(g, 255, 0, 0);
                } else {
                    Painter.fillRgb(g, 0, 255, 0);
                    if (blinkPhase == 1 && BattleUnit.isBoss(unit) == 1) {
                        Painter.fillRgb(g, 0, 0, 255);
                    }
                }
                short unitX = unit.posX;
                short unitY = unit.posY;
                float markerX = unitX * scaleX;
                float markerY = unitY * scaleY;
                if (markerX < 0.0F) {
                    markerX = 0.0F;
                }
                if (markerY < 0.0F) {
                    markerY = 0.0F;
                }
                if (markerX >= rectW) {
                    markerX = rectW - 1;
                }
                if (markerY >= rectH) {
                    markerY = rectH - 1;
                }
                if (!(markerX < 0.0F) && !(markerX >= rectW) && !(markerY < 0.0F) && !(markerY >= rectH)) {
                    // Unit positions are already in map pixels, so only the scale and the bitmap's
                    // top (viewport.top) are applied.
                    Painter.fillRectStyled(g, (int) (markerX + 0.0F), (int) (markerY + minimapTop), (int) markerW, (int) markerH);
                }
            }
        }
        // The hero is drawn last, over any unit at the same spot, and only while its life state is
        // 0.
        if (hero.getLifeState() == 0) {
            Painter.fillRgb(g, 0, 255, 0);
            Painter.fillRgb(g, 0, 0, 255);
            short heroX = hero.posX;
            short heroY = hero.posY;
            float markerX = heroX * scaleX;
            float markerY = heroY * scaleY;
            if (markerX < 0.0F) {
                markerX = 0.0F;
            }
            if (markerY < 0.0F) {
                markerY = 0.0F;
            }
            if (markerX >= rectW) {
                markerX = rectW - 1;
            }
            if (markerY >= rectH) {
                markerY = rectH - 1;
            }
            if (!(markerX < 0.0F) && !(markerX >= rectW) && !(markerY < 0.0F) && !(markerY >= rectH)) {
                DangleScreen.drawHeroMarker(g, 0, (int) (markerX + 0.0F), (int) (markerY + minimapTop));
            }
        }
        Painter.initFont(1);
        if (showCoordsFlag == 1) {
            // Hero and path node tiles are pixel positions divided by GameMap.tileSize. The path
            // node part is added only while PathNode.currentNode is set.
            String mapText = "[" + (int) GameMap.current.map.mapId + "]" + GameMap.current.map.mapName + "[" + (int) PathNode.targetId + "]";
            String positionText = mapText + "(" + BattleUnit.hero.posX / GameMap.tileSize + "," + BattleUnit.hero.posY / GameMap.tileSize + ")";
            Painter.drawTextOutlined(g,
                    PathNode.currentNode != null
                    ? positionText + "[" + PathNode.currentNode.id + "->" + PathNode.pixelX / GameMap.tileSize + "," + PathNode.pixelY / GameMap.tileSize + "]" : positionText, 0,
                    minimapTop + GameMain.minimapImage.getHeight(), 0, DangleScreen.titleColor, DangleScreen.HIGHLIGHT_FRAMES);
        } else {
            Painter.drawTextOutlined(g, GameMap.current.map.mapName, 0, minimapTop + GameMain.minimapImage.getHeight(), 0, DangleScreen.titleColor, DangleScreen.HIGHLIGHT_FRAMES);
        }
        Painter.initDefaultFont(g);
        // Toggled once per call, which is once per frame in renderFrame, so a boss marker
        // alternates green and blue each frame.
        if (blinkPhase == 0) {
            blinkPhase = 1;
        } else {
            blinkPhase = 0;
        }
    }

    /**
     * Clears every unit list, the script locks, the rule values, the keyed flags and all script
     * state, ready for a fresh game or map.
     */
    public static void resetObjects() {
        BattleUnit.allUnits.clearAll();
        BattleUnit.itemTable.clearAll();
        BattleUnit.stateTable.clearAll();
        for (int i = 0; i < GameMap.scriptLock.length; i++) {
            GameMap.scriptLock[i] = 0;
        }
        Rule.resetValues();
        KeyedRule.clearFlags();
        ScriptEngine.resetAll();
    }

    /**
     * Sends the game back to the start of the logo sequence on the next update. The sequence then
     * enters mode 2 through resumeStep.
     */
    public static void resetGameState(int byAction) {
        loadStep = 0;
        stepTimer = stepDuration;
        nextGameMode = 1;
        resumeStep = 2;
    }

    /**
     * Must run before the first renderFrame or updateFrame: both use stringTable and fadeEffect,
     * and handleUiEvent uses scheduler. The fade covers the whole viewport.
     */
    public static void initState() {
        stringTable = new ScrollBar();
        scheduler = new Cooldown();
        fadeEffect = new Phase(GameConfig.viewport.width, GameConfig.viewport.height, 1);
        for (int i = 0; i < debugToggles.length; i++) {
            debugToggles[i] = 1;
        }
    }

    /**
     * Spawns one unit for each KeyedRule entry whose id equals the current map id, so several
     * matching entries spawn several units. kind 0 gives type 258, 1 gives 259, 2 gives 256 and 3
     * gives 257.
     */
    public static void spawnSceneUnits(int enemyRole) {
        short mapId = GameMap.current.map.mapId;
        int enemyType = 0;
        for (int count = 0; count < KeyedRule.table.length; count++) {
            if (KeyedRule.table[count].id == mapId) {
                switch (KeyedRule.table[count].kind) {
                    case 0:
                        enemyType = 258;
                        break;
                    case 1:
                        enemyType = 259;
                        break;
                    case 2:
                        enemyType = 256;
                        break;
                    case 3:
                        enemyType = 257;
                        break;
                    default:
                        break;
                }
                // Places the unit at the entry's valueA and valueB, with enemyRole passed through
                // unchanged.
                BattleUnit role = BattleUnit.create(enemyType, 120, enemyRole, KeyedRule.table[count].valueA, KeyedRule.table[count].valueB, -1, 0,
                        32, (byte) 0, 0, 1);
                // Entries with flag 2 also get index 3.
                if (KeyedRule.table[count].flag == 2) {
                    role.setIndex(3);
                }
            }
        }
    }

    public static void updateFrame() {
        // Network messages are handled before anything else, so this frame's logic already sees
        // them.
        AggroManager.processIncoming();
        frameTimes[0][0] = GeneralUtils.nowMillis();
        // A mode requested last frame takes effect here, before any mode-specific code runs.
        if (nextGameMode != 0) {
            gameMode = nextGameMode;
            nextGameMode = 0;
        }
        // State 2 starts transition kind 4 once, while none is active. When the transition reports
        // active 2, the request moves to state 1 and loading begins.
        if (switchRequest[0] == 2) {
            if (ScreenTransition.active == 0) {
                ScreenTransition.kind = 4;
                ScreenTransition.start(4, (byte) 1);
            } else if (ScreenTransition.active == 2) {
                switchRequest[0] = 1;
            }
        }
        if (switchRequest[0] == 1) {
            // Each load shows the next tip from StringTable.strings, wrapping around: with 5 tips
            // spawnCount goes 0, 1, 2, 3, 4, 0. Without tips a fixed text is shown.
            GeneralUtils.logIfEnabled(4, "准备切换地图->" + switchRequest[1]);
            loadingFlag = 1;
            SaveManager.init();
            LoadingScreen.updateLoading();
            if (StringTable.strings != null) {
                LoadingScreen.startLoading("提示", StringTable.strings[LoadingScreen.spawnCount]);
                LoadingScreen.spawnCount++;
                if (LoadingScreen.spawnCount >= StringTable.strings.length) {
                    LoadingScreen.spawnCount = 0;
                }
            } else {
                LoadingScreen.startLoading("提示", "努力加载");
            }
            // Clearing the state here keeps the load from starting again next frame.
            switchRequest[0] = 0;
        }
        // Nothing else updates while loading runs or a switch is still pending, so units and
        // scripts wait for the new map.
        if (LoadingScreen.runLoadingStep() == 1 || switchRequest[0] != 0) {
            return;
        }
        // One-shot request from the scripts: switches the input cache to MODE_ABC and, when flag 0
        // equals FLAG_DOWN, seeds it with flag 2.
        if (ScriptEngine.flags[5] == 1) {
            ScriptEngine.flags[5] = 0;
            GameConfig.dataCache.setMode(KeyHandler.MODE_ABC);
            if (ScriptEngine.flags[0] == KeyHandler.FLAG_DOWN) {
                GameConfig.dataCache.setValue(ScriptEngine.flags[2]);
            }
        }
        Phase fx = fadeEffect;
        // Mode 1 fades in steps: state 1 counts previousState up to 4 and then sets state 3, and
        // state 2 counts it down to 0 and then sets state 0. From 0 a fade-in takes four frames to
        // reach 4, and the fifth frame ends it. Other modes jump to the end state in one frame.
        if (fx.state != 0) {
            if (fx.mode == 1) {
                if (fx.state == 1) {
                    if (fx.previousState < 4) {
                        fx.previousState++;
                    } else {
                        fx.state = 3;
                    }
                } else if (fx.state == 2) {
                    if (fx.previousState > 0) {
                        fx.previousState--;
                    } else {
                        fx.state = 0;
                    }
                }
            } else if (fx.state == 2) {
                fx.state = 0;
                fx.startValue = 1;
            } else if (fx.state == 1) {
                fx.state = 3;
                fx.startValue = 0;
            }
        }
        RaceMessage.updateAll();
        DangleScreen.handleInput();
        boolean hasTouch;
        // hasTouch is true when the top of spriteList took this frame's input. The map, the hero
        // and the units then skip their mode step below.
        if (spriteList.size > 0) {
            Object obj = spriteList.items[spriteList.size - 1];
            if (obj instanceof DangleScreen) {
                TouchPanel.instance = TouchPanel.findPanel(((DangleScreen) obj).screenId);
                if (DangleScreen.checkState(GameConfig.dataCache.getKeyState(KeyHandler.MODE_A), null) == 1) {
                    hasTouch = true;
                } else {
                    hasTouch = false;
                }
            } else if (obj instanceof Dialog) {
                // Dialogs use touch panel 34. Both outcomes leave hasTouch false, so the mode step
                // below still runs under an open dialog.
                TouchPanel.instance = TouchPanel.findPanel(34);
                GameConfig.dataCache.getKeyState(KeyHandler.MODE_A);
                if (Dialog.updateAll() == 1) {
                    hasTouch = false;
                } else {
                    hasTouch = false;
                }
            } else if (obj instanceof Notifier) {
                TouchPanel.instance = ((Notifier) obj).regions;
                boolean handledByOther;
                // A notifier reads key 18 and the pointer first. Only when it does not take them
                // do the screens get the MODE_A key.
                if (Notifier.update(GameConfig.dataCache.getKeyState(18), GameConfig.dataCache.getPointer(), null) == 1) {
                    handledByOther = true;
                    hasTouch = true;
                } else {
                    handledByOther = false;
                    hasTouch = false;
                }
                if (!handledByOther && DangleScreen.checkState(GameConfig.dataCache.getKeyState(KeyHandler.MODE_A), null) == 1) {
                    hasTouch = true;
                }
            } else {
                hasTouch = false;
            }
        } else {
            // a press on the HUD whose release went to a talk or box opened meanwhile would stay
            // active and answer the next touch anywhere: the HUD starts clean when it is back
            TouchPanel hud = TouchPanel.findPanel(15);
            // hud.reset() runs only when another panel was active, which is the frame the last
            // screen or dialog closed.
            if (TouchPanel.instance != hud && hud != null) {
                hud.reset();
            }
            TouchPanel.instance = hud;
            hasTouch = false;
        }
        // With input disabled, the frame ends here without the mode step, the scripts or the
        // timing.
        if (inputEnabled == 0) {
            if (!hasTouch) {
                GameConfig.dataCache.getKeyState(KeyHandler.MODE_A);
            }
        } else {
            if (hasTouch) {
                // When a screen took the input, the hook still runs and EquipSwitcher is disabled
                // until a frame where the map has input again.
                BattleUnit.onInitHook();
                EquipSwitcher.enabled = 0;
            } else {
                EquipSwitcher.enabled = 1;
                switch (gameMode) {
                    case 1:
                        // start-up logo sequence
                        if (loadStep == 0) {
                            // Step 0 runs once: it sets the sprite palettes, loads the logo bitmap
                            // and moves to step 1, which renderFrame starts drawing.
                            DangleScreen.setPalette(DangleScreen.spriteTable[82], (byte) 1);
                            DangleScreen.setPalette(DangleScreen.spriteTable[3], (byte) 1);
                            DangleScreen.setPalette(DangleScreen.spriteTable[4], (byte) 5);
                            Midlet midlet = Midlet.instance;
                            平台logo = BitmapWrapper.loadFromPath("platformlogo1.png");
                            loadStep = 1;
                            break;
                        }
                        // Reached once stepTimer has advanced the step past 2. The palettes switch
                        // and nextGameMode takes resumeStep for the next frame. The logo is freed,
                        // the default items and sprites are prepared and sound 25 plays.
                        if (loadStep != 1 && loadStep != 2) {
                            loadStep = 0;
                            stepTimer = stepDuration;
                            DangleScreen.setPalette(DangleScreen.spriteTable[3], (byte) 2);
                            DangleScreen.setPalette(DangleScreen.spriteTable[4], (byte) 10);
                            nextGameMode = resumeStep;
                            if (平台logo != null) {
                                BitmapWrapper.release(平台logo);
                                平台logo = null;
                            }
                            DangleScreen.enableDefaultItems();
                            DangleScreen.preloadSprites();
                            SoundPlayer.play(ScriptNode.findByCode(25));
                            break;
                        }
                        // Each step lasts stepDuration ms of update time, and the timer restarts
                        // at the full length rather than carrying the overshoot over.
                        if ((stepTimer -= GameConfig.lastTime) <= 0L) {
                            loadStep++;
                            stepTimer = stepDuration;
                        }
                        break;
                    case 2:
                        // Creates screen 2 when DorrevikSdk.initStep is 0, otherwise screen 62,
                        // and plays sound 25.
                        if (DorrevikSdk.initStep == 0) {
                            DangleScreen.create(2, null, 0);
                        } else {
                            DangleScreen.create(62, null, 0);
                        }
                        SoundPlayer.play(ScriptNode.findByCode(25));
                        break;
                    case 3: {
                        if (showListInfo == 1) {
                            AggroManager.sendPing();
                        }
                        SaveManager.tickAutoSave();
                        frameTimes[19][0] = GeneralUtils.nowMillis();
                        GameMap current = GameMap.current;
                        // The map scrolls before the hero moves, so the camera follows last
                        // frame's position.
                        GameMap.updateScroll();
                        frameTimes[19][0] = GeneralUtils.nowMillis() - frameTimes[19][0];
                        frameTimes[18][0] = GeneralUtils.nowMillis();
                        // Key 18 is the hero's walking input. The joystick reads -120 at its
                        // centre.
                        int heroKey = GameConfig.dataCache.getKeyState(18);
                        // the joystick, held off its centre, walks the hero as the arrow keys do
                        if (GameConfig.dataCache.joystick.getKey(18) != -120) {
                            heroKey = GameConfig.dataCache.joystick.getKey(18);
                        }
                        // The object 0 unit receives the walking key through setCurrentMp, then
                        // follows its path if one is set.
                        BattleUnit.getByObjectId(0).setCurrentMp(heroKey);
                        PathGrid.followPath(BattleUnit.getByObjectId(0));
                        // only the frame a key goes down talks: a held key would start the talk again
                        runCellEvents(BattleUnit.getByObjectId(0), GameConfig.dataCache.getKeyState(KeyHandler.MODE_A));
                        // the HUD's bag button (key 10) opens the item menu, the frame it goes down: the
                        // key stays held after the menu closes, as its release falls on the menu
                        if (GameConfig.dataCache.getKeyState(KeyHandler.MODE_A) == 10) {
                            // Key 10 pressed on the map opens DangleScreen.ITEM_MENU. Because the
                            // screen then sits on spriteList, the next frames route input to it.
                            DangleScreen.create(DangleScreen.ITEM_MENU, null, 0);
                        }
                        // HUD screen 56 updates after the hero, so it shows this frame's state.
                        DangleScreen.updateHud(DangleScreen.getScreen(56));
                        frameTimes[18][0] = GeneralUtils.nowMillis() - frameTimes[18][0];
                        frameTimes[17][0] = GeneralUtils.nowMillis();
                        TimedEvent.tick();
                        BattleUnit.onInitHook();
                        // Index correction example: at i = 5 with 10 units, if the update removes
                        // 2 units, size drops to 8 and i becomes 3, then 4 after the loop
                        // increment.
                        for (int i = 0; i < BattleUnit.allUnits.size; i++) {
                            // Size is taken before update() because updating a unit can remove
                            // units from allUnits.
                            int sizeBefore = BattleUnit.allUnits.size;
                            BattleUnit role = (BattleUnit) BattleUnit.allUnits.items[i];
                            if (updateAllUnits == 1) {
                                role.update();
                                // step back over units removed during the update
                                if (BattleUnit.allUnits.size < sizeBefore) {
                                    i -= sizeBefore - BattleUnit.allUnits.size;
                                }
                            } else {
                                // Off-view units are skipped when updateAllUnits is not 1. Only
                                // the first rectangle of the unit's frame bounds, moved by its
                                // position, is tested against the view.
                                Rect2[] bounds = GeneralUtils.obtainSegmentArray(10);
                                role.getFrameBounds(bounds);
                                if (GameMap.collidesWithView(role.posX + bounds[0].left, role.posY + bounds[0].top, bounds[0].width, bounds[0].height) == 1) {
                                    role.update();
                                    if (BattleUnit.allUnits.size < sizeBefore) {
                                        i -= sizeBefore - BattleUnit.allUnits.size;
                                    }
                                }
                            }
                        }
                        // Each unit in stateTable is removed only after the update loop, then the
                        // list is emptied, so these removals never shift indexes during the loop.
                        for (int i = 0; i < BattleUnit.stateTable.size; i++) {
                            BattleUnit.remove((BattleUnit) BattleUnit.stateTable.items[i]);
                        }
                        BattleUnit.stateTable.clearAll();
                        frameTimes[17][0] = GeneralUtils.nowMillis() - frameTimes[17][0];
                        // Magic is reset after all units have acted.
                        Magic.reset();
                        if (stage == 5) {
                            AggroManager.pollWar();
                        }
                        // The input cache returns to MODE_B at the end of each play update.
                        GameConfig.dataCache.setMode(KeyHandler.MODE_B);
                        break;
                    }
                    default:
                        break;
                }
            }
            frameTimes[15][0] = GeneralUtils.nowMillis();
            // Scripts run every frame in every mode while input is enabled, even when a screen
            // took the input.
            ScriptEngine.runScripts();
            frameTimes[15][0] = GeneralUtils.nowMillis() - frameTimes[15][0];
            frameTimes[0][0] = GeneralUtils.nowMillis() - frameTimes[0][0];
        }
    }

    /** The map and cell (column + row * columns) the hero last stood on. */
    private static GameMap heroCellMap;
    /**
     * -1 until the first call, so the hero's first cell always counts as entered.
     */
    private static int heroCell = -1;

    /**
     * The hero on the event layer (TileMap.getAttributeAt): stepping onto another cell runs its
     * type 7 events (exits), and the OK key (15) or the HUD's attack key (1) runs the type 1 events
     * (talk) of the cell the hero stands on and of the one it faces (direction 0 down, 1 up, 2 left,
     * 3 right) when nothing is open above the map.
     */
    static void runCellEvents(BattleUnit hero, int key) {
        GameMap map = GameMap.current;
        if (hero == null || map == null) {
            return;
        }
        // A cell is stored as col + row * columns: with 40 columns, (3, 2) is 83. Together with
        // the map reference, this detects a step onto another cell or a map change, and each cell
        // triggers only on the frame it is entered.
        int[] cell = GameMap.toTileCoords(hero.posX, hero.posY);
        int col = cell[0];
        int row = cell[1];
        if (map != heroCellMap || col + row * map.map.columns != heroCell) {
            heroCellMap = map;
            heroCell = col + row * map.map.columns;
            // An entered cell with no event (-1) is still recorded, so the same cell does not
            // re-check until the hero leaves it.
            if (map.map.getAttributeAt(col, row) >= 0) {
                GameMap.runTrigger(map.map.getAttributeAt(col, row), 7, hero);
            }
        }
        // a talk, a box or a screen open above the map keeps its keys
        if ((key == 15 || key == 1) && spriteList.size == 0) {
            // faced[0] is the hero's own cell, and faced[direction + 1] is the one it faces:
            // direction 0 reads row + 1, 1 reads row - 1, 2 reads col - 1, 3 reads col + 1.
            int[][] faced = {{col, row}, {col, row + 1}, {col, row - 1}, {col - 1, row}, {col + 1, row}};
            for (int i = 0; i < 2; i++) {
                int[] at = faced[i == 0 ? 0 : hero.direction + 1];
                // A faced cell off the map edge is skipped, so facing out from a border cell only
                // checks the own cell.
                if (at[0] >= 0 && at[1] >= 0 && at[0] < map.map.columns && at[1] < map.map.rows
                        && map.map.getAttributeAt(at[0], at[1]) >= 0) {
                    GameMap.runTrigger(map.map.getAttributeAt(at[0], at[1]), 1, hero);
                }
            }
        }
    }

    public static void loadResources() {
        // Pre-fills the unit pool with a random count taken from GeneralUtils.randomInRange(1,
        // 30).
        int poolSize = GeneralUtils.randomInRange(1, 30);
        for (int i = 0; i < poolSize; i++) {
            BattleUnit.unitPool.add(new BattleUnit());
        }
        // Item, Effect and Magic set up before the tables load, and Item.loadTables runs before the
        // shop build and the price items that create Items.
        Item.fillPool();
        Effect.prefill();
        Magic.init();
        Magic.load();
        GeneralUtils.logIfEnabled(4, "载入所有基础资源");
        // Each table is read from its TableManager path. The order follows the dependencies:
        // Item.loadTables comes before the shop build and the price items that create Items, and
        // Spawn.init and the map events come last.
        StringTable.load(TableManager.loadTipPath);
        TableManager.loadIntTable(TableManager.itemNamePath);
        TableManager.loadShortTable(TableManager.nameListPath);
        Rank.load(TableManager.aiSetPath);
        MonsterDef.load(TableManager.objPath);
        LevelBonus.load(TableManager.itemFallPath);
        CurveTable.load(TableManager.rareItemFallPath);
        Stat.load(TableManager.attrPointGainPath);
        SkillTemplate.load(TableManager.skillPath);
        Spawn.load(TableManager.objSkillPath);
        GridTable.loadSub(TableManager.skillTreeDoubleSwordPath);
        GridTable.loadMain(TableManager.skillTreeSwordPath);
        GridTable.loadExtra(TableManager.skillTreeNormalPath);
        GridTable.loadBonus(TableManager.skillTreeNormal2Path);
        CategoryDef.load(TableManager.tearSurePath);
        ItemDef2.load(TableManager.taskPath);
        KeyedRule.load(TableManager.bossPath);
        Path.load(TableManager.changeEquipPath);
        IntTable.load(TableManager.expPath);
        Boss.load(TableManager.bossInfoPath);
        EquipTemplate.load(TableManager.mapInfoPath);
        Rule.load(TableManager.rulePath);
        MapPoint.load(TableManager.qualityCombinePath);
        NpcDef.load(TableManager.npcPath);
        GeneralUtils.logIfEnabled(4, "载入物品系统");
        Item.loadTables();
        StageSpawn.load(TableManager.storePath);
        GeneralUtils.logIfEnabled(4, "测试用-所有商店大全");
        // Builds every shop from the StageSpawn table loaded just before it.
        StageSpawn.buildAll();
        Milestone.load(TableManager.rewardListPath);
        TileInfo.load(TableManager.rewardBoxPath);
        ExpTable.load(TableManager.moneyShopPath);
        Tint.load(TableManager.reviveMapInfoPath);
        Spawn2.load(TableManager.challengeRewardPath);
        Monster.load(TableManager.challengePath);
        game.data.TimedEvent.load(TableManager.eventRewardPath);
        ColorRange.load(TableManager.absorbPath);
        TitleText.load(TableManager.combineGroupPath);
        SpawnPoint.load(TableManager.combine2Path);
        DropRule.load(TableManager.enchantPath);
        ActionFrameTable.load(TableManager.strongPath);
        IdRange.load(TableManager.maxStrongCdPath);
        Skill.load(TableManager.buyRmbItemPath);
        LevelExpTable.load(TableManager.levelExpPath);
        StatExpTable.load(TableManager.statExpPath);
        Quest.load(TableManager.questPath);
        RangeTable.load(TableManager.rangePath);
        String payCentrePath = TableManager.payCentrePath;
        String payCentre2Path = TableManager.payCentre2Path;
        String payCentre3Path = TableManager.payCentre3Path;
        int count;
        int index;
        ByteStream stream;
        // The three price tables load only once, while PriceTable.rechargeIds is still null. Row counts
        // come from each table's header, and the rows are read in file order.
        if (PriceTable.rechargeIds == null) {
            // Each row of the first table is three ints: id, amount and bonus. With a header count
            // of 4, twelve ints are read.
            stream = TableManager.openTable(payCentrePath);
            count = TableManager.skipTableHeader(stream);
            PriceTable.rechargeIds = new int[count];
            PriceTable.rechargeAmounts = new int[count];
            PriceTable.rechargeBonus = new int[count];
            for (index = 0; index < count; index++) {
                PriceTable.rechargeIds[index] = stream.readInt();
                PriceTable.rechargeAmounts[index] = stream.readInt();
                PriceTable.rechargeBonus[index] = stream.readInt();
            }
            TableManager.closeTable(stream);
            // Each row of the second table is two ints: an id and a state.
            stream = TableManager.openTable(payCentre2Path);
            count = TableManager.skipTableHeader(stream);
            PriceTable.giftIds = new int[count];
            PriceTable.giftStates = new int[count];
            for (index = 0; index < count; index++) {
                PriceTable.giftIds[index] = stream.readInt();
                PriceTable.giftStates[index] = stream.readInt();
            }
            TableManager.closeTable(stream);
            stream = TableManager.openTable(payCentre3Path);
            count = TableManager.skipTableHeader(stream);
            PriceTable.itemIds = new int[count];
            PriceTable.itemCounts = new int[count];
            PriceTable.items = new Item[count];
            // Each row is an id and then a count. The Item is created from the id before the count
            // is read, so this needs Item.loadTables first.
            for (index = 0; index < count; index++) {
                PriceTable.itemIds[index] = stream.readInt();
                PriceTable.items[index] = Item.createItemByKind(PriceTable.itemIds[index], 0, 0, 1, null);
                PriceTable.itemCounts[index] = stream.readInt();
            }
            TableManager.closeTable(stream);
        }
        ShopDef.load(TableManager.vipIntroPath);
        Shop.load(TableManager.challengeGroupPath);
        NpcTemplate.load(TableManager.runeExPath);
        RegionTemplate.load(TableManager.runeExGainPath);
        SkillTable.load(TableManager.runeCrystalPath);
        TerrainTemplate.load(TableManager.runeLotteryPath);
        SpriteTable.load(TableManager.ttMapInfoPath);
        TitleTable.load(TableManager.ttFloorInfoPath);
        ShopTable.load(TableManager.ttItemGroupPath);
        Record.load(TableManager.ttObjPath);
        ActorTable.load(TableManager.actorPath);
        NameTable.load(TableManager.strTipPath);
        Recipe.load(TableManager.bigMapPath);
        PathNode.loadNodes(TableManager.mapExitRootPath);
        Bounds.load(TableManager.dayLoginPath);
        PathData.load(TableManager.mapBotBornXyPath);
        String bossSkillModePath = TableManager.bossSkillModePath;
        int gridCount;
        // Like the price tables, the grids load only while Grid.all is null, so a second call
        // keeps the existing grids.
        if (Grid.all == null) {
            stream = TableManager.openTable(bossSkillModePath);
            gridCount = TableManager.skipTableHeader(stream);
            Grid.all = new Grid[gridCount];
            for (int gridIndex = 0; gridIndex < gridCount; gridIndex++) {
                Grid grid = new Grid();
                grid.id = stream.readInt();
                // each entry is a value followed by a coordinate pair
                index = stream.readByte() / 3;
                grid.values = new int[index];
                grid.grid = new int[index][];
                for (int pairIndex = 0; pairIndex < index; pairIndex++) {
                    grid.values[pairIndex] = stream.readInt();
                    grid.grid[pairIndex] = new int[2];
                    grid.grid[pairIndex][0] = stream.readInt();
                    grid.grid[pairIndex][1] = stream.readInt();
                }
                Grid.all[gridIndex] = grid;
            }
            TableManager.closeTable(stream);
        }
        // Runs after all the tables above have loaded.
        Spawn.init();
        SkillDef.load(TableManager.nationWarMapInfoPath);
        SmsOrder.init();
        // Map events load last, after every table they may refer to.
        GameMap.loadMapEvents();
        GeneralUtils.logIfEnabled(4, "载入所有基础UI");
        GeneralUtils.logIfEnabled(4, "载入所有基础UI完毕");
    }
}
