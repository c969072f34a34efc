/*
 * Drives a loading process spread over many calls and draws its progress screen. updateLoading
 * switches the loader on and resets the bar. startLoading lays out an optional titled text panel.
 * runLoadingStep then advances one step per call, and drawLoading renders the frame and bar from
 * the same static fields. loadState selects the stage, GameMain.loadingFlag selects the map change
 * sub-step inside stage 1, and progress against progressMax fills the bar. A map change runs
 * stages 0, 3, 1, 4, 5, 6 and 7; startup runs stages 8 and 9 and then re-enters at stage 0.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameConfig;
import app.table.GameMap;
import app.table.ImageCache;
import app.table.ScriptEngine;
import app.table.Sprite;
import app.table.TableManager;
import app.table.TileMap;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.Painter;
import engine.Rect2;
import engine.SoundPlayer;
import game.data.EquipTemplate;
import game.data.PathData;
import game.data.PathNode;
import game.data.ScreenTransition;
import game.data.ScriptNode;

/**
 * Loading screen and incremental loading state machine.
 *
 * <p>This class owns the loading UI (progress bar, loading message text) and
 * drives the multi-stage load process. {@link #startLoading} sets up the
 * message panel, and {@link #runLoadingStep} advances one step per call so
 * the player sees a progress indicator while resources are loaded.</p>
 *
 * <h3>Loading stages ({@code loadState})</h3>
 * <ul>
 *   <li><b>0</b> - start; moves on to stage 3, then stage 1</li>
 *   <li><b>1</b> - map change: release the old map, load the new map data and initialize it</li>
 *   <li><b>4</b> - start loading {@link Sprite} and {@link ImageCache} data</li>
 *   <li><b>5</b> - load sprites</li>
 *   <li><b>6</b> - load images</li>
 *   <li><b>7</b> - finish the map change, then close the loading screen</li>
 *   <li><b>8</b> - startup: load tables and resources</li>
 *   <li><b>9</b> - load the save and prepare the screens</li>
 * </ul>
 */
public final class LoadingScreen {
    /** Non-zero when loading is in progress; gates rendering and updates. */
    public static byte loadingActive = 0;
    /** Current loading progress units (0 to {@link #progressMax}); drives the progress bar. */
    public static int progress = 0;
    /** Total progress units for a complete load (default 1000); denominator for percentage. */
    public static int progressMax = 1000;
    /** Per-step progress increment; determines how fast the bar advances each iteration. */
    public static int progressStep = 1;
    /** Active loading stage; drives the state machine in {@link #runLoadingStep}. */
    public static int loadState = 0;
    /** Tracks which BGM is currently playing to avoid redundant switches. */
    public static int currentBgmId = -1;
    /**
     * Time the loading screen stays up after loading has finished.
     * Starts at 0, so the first load closes at once; set to 100 whenever the
     * loading screen closes, so later loads count it down first.
     */
    public static long waitTimer = 0L;
    /** Text panel drawn inside the loading frame. */
    public static TextLayout loadingPanel = null;
    /** Loading hint text displayed in the title bar of the loading frame. */
    public static String loadingMessage = null;
    /**
     * Layout rectangle for the loading frame (x, y, width, height).
     * Recalculated in {@link #startLoading}.
     */
    public static Rect2 loadingRect = new Rect2();
    public static int spawnCount = 0;
    /**
     * Sub-step counter for stage 8: 0 loads tables and resources, and any later value loads
     * scripts and moves on to stage 9.
     */
    public static int initStep = 0;
    /**
     * Sub-step counter for stage 9, running 0 through 4 so the save load and screen preparation
     * are spread over five calls.
     */
    public static int initSubStep = 0;
    /**
     * Pixel width of the loading title, measured in startLoading; it sizes the dark tab behind the
     * title in drawLoading.
     */
    public static int textWidth;
    /**
     * Line spacing captured in startLoading; it is both the title tab's height and the offset of
     * the text panel below it.
     */
    public static int lineHeight;

    /**
     * Turns the loading screen on when a startup stage (8 or 9) is active or
     * sprites, images or a map change are pending.
     */
    public static void updateLoading() {
        // Pending sprite or image work, or a map change flagged in GameMain.loadingFlag, is enough
        // to start the loader; loadState itself is left unchanged.
        int spriteCount = Sprite.countLoaded();
        int imageCount = ImageCache.countUnloaded();
        int mapPending = GameMain.loadingFlag > 0 ? 1 : 0;
        if (loadState == 8 || loadState == 9 || spriteCount + imageCount + mapPending > 0) {
            // Progress restarts from zero with a unit step so the bar begins empty; stage 1 later
            // replaces progressStep with a per-item share.
            progress = 0;
            progressStep = 1;
            loadingActive = 1;
        }
    }

    /**
     * Sets the loading title and lays out the description text in a new
     * {@link TextLayout} inside the loading frame.
     */
    public static void startLoading(String loadClass, String loadDesc) {
        loadingMessage = null;
        loadingMessage = loadClass;
        // The title width and line spacing are cached so drawLoading can size the title tab
        // without measuring on every frame.
        textWidth = Painter.measureText(loadClass);
        lineHeight = Painter.getLineSpacing();
        // Any previous panel is cleared and dropped before a new one is built, so only one panel
        // is referenced at a time.
        if (loadingPanel != null) {
            loadingPanel.clear();
            loadingPanel = null;
        }
        loadingPanel = new TextLayout();
        // The frame takes the middle third of the screen height with a 100 pixel margin on each
        // side; for an 800 by 480 viewport it is x 100, y 160, width 600, height 160.
        loadingRect.set(100, GameConfig.viewport.height / 3,
                GameConfig.viewport.width - 200, GameConfig.viewport.height / 3);
        // The description wraps inside the frame, inset 2 pixels on each side and placed below the
        // title line; with lineHeight 20 the 800 by 480 case gives x 102, y 180, width 596, height
        // 140.
        loadingPanel.layout(loadDesc, loadingRect.left + 2,
                loadingRect.top + lineHeight, loadingRect.width - 4,
                loadingRect.height - lineHeight);
    }

    /**
     * Per-frame loading dispatcher.
     *
     * <p>In a {@code switch( loadState )} mechanism, each case executes one asset-loading step and transitions
     * to the next state via {@code loadState = N} assignment until the
     * final state sets {@code loadingActive = 0} to end.</p>
     *
     * @return non-zero if loading is still in progress (caller skips normal
     *         game rendering in favor of the loading UI)
     */
    public static byte runLoadingStep() {
        // pending only decides whether stage 1 stays or moves on; after any stage runs it is
        // forced to true, so an active loader returns 1 except on the closing path of stage 7.
        boolean pending = false;
        if (loadingActive != 0) {
            switch(loadState) {
            // Stage 0 reaches stage 1 by way of stage 3, so two calls pass before any map work
            // begins.
            case 0:
                loadState = 3;
                break;
            case 1:
                // GameMain.loadingFlag is the map change sub-step: 1 releases the old map, 2 loads
                // the new one, 3 and 4 each only spend a frame, and 5 initializes the loaded map
                // and leaves the flag at 6 for stage 7. A flag of 0 does no map work and goes
                // straight on to the sprite and image stages.
                switch(GameMain.loadingFlag) {
                case 0:
                    break;
                case 1:
                    progress = 0;
                    // Combat sessions are dropped before anything tied to the old map is released.
                    DangleScreen.combatSessions[0] = null;
                    DangleScreen.combatSessions[1] = null;
                    DangleScreen.combatSession = null;
                    ImageCache.resetImageStates();
                    GeneralUtils.logIfEnabled(256, "\u8f7d\u5165\u5730\u56fe\u9636\u6bb5-\u91ca\u653e\u65e7\u7684\u8d44\u6e90");
                    // Teardown runs only when a map is loaded; on a first load, only the object
                    // reset and the flag bookkeeping below apply.
                    if (GameMap.current != null) {
                        AggroManager.sendMapSelect(BattleUnit.hero, (GameMap)null);
                        AggroManager.mailListB.clear();
                        // A save is written before leaving the map when switchRequest[6] is 0;
                        // flag 5 saves again afterwards when it is 2.
                        if (GameMain.switchRequest[6] == 0) {
                           byte slot = SaveManager.saveSlot;
                           SaveManager.updateSave(64);
                        }

                        // The next BGM comes from the requested map id in switchRequest[1]; -1
                        // means no map was requested, and nothing changes when the new id equals
                        // the one playing. Going from BGM 3 to 5, for example, pauses group 0,
                        // releases 3, sets currentBgmId to -1 and prepares 5, which flag 5 then
                        // plays.
                        int newBgm = -1;
                        int oldBgm = currentBgmId;
                        if (GameMain.switchRequest[1] != -1) {
                           newBgm = EquipTemplate.getValue(GameMain.switchRequest[1]);
                        }

                        if (newBgm != -1 && newBgm != oldBgm) {
                           GeneralUtils.logIfEnabled(4, "\u5207\u6362\u97f3\u4e50BGM\uff0cOLD" + oldBgm + "->" + newBgm);
                           SoundPlayer.pauseGroup(0);
                           if (oldBgm > 0) {
                              currentBgmId = -1;
                              SoundPlayer.release(ScriptNode.findByCode(oldBgm));
                           }

                           if (newBgm > 0) {
                              SoundPlayer.getSoundPlayer(ScriptNode.findByCode(newBgm));
                           }
                        }

                        // Map-scoped subsystems are cleared before GameMap.unloadMap frees the map
                        // they refer to.
                        Magic.clearAll();
                        GridCache.reset();
                        TimedEvent.clearAll();
                        PathMover.reset();
                        GameMap.unloadMap(GameMap.current);
                        // removeInactive gets 1 when heading to a requested map that
                        // switchRequest[5] has not marked with 1, and gets 0 otherwise.
                        if (GameMain.switchRequest[1] != -1 && GameMain.switchRequest[5] != 1) {
                           BattleUnit.removeInactive((byte)1);
                        } else {
                           BattleUnit.removeInactive((byte)0);
                        }

                        int index;
                        // Each cached sprite gives up one reference before the cache list is
                        // emptied, so the counts drop along with the entries.
                        for(index = 0; index < Sprite.primaryCache.size; ++index) {
                           ((Sprite)Sprite.primaryCache.items[index]).decRef();
                        }

                        Sprite.primaryCache.clear();
                        // With no current map and reloadFlag set to 1, a fresh map must be loaded;
                        // the script engine is reset at the same time.
                        GameMap.current = null;
                        GameMap.reloadFlag = 1;
                        ScriptEngine.reset();
                    }

                    // Objects are reset only when switchRequest[1] holds -1, that is, when no
                    // destination map is requested.
                    if ((GameMain.switchRequest[1] == -1 || GameMain.switchRequest[5] == 1) && GameMain.switchRequest[1] == -1) {
                        GameMain.resetObjects();
                    }
                    progress = 100;
                    ++GameMain.loadingFlag;
                    // With no map requested and switchRequest[5] at 0, the change ends here: the
                    // flag returns to 0 and, since pending stays false, the loader jumps to the
                    // sprite and image stages. Otherwise switchRequest[5] is cleared and stage 1
                    // repeats with flag 2.
                    if (GameMain.switchRequest[1] == -1 && GameMain.switchRequest[5] == 0) {
                            GameMain.loadingFlag = 0;
                        } else {
                            GameMain.switchRequest[5] = 0;
                            pending = true;
                        }
                    break;
                case 2:
                    GeneralUtils.logIfEnabled(256, "\u8f7d\u5165\u5730\u56fe\u9636\u6bb5-\u8f7d\u5165\u5730\u56fe\u6570\u636e,\u5730\u56feID:" + GameMain.switchRequest[1]);
                    // Loads the map whose id is in switchRequest[1]; progress then jumps to 300 of
                    // 1000.
                    GameMap.loadMap(GameMain.switchRequest[1]);
                    progress = 300;
                    ++GameMain.loadingFlag;
                    pending = true;
                    break;
                case 3:
                    ++GameMain.loadingFlag;
                    pending = true;
                    break;
                case 4:
                    GeneralUtils.logIfEnabled(256, "\u8f7d\u5165\u5730\u56fe\u9636\u6bb5 - \u8f7d\u5165\u6240\u6709\u7cbe\u7075\u548c\u56fe\u7247");
                    ++GameMain.loadingFlag;
                    pending = true;
                    break;
                case 5:
                    GeneralUtils.logIfEnabled(256, "\u8f7d\u5165\u5730\u56fe\u9636\u6bb5 - \u8f7d\u5165\u5b8c\u6bd5\u521d\u59cb\u5316");
                    // The map's BGM id is stored in currentBgmId so that the next map change can
                    // compare against it.
                    int bgm = EquipTemplate.getValue(GameMap.current.map.mapId);
                    if (bgm > 0) {
                        currentBgmId = bgm;
                        GeneralUtils.logIfEnabled(4, "\u64ad\u653e\u97f3\u4e50BGM\uff1a" + bgm);
                        SoundPlayer.play(ScriptNode.findByCode(bgm));
                    }

                    // A running screen transition is restarted from the beginning with the same
                    // kind.
                    if (ScreenTransition.active != 0) {
                       ScreenTransition.reset();
                       ScreenTransition.start(ScreenTransition.kind, (byte)0);
                    }

                    EquipTemplate template = EquipTemplate.findTemplate(GameMap.current.map.mapId);
                    // The timed dialog shows the map template's name, or an empty string when no
                    // template exists for this map id.
                    Dialog.createTimed(template == null ? "" : template.name, 0, 0);
                    GameMain.shakeEffect.reset();
                    GameMain.stringTable.clear();
                    // Every unit in BattleUnit.itemTable is refreshed, given a clean state and
                    // placed at the spawn point from switchRequest[2] and [3]. Its move target is
                    // set to the same point, so the unit starts standing still.
                    int spawnX = GameMain.switchRequest[2];
                    int spawnY = GameMain.switchRequest[3];
                    int unitIndex;
                    for(unitIndex = 0; unitIndex < BattleUnit.itemTable.size; ++unitIndex) {
                           BattleUnit unit = (BattleUnit)BattleUnit.itemTable.items[unitIndex];
                           unit.refresh();
                           unit.resetMonster();
                           unit.targetX = unit.posX = (short)spawnX;
                           unit.targetY = unit.posY = (short)spawnY;
                           unit.canAct = 1;
                           unit.clearStatusEffects(1);
                    }

                    if (BattleUnit.hero != null) {
                        BattleUnit.hero.bindSlot = 0;
                    }

                    PathNode.enabled = 1;
                    // A stored path target is reapplied on the new map; without one, the target is
                    // cleared.
                    if (PathNode.targetId != -1) {
                       PathNode.setTarget(PathNode.targetId, PathNode.tileX,
                                   PathNode.tileY);
                    } else {
                       PathNode.clearTarget(-1);
                    }

                    AggroManager.sendFlagC = 1;
                    GameMain.debugToggles[GameMain.touchFlag] = 1;
                    GameMain.debugToggles[GameMain.menuFlag] = 1;
                    GameMain.minimapDirty = 1;
                    AggroManager.pendingMapId = -1;
                    DangleScreen.activeTab = 1;
                    DangleScreen.autoBattleFlag = 1;
                    Tutorial.endTutorial();
                    if (GameMain.stage == 0) {
                        DangleScreen.availableFlags[5] = 1;
                    }

                    AggroManager.clearOtherPlayers();
                    // the map's bosses of tb_boss
                    GameMain.spawnSceneUnits(0);
                    PathData pathData = PathData.findById(GameMap.current.map.mapId);
                    if (pathData != null) {
                            int roll = GeneralUtils.randomInRange(4, 7);
                            AggroManager.sendAttack(pathData.id, pathData.startId, roll);
                        }
                    DangleScreen.availableFlags[7] = 1;
                    DangleScreen.availableFlags[13] = 1;
                    // itemTable is emptied once its units have been placed and the scene units
                    // spawned.
                    BattleUnit.itemTable.clear();
                    // The flag becomes 6, which stage 7 checks before running the map's entry
                    // triggers and scripts.
                    ++GameMain.loadingFlag;
                    // switchRequest[6], [7] and [8] are one-shot requests: each is acted on and
                    // then reset to 0, so the next map change starts clean.
                    if (GameMain.switchRequest[6] == 2) {
                            byte slot = SaveManager.saveSlot;
                            SaveManager.updateSave(64);
                        }
                    GameMain.switchRequest[6] = 0;
                    if (GameMain.switchRequest[7] > 0) {
                            DangleScreen.create(43, null, GameMain.switchRequest[7]);
                        }
                    GameMain.switchRequest[7] = 0;
                    GameMain.setStage(GameMain.switchRequest[8]);
                    GameMain.switchRequest[8] = 0;
                    if (AggroManager.cardQueryDone == 0) {
                        AggroManager.requestScratchCard();
                    }
                    break;
                default:
                    pending = true;
                    break;
                }
                // Once stage 1 stops being pending, 650 progress units are split across the
                // pending sprite and image items. With 13 items, each gets 50: 300 after the map
                // load, plus 50 from stage 4, plus 650 reaches 1000. With 7 items the step is 92
                // and the total is 994, which stage 7 tops up to progressMax.
                if (!pending) {
                   int spriteCount = Sprite.countLoaded();
                   int imageCount = ImageCache.countUnloaded();
                   if (spriteCount + imageCount > 0) {
                       progressStep = 650 / (spriteCount + imageCount);
                   } else {
                       progressStep = 650;
                   }

                   loadState = 4;
                }
                break;
            case 3:
                loadState = 1;
                break;
            case 4:
                // Both loaders are started with operation 8 here, before the per-item passes with
                // operation 4 in stages 5 and 6.
                Sprite.applyLoadOps(null, 8);
                ImageCache.updateImageRefs((short[])null, (byte)8);
                progress += 50;
                loadState = 5;
                break;
            case 5:
                // Stage 5 stays in place until waitForAssets reports the sprite cursor back at -1.
                if (waitForAssets() == 0) {
                   loadState = 6;
                }
                break;
            case 6:
                    // A cursor of -1 means the image pass has not started, so it begins at item 0;
                    // returning to -1 marks the end of the pass.
                    if (ImageCache.loadCursor == -1) {
                        ImageCache.loadCursor = 0;
                    }
                    if (ImageCache.loadCursor >= 0) {
                       // One image step runs per call, and only steps that report work advance the
                       // bar.
                       if (ImageCache.updateImageRefs((short[])null, (byte)4) > 0) {
                          progress += progressStep;
                       }
                    }
                    if (ImageCache.loadCursor != -1) {
                       pending = true;
                    }
                    if (!pending) {
                        loadState = 7;
                    }
                break;
            case 7:
                    // Garbage collection runs on every stage-7 call, including the calls spent
                    // counting down waitTimer.
                    System.gc();
                    // Only a map change reaches here with the flag at 6; the startup path and a
                    // flag-0 pass skip the map entry work.
                    if (GameMain.loadingFlag == 6) {
                        AggroManager.sendTargetSelect(GameMap.current);
                        GameMap.current.buildSpriteList();
                        // The map follows object 0 and is centered on its position before the
                        // triggers run.
                        GameMap.current.followTarget = BattleUnit.getByObjectId(0);
                        GameMap.centerOn(GameMap.current.followTarget.posX,
                                GameMap.current.followTarget.posY);
                        GeneralUtils.logIfEnabled(256, "\u8f7d\u5165\u5730\u56fe\u9636\u6bb5 - \u8fd0\u884c\u6240\u6709\u8fdb\u5165\u89e6\u53d1");
                        GameMain.reserveCounter = 30;
                        GameMain.reserveShort += GameMain.reserveCounter;
                        GameMap map = GameMap.current;
                        GameMap.runTriggersOf(2, null);
                        if (GameMain.fadeEffect != null) {
                        GameMain.fadeEffect.reset();
                        }

                        ScriptEngine.runScripts();
                        BattleUnit.refreshWeapons();
                        // Clearing the flag keeps the entry work from running again during the
                        // countdown calls.
                        GameMain.loadingFlag = 0;
                    }

                    // The bar is filled to progressMax regardless of what the item steps added up
                    // to.
                    progress = progressMax;
                    // After the first load, waitTimer starts at 100 and is reduced by
                    // GameConfig.lastTime on each call. With lastTime 40 it goes 60, 20, -20, and
                    // the screen closes on the fourth call. Closing returns 0 because nothing in
                    // this stage sets pending.
                    if (waitTimer <= 0L) {
                        waitTimer = 100L;
                        loadingActive = 0;
                        loadState = 0;
                        return (byte)(pending ? 1 : 0);
                    } else {
                         // While counting down, control falls through into the following labels,
                         // which only break, so the call returns 1.
                         waitTimer -= GameConfig.lastTime;
                    }
            case 2:
            default:
                break;
            case 8:
                // Stage 8 takes two calls: tables and resources first, then scripts, before
                // handing over to stage 9.
                if (initStep == 0) {
                    TableManager.loadTableIndex();
                    TileMap.initTables();
                    GameMain.loadResources();
                    progress = 250;
                    ++initStep;
                } else {
                    ScriptEngine.loadScripts();
                    ++initStep;
                    progress = 500;
                    loadState = 9;
                }
                break;
            case 9:
                if (initSubStep == 0) {
                   progress = 800;
                   // When SaveManager.deleteSave returns 0 for the current slot, the game is
                   // loaded; dirtyFlag is set on success, and a role error is shown on failure.
                   // Any other result clears dirtyFlag without loading.
                   if (SaveManager.deleteSave(SaveManager.saveSlot) == 0) {
                      byte slot = SaveManager.saveSlot;
                      if (SaveManager.loadGame() == 1) {
                            GameMain.dirtyFlag = 1;
                            } else {
                            Notifier.createRoleError(1, 10);
                            }
                         } else {
                            GameMain.dirtyFlag = 0;
                         }
                    ++initSubStep;
                } else if (initSubStep == 1) {
                        progress = 850;
                        DangleScreen.handleInput();
                        ++initSubStep;
                } else if (initSubStep == 2) {
                        progress = 900;
                        DangleScreen.releaseCacheEntries();
                        ++initSubStep;
                } else if (initSubStep == 3) {
                        progress = 950;
                        DangleScreen.releaseAllAssets();
                        ++initSubStep;
                } else {
                    // The last sub-step runs the first script task, sets nextGameMode to 3 and
                    // puts loadState back to 0 while loadingActive stays set. Later calls
                    // therefore go through 0, 3 and 1, and, with GameMain.loadingFlag at 0, on
                    // through the sprite and image stages to stage 7, which closes the screen.
                    progress = 1000;
                    ScriptEngine.newTask(1, 1, null, -1);
                    ScriptEngine.runScripts();
                    GameMain.nextGameMode = 3;
                    DangleScreen.onLoadComplete();
                    loadState = 0;
                    ++initSubStep;
                }
                break;
            }
            pending = true;
        } else {
            pending = false;
        }

        return (byte)(pending ? 1 : 0);
    }

    /**
     * Renders the current loading progress to the screen.
     *
     * @return 1 if the loading screen was drawn, 0 if loading is not active
     */
    public static byte drawLoading(CanvasHolder g) {
        byte result;
        if (loadingActive == 0) {
            result = 0;
        } else {
            // The titled frame appears only after startLoading has set a message; the bar below is
            // drawn in either case.
            if (loadingMessage != null) {
                Painter.fillRgb(g, 255, 255, 255);
                Painter.drawRoundedFrame(g, loadingRect.left,
                        loadingRect.top, loadingRect.width,
                        loadingRect.height, 1);
                Painter.setColor(0);
                // The title tab is filled with color 0, sized from the cached title width plus 10
                // and one line high; the title is drawn 5 pixels inside it.
                Painter.fillRectStyled(g, loadingRect.left + 10, loadingRect.top, textWidth + 10,
                        lineHeight);
                Painter.fillRgb(g, 255, 255, 255);
                Painter.drawText(g, loadingMessage,
                        loadingRect.left + 10 + 5,
                        loadingRect.top, 17);
                loadingPanel.draw(g, 0, loadingRect, loadingRect.left + 2,
                        loadingRect.top + lineHeight);
            }

            // Integer percent: progress 650 of 1000 gives 65, so the filled bar covers 65 percent
            // of barRect's width.
            int percent = progress * 100 / progressMax;
            Painter.fillRgb(g, 255, 255, 255);
            String itemText = "";
            switch (loadState) {
            case 1:
                itemText = "\u8bfb\u53d6Map";
                break;
            case 4:
                itemText = "\u91ca\u653e\u8d44\u6e90";
                break;
            case 5:
                itemText = "\u8bfb\u53d6SPR";
                break;
            case 6:
                itemText = "\u8bfb\u53d6IMG";
                break;
            case 8:
                itemText = "\u521d\u59cb\u5316";
                break;
            case 9:
                itemText = "\u8bfb\u53d6\u5b58\u6863";
            case 2:
            case 3:
            case 7:
            default:
                break;
            }

            // The bar's rectangle comes from block 82 of DangleScreen.spriteTable in the renderer
            // sprite. The filled part is drawn first and the block is drawn over it, and the
            // block's anchor gives the label position.
            int[] anchor = GeneralUtils.obtainIntArray(2);
            Rect2 barRect = GeneralUtils.obtainLineSegment();
            Sprite layout = DangleScreen.renderer;
            short blockId = DangleScreen.spriteTable[82];
            Sprite.fillDrawRect(layout, blockId, 0, 0, 1, barRect);
            Painter.drawShadowedBox(g, barRect.left, barRect.top,
                        barRect.width * percent / 100, barRect.height,
                        DangleScreen.BUTTON_CLIP);
            Sprite.drawBlock(layout, g, blockId, 0, -1, 0, 0);
            int[] textPos = Sprite.getBlockXYInto(layout, blockId, 0, 2, anchor);
            // GameConfig.endTime modulo 4 picks one of four text frames, so the label animates as
            // that time value changes.
            switch ((int)(GameConfig.endTime % 4L)) {
            case 0:
                itemText = "\u8bfb\u53d6\u4e2d.  ";
                break;
            case 1:
                itemText = "\u8bfb\u53d6\u4e2d.. ";
                break;
            case 2:
                itemText = "\u8bfb\u53d6\u4e2d...";
                break;
            case 3:
                itemText = "\u8bfb\u53d6\u4e2d.. ";
            }

            // Font 0 is chosen for the label, and the default font is restored afterwards so later
            // drawing is unaffected.
            Painter.initFont(0);
            Painter.setColorFromArray(g, DangleScreen.textColor);
            Painter.drawText(g, itemText, textPos[0], textPos[1], 36);
            Painter.initDefaultFont(g);
            result = 1;
        }

        return result;
    }

     /**
     * Runs sprite loading during state 5 until one step reports progress.
     *
     * @return 1 while sprite loading is still running, 0 once it is done
     */
    private static byte waitForAssets() {
        // A cursor of -1 means the sprite pass has not started, so it begins at 0.
        if (Sprite.loadCursor == -1) {
            Sprite.loadCursor = 0;
        }

        // Steps that report no work are repeated within the same call. Each call therefore
        // advances the bar by at most one progressStep, and it stops early only when the cursor
        // goes negative.
        while(Sprite.loadCursor >= 0) {
            if (Sprite.applyLoadOps(null, 4) > 0) {
                progress += progressStep;
                break;
            }
        }

        // Stage 5 moves on only when the cursor is exactly -1.
        return Sprite.loadCursor != -1 ? (byte)1 : (byte)0;
    }
}
