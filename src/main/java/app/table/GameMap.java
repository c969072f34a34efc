/*
 * Keeps one map as the shared static `current` and moves its camera over the tiles. It draws the
 * map into an off-screen surface that works as a wrap-around buffer, and it also draws the sprites
 * laid over the map. `loadMap` builds a map, reloads the `GridData` tables and runs the startup
 * scripts. `clampScroll`, `updateFollow` and `centerOn` set the camera target, `updateScroll`
 * steps `offsetX`/`offsetY` toward it and picks a `scrollMode`, and `render` uses that mode to
 * redraw the whole surface or only the newly exposed strips, then copies it to the screen in up to
 * four pieces. `buildSpriteList` sorts the map's static decorations once, `collectVisibleObjects`
 * merges the visible ones with units and magic into depth order in `spriteList`, and
 * `renderSprites` draws that list. Trigger methods turn the map's event tables into `ScriptEngine`
 * tasks.
 */
package app.table;

import game.data.Effect;
import game.data.GridData;
import game.data.ScrollBar;
import game.data.TaskNpcLink;

import engine.ByteStream;
import engine.CanvasHolder;
import engine.GeneralUtils;
import engine.ObjectList;
import engine.Painter;
import engine.Rect2;

import android.sowrdlengend.main.dangle.BattleUnit;
import android.sowrdlengend.main.dangle.DangleScreen;
import android.sowrdlengend.main.dangle.EquipSwitcher;
import android.sowrdlengend.main.dangle.GameMain;
import android.sowrdlengend.main.dangle.Magic;

import java.io.File;

/**
 * Most static methods read `current` without a null check, so `loadMap` must have run before
 * scrolling, rendering, triggers or sprite collection. `toTileCoords`, `toPixelCoords` and
 * `loadMapEvents` are the exceptions.
 */
public final class GameMap {
    /**
     * Grid size in pixels used by the coordinate helpers and `computeSpriteTiles`, and the default
     * `scrollSpeed`. With 32, pixel x 70 falls in tile column 2.
     */
    public static byte tileSize = 32;
    public static byte cellSize = (byte) 16;
    public static byte reloadFlag = 1;
    public static byte dirtyFlag = 0;
    /**
     * Built once by `loadMapEvents`; later calls only reset each entry instead of reading the file
     * again.
     */
    public static TaskNpcLink[] mapEvents = null;
    /**
     * One-element counter that `adjustMapCounter` keeps at 0 or 1, so at most one increment of
     * `ScriptEngine.selectDepth` is ever outstanding from this class.
     */
    public static byte[] scriptLock = new byte[1];
    public static GameMap current = null;
    /**
     * Cleared and refilled by every `collectVisibleObjects` call in back-to-front order, which is
     * the order `renderSprites` draws in.
     */
    public static ObjectList spriteList = new ObjectList();
    /**
     * Background layers drawn by `render` after the map tiles. Only entries whose `frameSet` is
     * non-null are drawn, and each is scrolled horizontally by `offsetX` divided by the matching
     * `triggerIndexes` entry.
     */
    public EquipSwitcher[] triggers = new EquipSwitcher[4];
    /**
     * Horizontal scroll divisors for `triggers`, restored to i + 2 by `unloadMap`. With `offsetX`
     * 300, the layer using divisor 3 is drawn at x -100, so it moves at a third of the map's
     * speed.
     */
    public int[] triggerIndexes = {2, 3, 4, 5};
    public TileMap map = null;
    /**
     * Camera top-left in map pixels. `updateScroll` moves it toward the target, and `render` may
     * shift it for a moment while it splits a move into strips.
     */
    public int offsetX = 0;
    public int offsetY = 0;
    /**
     * Offset at which the surface content was last brought up to date. `render` uses the gap
     * between this and the offset to decide which strips still need drawing.
     */
    public int lastX = 0;
    public int lastY = 0;
    /**
     * Camera position the scroll is heading for, written by `clampScroll` and already clamped into
     * the map bounds.
     */
    public int targetX = 0;
    public int targetY = 0;
    /**
     * Pixels moved per `updateScroll` call on each axis; the last step is cut short so the target
     * is never overshot.
     */
    public int scrollSpeed = GameMap.tileSize;
    /**
     * Wrap position before the current strip step; together with `wrapOffsetX`/`wrapOffsetY` it
     * bounds the strip being drawn in surface coordinates.
     */
    public int prevWrapX = 0;
    public int prevWrapY = 0;
    /**
     * Point inside the off-screen surface that maps to the camera's top-left corner, kept within 0
     * to the view size. The surface is treated as wrapping at its edges, so content to the left of
     * or above this point belongs after the right or bottom edge of the screen.
     */
    public int wrapOffsetX = 0;
    public int wrapOffsetY = 0;
    /**
     * Unit the camera tracks while `followMode` is 1; `updateFollow` reads its `posX`/`posY`.
     */
    public BattleUnit followTarget = null;
    public byte followMode = 1;
    /**
     * Scroll bounds in map pixels; `loadMap` spans it over the whole map and `clampScroll` keeps
     * the camera inside it.
     */
    public Rect2 viewport = new Rect2(0, 0, 0, 0);
    /**
     * When 1, `clampScroll` recomputes and stores the target even if the target would not change,
     * then resets this to 0.
     */
    public byte forceRecenter = 0;
    /**
     * 0 means the surface is current, 2 asks for an incremental strip redraw, 8 asks for a full
     * redraw. It starts at 8 so the first `render` fills the whole surface.
     */
    public byte scrollMode = 8;

    /**
     * Returns 1 when the given rectangle meets the area passed to `Rect2.intersects`, which starts
     * 48 pixels above and to the left of the camera and uses `GameConfig.mapX`/`mapY` plus 48 as
     * its other two values. Otherwise it returns 0.
     */
    public static byte collidesWithView(int x, int y, int width, int height) {
        if (!Rect2.intersects(current.offsetX - 48, current.offsetY - 48, GameConfig.mapX + 48, GameConfig.mapY + 48, x, y, width, height)) {
            return 0;
        }

        return 1;
    }

    /**
     * Builds a new map, replaces the global grid tables from the map's `.root` file, then makes
     * the map current. It fixes its scroll bounds and runs the scripts before returning it.
     */
    public static GameMap loadMap(int mapIndex) {
        GameMap gameMap = new GameMap();
        gameMap.map = TileMap.load(mapIndex);
        // The tile map's own id, not `mapIndex`, names the `.root` file read below.
        short mapId = gameMap.map.mapId;
        // The previous map's grid tables are emptied whenever `xs` is set. Inner arrays are nulled
        // first, then the outer ones, so nothing from the old map stays reachable through
        // `GridData`.
        if (GridData.xs != null) {
            GridData.xs = null;
            GridData.ys = null;
            if (GridData.tiles != null) {
                for (int i = 0; i < GridData.tiles.length; i++) {
                    if (GridData.tiles[i] != null) {
                        for (int k = 0; k < GridData.tiles[i].length; k++) {
                            GridData.tiles[i][k] = null;
                        }
                    }

                    GridData.tiles[i] = null;
                }
            }

            GridData.tiles = null;
        }

        // For `mapId` 12 this reads `ImageCache.rootDir` followed by "12.root".
        String path = String.valueOf(ImageCache.rootDir) + mapId + ".root";

        // Any failure to open the file, a null stream or a stream without data leaves the section
        // by `break`. `GridData` then stays null and loading goes on without grid data.
        loadBlock:
        {
            ByteStream stream;
            try {
                stream = ByteStream.openAsset(path);
                if (stream == null) {
                    break loadBlock;
                }

                if (stream.data == null) {
                    break loadBlock;
                }
            } catch (Exception e) {
                break loadBlock;
            }

            // Layout read here: a short entry count, then for each entry a short x and a short
            // point count followed by that many short pairs. For entry data 5, 2, (3,4), (6,7) the
            // result is xs[i] = 5, ys[i] = 2 and tiles[i] = {{3,4},{6,7}}, so `ys` receives the
            // point count.
            short count = stream.readShort();
            GridData.xs = new int[count];
            GridData.ys = new int[count];
            GridData.tiles = new int[count][][];
            for (int i = 0; i < count; i++) {
                short x = stream.readShort();
                short pointCount = stream.readShort();
                GridData.tiles[i] = new int[pointCount][];
                GridData.xs[i] = x;
                GridData.ys[i] = pointCount;

                for (int k = 0; k < pointCount; k++) {
                    GridData.tiles[i][k] = new int[2];
                    GridData.tiles[i][k][0] = stream.readShort();
                    GridData.tiles[i][k][1] = stream.readShort();
                }
            }

            // Reached only after the whole table was parsed, since every failure path leaves the
            // block earlier.
            stream.save();
        }

        // Sprite 544 is loaded with mode 1 only when `findById` does not already return it, so
        // reloading a map does not load it twice.
        if (Sprite.findById(544) == null) {
            Sprite.getOrLoad(544, (byte) 1);
        }

        // `current` is switched before the bounds are set and before the script calls, so any of
        // this class's static methods they reach act on the new map.
        current = gameMap;
        Rect2 viewport = gameMap.viewport;
        // The bounds start at (0,0) and reach the map's pixel size. A map of 1280×960 pixels gives
        // right 1280 and bottom 960, which `clampScroll` uses as the far limits.
        gameMap.viewport.top = 0;
        viewport.left = 0;
        gameMap.viewport.width = gameMap.map.pixelWidth;
        gameMap.viewport.height = gameMap.map.pixelHeight;
        gameMap.viewport.right = gameMap.viewport.left + gameMap.viewport.width;
        gameMap.viewport.bottom = gameMap.viewport.top + gameMap.viewport.height;
        // Scripts are updated before they are run.
        ScriptEngine.update();
        ScriptEngine.runScripts();
        return gameMap;
    }

    /**
     * Moves the camera at most `scrollSpeed` pixels per axis toward the target and clamps
     * overshoot. With speed 32, offset 0 and target 50, two calls give 32 and then 50.
     */
    public static void updateScroll() {
        GameMap gameMap = current;
        int oldX = gameMap.offsetX;
        int oldY = gameMap.offsetY;
        if (gameMap.offsetX != gameMap.targetX) {
            if (gameMap.offsetX < gameMap.targetX) {
                gameMap.offsetX += gameMap.scrollSpeed;
                if (gameMap.offsetX > gameMap.targetX) {
                    gameMap.offsetX = gameMap.targetX;
                }
            } else {
                gameMap.offsetX -= gameMap.scrollSpeed;
                if (gameMap.offsetX < gameMap.targetX) {
                    gameMap.offsetX = gameMap.targetX;
                }
            }
        }

        if (gameMap.offsetY != gameMap.targetY) {
            if (gameMap.offsetY < gameMap.targetY) {
                gameMap.offsetY += gameMap.scrollSpeed;
                if (gameMap.offsetY > gameMap.targetY) {
                    gameMap.offsetY = gameMap.targetY;
                }
            } else {
                gameMap.offsetY -= gameMap.scrollSpeed;
                if (gameMap.offsetY < gameMap.targetY) {
                    gameMap.offsetY = gameMap.targetY;
                }
            }
        }

        // When the camera did not move, the script lock taken for this map is released.
        if (oldX == gameMap.offsetX && oldY == gameMap.offsetY) {
            adjustMapCounter(0, (byte) 0);
        } else {
            // Any move requests an incremental redraw. A jump of at least one view size on either
            // axis is upgraded to mode 8, because strip drawing only handles moves smaller than
            // the surface. The old offsets go into `lastX`/`lastY` so `render` can tell how far
            // the camera moved.
            gameMap.scrollMode = 2;
            // a jump of a full view or more needs a complete redraw
            if (Math.abs(oldX - gameMap.offsetX) >= gameMap.map.viewWidth) {
                gameMap.scrollMode = 8;
            } else if (Math.abs(oldY - gameMap.offsetY) >= gameMap.map.viewHeight) {
                gameMap.scrollMode = 8;
            }

            gameMap.lastX = oldX;
            gameMap.lastY = oldY;
        }

    }

    /**
     * A value of 1 for `increase` takes the lock only when it is free, incrementing
     * `scriptLock[0]` and `ScriptEngine.selectDepth` together, so repeated calls never stack. Any
     * other value releases a held lock and decrements both, and does nothing when the lock is
     * free. `id` does not affect the result.
     */
    public static void adjustMapCounter(int id, byte increase) {
        if (increase == 1) {
            if (scriptLock[0] == 0) {
                ++scriptLock[0];
                ++ScriptEngine.selectDepth;
                GeneralUtils.logIfEnabled(8, "byScript gamemap+:" + ScriptEngine.selectDepth);
            }
        } else if (scriptLock[0] > 0) {
            --scriptLock[0];
            --ScriptEngine.selectDepth;
            GeneralUtils.logIfEnabled(8, "byScript gamemap-:" + ScriptEngine.selectDepth);
        }

    }

    /**
     * `map.eventTypes[triggerId]` and `map.eventIds[triggerId]` are parallel arrays, and every
     * entry whose type equals `triggerType` queues one task with its event id. Several matches
     * queue several tasks, and no match queues none.
     */
    public static void runTrigger(int triggerId, int triggerType, BattleUnit unit) {
        GameMap gameMap = current;
        if (triggerId >= 0 && triggerId < gameMap.map.eventTypes.length) {
            for (int i = 0; i < gameMap.map.eventTypes[triggerId].length; i++) {
                if (gameMap.map.eventTypes[triggerId][i] == triggerType) {
                    ScriptEngine.newTask(triggerType, gameMap.map.eventIds[triggerId][i], unit, triggerId);
                }
            }

            return;
        }

        // Out-of-range ids queue nothing. They are only logged at level 4 with the trigger id and
        // type, plus the unit's `objectId` when a unit was given.
        GeneralUtils.logIfEnabled(4, ("runTri:触发器不存在,触发器ID:" + triggerId) + ",触发类型:" + triggerType);
        if (unit != null) {
            GeneralUtils.logIfEnabled(4, "runTri:对象ID:" + (int) unit.objectId);
        }

    }

    /**
     * Queues every event of the given type across all triggers of the current map, passing each
     * trigger's index as the trigger id.
     */
    public static void runTriggersOf(int triggerType, BattleUnit unit) {
        // A zero entry in `ScriptEngine.flagBits` for this type skips the scan entirely.
        if (ScriptEngine.flagBits[triggerType] != 0) {
            GameMap gameMap = current;

            for (int triggerId = 0; triggerId < gameMap.map.eventTypes.length; triggerId++) {
                for (int i = 0; i < gameMap.map.eventTypes[triggerId].length; i++) {
                    if (gameMap.map.eventTypes[triggerId][i] == triggerType) {
                        ScriptEngine.newTask(triggerType, gameMap.map.eventIds[triggerId][i], unit, triggerId);
                    }
                }
            }

        }
    }

    /**
     * Runs the map's type-6 events from trigger 0 after the script engine and screen effects are
     * reset but before the tile map is freed, so those scripts still see a loaded map. The engine
     * is reset again at the end.
     */
    public static void unloadMap(GameMap gameMap) {
        ScriptEngine.resetAll();
        ScrollBar.setFilmscreen(GameMain.stringTable, (byte) 0);
        ScriptEngine.selectDepth = 0;
        Effect.clearCaches();

        // Only trigger 0 is scanned, and each type-6 event is queued with no unit and trigger id
        // -1.
        for (int i = 0; i < gameMap.map.eventTypes[0].length; i++) {
            if (gameMap.map.eventTypes[0][i] == 6) {
                ScriptEngine.newTask(6, gameMap.map.eventIds[0][i], (BattleUnit) null, -1);
            }
        }

        // Non-null layers are set to state 0 and unbound from their frame set. The divisors are
        // restored to 2, 3, 4, 5 for every slot, including empty ones.
        for (int i = 0; i < gameMap.triggers.length; i++) {
            if (gameMap.triggers[i] != null) {
                gameMap.triggers[i].setState(0);
                gameMap.triggers[i].bindFrameSet((Sprite) null);
            }

            gameMap.triggerIndexes[i] = i + 2;
        }

        // The queued events run here, while `gameMap.map` is still set.
        ScriptEngine.runScripts();
        TileMap.unload(gameMap.map);
        gameMap.map = null;
        ScriptEngine.reset();
    }

    /**
     * Draws nothing while `GameMain.fastForward` is 0. Otherwise it brings the off-screen surface
     * up to date according to `scrollMode`, copies it to `canvas`, then draws background layers
     * and overlays.
     */
    public static void render(CanvasHolder canvas) {
        if (GameMain.fastForward != 0) {
            GameMap gameMap = current;

            // The first render binds the map to the camera bitmap from `GameConfig`, creating it
            // through `initWorld` if needed. The bitmap's size becomes the view size that all wrap
            // arithmetic below works in.
            if (gameMap.map.surface == null) {
                if (GameConfig.cameraSize == null) {
                    GameConfig.initWorld();
                }

                gameMap.map.viewWidth = GameConfig.cameraSize.getWidth();
                gameMap.map.viewHeight = GameConfig.cameraSize.getHeight();
                gameMap.map.surface = GameConfig.cameraSize;
                gameMap.map.graphics = gameMap.map.surface.getGraphics();
            }

            int viewWidth = gameMap.map.viewWidth;
            int viewHeight = gameMap.map.viewHeight;
            // Mode 0 skips all surface drawing and only copies the existing surface out.
            if (gameMap.scrollMode != 0) {
                if (gameMap.scrollMode == 8) {
                    // full redraw of the off-screen surface
                    gameMap.wrapOffsetY = 0;
                    gameMap.prevWrapY = 0;
                    gameMap.wrapOffsetX = 0;
                    gameMap.prevWrapX = 0;
                    // The whole surface is cleared with color (0,0,0) first, then the tiles are
                    // drawn from the tile under the camera, shifted by the sub-tile remainder.
                    // With `offsetX` 70 and 32-pixel tiles, drawing starts at column 2 at x -6.
                    // Afterwards `lastX`/`lastY` match the offset and the wrap point is back at
                    // the surface origin.
                    CanvasHolder graphics = gameMap.map.surface.getGraphics();
                    Painter.fillRgb(graphics, 0, 0, 0);
                    Painter.fillRectStyled(graphics, 0, 0, gameMap.map.surface.getWidth(), gameMap.map.surface.getHeight());
                    TileMap.drawRegion(gameMap.map, graphics, 0 - gameMap.offsetX % gameMap.map.tileWidth, 0 - gameMap.offsetY % gameMap.map.tileHeight, gameMap.offsetX / gameMap.map.tileWidth, gameMap.offsetY / gameMap.map.tileHeight, gameMap.map.columns, gameMap.map.rows);
                    Painter.drawBitmap(canvas, gameMap.map.surface, 0, 0, 0);
                    gameMap.scrollMode = 0;
                    gameMap.lastX = gameMap.offsetX;
                    gameMap.lastY = gameMap.offsetY;
                } else if (gameMap.scrollMode == 2) {
                    // incremental scroll: the surface is used as a wrap-around buffer and
                    // only the newly exposed column and row strips are drawn
                    int remainX = gameMap.offsetX - gameMap.lastX;
                    int remainY = gameMap.offsetY - gameMap.lastY;

                    // The loop works off the remaining movement in steps that each stop at the
                    // surface edge, so every strip drawn is one piece in surface coordinates. Each
                    // step briefly sets the offset to the point that step reaches.
                    while (remainX != 0 || remainY != 0) {
                        gameMap.offsetX = gameMap.lastX + remainX;
                        gameMap.offsetY = gameMap.lastY + remainY;
                        // Moving right pushes the wrap point right. A wrap point sitting exactly
                        // at the edge restarts from 0 first. Any excess past the edge stays in
                        // `remainX` for the next step. Example with width 240: wrap 230 plus a
                        // move of 24 gives 254, so `remainX` becomes 14, the offset is pulled back
                        // by 14 and the wrap point stops at 240. The next step restarts at 0 and
                        // ends at 14.
                        if (gameMap.offsetX > gameMap.lastX) {
                            gameMap.prevWrapX = gameMap.wrapOffsetX;
                            if (gameMap.prevWrapX == viewWidth) {
                                gameMap.prevWrapX = 0;
                                gameMap.wrapOffsetX = 0;
                            }

                            gameMap.wrapOffsetX += gameMap.offsetX - gameMap.lastX;
                            if (gameMap.wrapOffsetX > viewWidth) {
                                remainX = gameMap.wrapOffsetX - viewWidth;
                                gameMap.offsetX -= remainX;
                                gameMap.wrapOffsetX -= remainX;
                            } else {
                                remainX = 0;
                            }
                        } else if (gameMap.offsetX < gameMap.lastX) {
                            gameMap.prevWrapX = gameMap.wrapOffsetX;
                            if (gameMap.prevWrapX == 0) {
                                gameMap.prevWrapX = viewWidth;
                                gameMap.wrapOffsetX = viewWidth;
                            }

                            gameMap.wrapOffsetX -= gameMap.lastX - gameMap.offsetX;
                            if (gameMap.wrapOffsetX < 0) {
                                remainX = gameMap.wrapOffsetX + 0;
                                gameMap.offsetX -= remainX;
                                gameMap.wrapOffsetX = 0;
                            } else {
                                remainX = 0;
                            }
                        } else {
                            remainX = 0;
                        }

                        // Same stepping on the vertical axis with the view height; both axes are
                        // advanced in the same loop pass before any strip is drawn.
                        if (gameMap.offsetY > gameMap.lastY) {
                            gameMap.prevWrapY = gameMap.wrapOffsetY;
                            if (gameMap.prevWrapY == viewHeight) {
                                gameMap.prevWrapY = 0;
                                gameMap.wrapOffsetY = 0;
                            }

                            gameMap.wrapOffsetY += gameMap.offsetY - gameMap.lastY;
                            if (gameMap.wrapOffsetY > viewHeight) {
                                remainY = gameMap.wrapOffsetY - viewHeight;
                                gameMap.offsetY -= remainY;
                                gameMap.wrapOffsetY -= remainY;
                            } else {
                                remainY = 0;
                            }
                        } else if (gameMap.offsetY < gameMap.lastY) {
                            gameMap.prevWrapY = gameMap.wrapOffsetY;
                            if (gameMap.prevWrapY == 0) {
                                gameMap.prevWrapY = viewHeight;
                                gameMap.wrapOffsetY = viewHeight;
                            }

                            gameMap.wrapOffsetY -= gameMap.lastY - gameMap.offsetY;
                            if (gameMap.wrapOffsetY < 0) {
                                remainY = gameMap.wrapOffsetY + 0;
                                gameMap.offsetY -= remainY;
                                gameMap.wrapOffsetY = 0;
                            } else {
                                remainY = 0;
                            }
                        } else {
                            remainY = 0;
                        }

                        CanvasHolder graphics = gameMap.map.graphics;
                        int surfaceWidth = gameMap.map.viewWidth;
                        int surfaceHeight = gameMap.map.viewHeight;
                        byte tileWidth = gameMap.map.tileWidth;
                        byte tileHeight = gameMap.map.tileHeight;

                        // Draws the vertical strip uncovered by horizontal movement, between
                        // `prevWrapX` and `wrapOffsetX` in the surface. It is skipped when the
                        // offset did not change on x in this step.
                        drawColumns:
                        {
                            int drawEnd;
                            int stripWidth;
                            int drawX;
                            int cellOffsetY;
                            int clipX;
                            int column;
                            int drawY;
                            int firstRow;
                            if (gameMap.offsetX > gameMap.lastX) {
                                stripWidth = gameMap.offsetX - gameMap.lastX;
                                // Moving right uncovers the map column just past the old right
                                // edge. With `lastX` 64, width 240 and 32-pixel tiles, that is
                                // column 9 at sub-tile offset 16, so its first tile starts 16
                                // pixels left of `prevWrapX` and the clip hides the part that is
                                // already drawn.
                                column = (gameMap.lastX + surfaceWidth) / tileWidth;
                                firstRow = gameMap.offsetY / tileHeight;
                                int cellOffsetX = (surfaceWidth + gameMap.lastX) % tileWidth;
                                cellOffsetY = gameMap.offsetY % tileHeight;
                                clipX = gameMap.prevWrapX;
                                drawY = gameMap.wrapOffsetY - cellOffsetY;
                                drawX = gameMap.prevWrapX - cellOffsetX;
                                drawEnd = gameMap.wrapOffsetX;
                            } else {
                                // Moving left uncovers the column at the new offset, drawn from
                                // `wrapOffsetX` up to `prevWrapX`.
                                if (gameMap.offsetX >= gameMap.lastX) {
                                    break drawColumns;
                                }

                                stripWidth = gameMap.lastX - gameMap.offsetX;
                                column = gameMap.offsetX / tileWidth;
                                firstRow = gameMap.offsetY / tileHeight;
                                int cellOffsetX = gameMap.offsetX % tileWidth;
                                cellOffsetY = gameMap.offsetY % tileHeight;
                                drawY = gameMap.wrapOffsetY - cellOffsetY;
                                drawX = gameMap.wrapOffsetX - cellOffsetX;
                                clipX = gameMap.wrapOffsetX;
                                drawEnd = gameMap.prevWrapX;
                            }

                            // Each pass draws one map column. It first draws from the wrap row
                            // down to the surface bottom, then the rest of the column wrapped into
                            // the top of the surface.
                            while (drawX < drawEnd) {
                                Painter.clipToRectBase(graphics, clipX, gameMap.wrapOffsetY, stripWidth, surfaceHeight);
                                Painter.setColor(gameMap.map.fillColor);
                                int row = firstRow;
                                while (drawY < gameMap.map.viewHeight) {
                                    if (row >= 0 && row < gameMap.map.rows && column >= 0 && column < gameMap.map.columns) {
                                        // The layers are drawn in order, so later layers overlay
                                        // earlier ones. Cells are stored as unsigned byte values
                                        // plus one, so a stored 0 becomes -1 and means empty. An
                                        // empty cell on layer 0 is filled with the map's fill
                                        // color, while an empty cell on a higher layer leaves the
                                        // lower layers visible.
                                        for (int layer = 0; layer < gameMap.map.layerCounts[0]; layer++) {
                                            short tile = (short) ((short) (gameMap.map.tileLayers[layer][row][column] & 0xff) - 1);
                                            if (tile == -1) {
                                                if (layer == 0) {
                                                    Painter.fillRectStyled(graphics, drawX, drawY, tileWidth, tileHeight);
                                                }
                                            } else {
                                                ImageCache.drawBlock(graphics, gameMap.map.spriteIds[tile], gameMap.map.spriteFrames[tile] & 0xff, drawX, drawY, 0);
                                            }
                                        }

                                        drawY += tileHeight;
                                        row++;
                                    } else {
                                        // Cells outside the map are filled with the fill color so
                                        // stale surface pixels do not show through.
                                        Painter.fillRectStyled(graphics, drawX, drawY, tileWidth, tileHeight);
                                        drawY += tileHeight;
                                        row++;
                                    }
                                }

                                Painter.restoreClipAlt(graphics);
                                // When the last tile crosses the bottom edge, the row is stepped
                                // back so the same tile is drawn again at the top of the wrapped
                                // part.
                                if (drawY > gameMap.map.viewHeight) {
                                    row--;
                                }

                                // `overflow` is the part of that last tile that fit above the
                                // bottom, and the wrapped drawing starts that far above y 0 so the
                                // tile joins up. Example: height 160 and 32-pixel tiles ending at
                                // drawY 176 give overflow 16, so drawing starts at -16. A tile
                                // ending exactly at 160 gives overflow 32, which is reset to 0.
                                int overflow = gameMap.map.viewHeight - (drawY - tileHeight);
                                if (overflow == tileHeight) {
                                    overflow = 0;
                                }

                                // continue the column in the wrapped part at the top of the surface
                                int wrapY = 0 - overflow;
                                // The wrapped part covers rows 0 to `wrapOffsetY` of the surface
                                // and is skipped when the wrap row is 0.
                                Painter.clipToRectBase(graphics, clipX, 0, stripWidth, gameMap.wrapOffsetY);
                                Painter.setColor(gameMap.map.fillColor);
                                while (wrapY < gameMap.wrapOffsetY && gameMap.wrapOffsetY > 0) {
                                    if (row >= 0 && row < gameMap.map.rows && column >= 0 && column < gameMap.map.columns) {
                                        for (int layer = 0; layer < gameMap.map.layerCounts[0]; layer++) {
                                            short tile = (short) ((short) (gameMap.map.tileLayers[layer][row][column] & 0xff) - 1);
                                            if (tile == -1) {
                                                if (layer == 0) {
                                                    Painter.fillRectStyled(graphics, drawX, wrapY, tileWidth, tileHeight);
                                                }
                                            } else {
                                                ImageCache.drawBlock(graphics, gameMap.map.spriteIds[tile], gameMap.map.spriteFrames[tile] & 0xff, drawX, wrapY, 0);
                                            }
                                        }

                                        row++;
                                        wrapY += tileHeight;
                                    } else {
                                        Painter.fillRectStyled(graphics, drawX, wrapY, tileWidth, tileHeight);
                                        wrapY += tileHeight;
                                        row++;
                                    }
                                }

                                Painter.restoreClipAlt(graphics);
                                // The next column starts again at the first row's position, one
                                // tile further right.
                                drawX += tileWidth;
                                drawY = gameMap.wrapOffsetY - cellOffsetY;
                                column++;
                            }
                        }

                        graphics = gameMap.map.graphics;
                        surfaceWidth = gameMap.map.viewWidth;
                        surfaceHeight = gameMap.map.viewHeight;
                        tileWidth = gameMap.map.tileWidth;
                        tileHeight = gameMap.map.tileHeight;

                        // Draws the horizontal strip uncovered by vertical movement in the same
                        // way as the column strip. Each pass draws one map row from the wrap
                        // column to the right edge, then wraps it into the left part.
                        drawRows:
                        {
                            int drawEnd;
                            int stripHeight;
                            int drawX;
                            int cellOffsetX;
                            int clipY;
                            int row;
                            int drawY;
                            int firstColumn;
                            if (gameMap.offsetY > gameMap.lastY) {
                                stripHeight = gameMap.offsetY - gameMap.lastY;
                                firstColumn = gameMap.offsetX / tileWidth;
                                // Moving down uncovers the row just below the old bottom edge.
                                // With `lastY` 40, height 160 and 32-pixel tiles, that is row 6 at
                                // sub-tile offset 8.
                                row = (gameMap.lastY + surfaceHeight) / tileHeight;
                                cellOffsetX = gameMap.offsetX % tileWidth;
                                int cellOffsetY = (surfaceHeight + gameMap.lastY) % tileHeight;
                                clipY = gameMap.prevWrapY;
                                drawY = gameMap.prevWrapY - cellOffsetY;
                                drawX = gameMap.wrapOffsetX - cellOffsetX;
                                drawEnd = gameMap.wrapOffsetY;
                            } else {
                                if (gameMap.offsetY >= gameMap.lastY) {
                                    break drawRows;
                                }

                                stripHeight = gameMap.lastY - gameMap.offsetY;
                                firstColumn = gameMap.offsetX / tileWidth;
                                row = gameMap.offsetY / tileHeight;
                                cellOffsetX = gameMap.offsetX % tileWidth;
                                int cellOffsetY = gameMap.offsetY % tileHeight;
                                drawY = gameMap.wrapOffsetY - cellOffsetY;
                                drawX = gameMap.wrapOffsetX - cellOffsetX;
                                clipY = gameMap.wrapOffsetY;
                                drawEnd = gameMap.prevWrapY;
                            }

                            // The row pass is clipped to the strip height between `clipY` and the
                            // strip end, so only the newly exposed pixels change.
                            while (drawY < drawEnd) {
                                Painter.clipToRectBase(graphics, gameMap.wrapOffsetX, clipY, surfaceWidth, stripHeight);
                                Painter.setColor(gameMap.map.fillColor);
                                int column = firstColumn;
                                while (drawX < gameMap.map.viewWidth) {
                                    if (row >= 0 && row < gameMap.map.rows && column >= 0 && column < gameMap.map.columns) {
                                        for (int layer = 0; layer < gameMap.map.layerCounts[0]; layer++) {
                                            short tile = (short) ((short) (gameMap.map.tileLayers[layer][row][column] & 0xff) - 1);
                                            if (tile == -1) {
                                                if (layer == 0) {
                                                    Painter.fillRectStyled(graphics, drawX, drawY, tileWidth, tileHeight);
                                                }
                                            } else {
                                                ImageCache.drawBlock(graphics, gameMap.map.spriteIds[tile], gameMap.map.spriteFrames[tile] & 0xff, drawX, drawY, 0);
                                            }
                                        }

                                        drawX += tileWidth;
                                        column++;
                                    } else {
                                        Painter.fillRectStyled(graphics, drawX, drawY, tileWidth, tileHeight);
                                        drawX += tileWidth;
                                        column++;
                                    }
                                }

                                // This uses the same overflow rule as the columns, applied
                                // horizontally. A tile crossing the right edge is drawn again at
                                // `-overflow` in the wrapped left part, starting from the same
                                // column.
                                if (drawX > gameMap.map.viewWidth) {
                                    column--;
                                }

                                int overflow = gameMap.map.viewWidth - (drawX - tileWidth);
                                if (overflow == tileWidth) {
                                    overflow = 0;
                                }

                                Painter.restoreClipAlt(graphics);
                                // continue the row in the wrapped part at the left of the surface
                                int wrapX = 0 - overflow;
                                // The wrapped left part spans x 0 to `wrapOffsetX` and is skipped
                                // when the wrap column is 0.
                                Painter.clipToRectBase(graphics, 0, clipY, gameMap.wrapOffsetX, stripHeight);
                                Painter.setColor(gameMap.map.fillColor);
                                while (wrapX < gameMap.wrapOffsetX && gameMap.wrapOffsetX > 0) {
                                    if (row >= 0 && row < gameMap.map.rows && column >= 0 && column < gameMap.map.columns) {
                                        for (int layer = 0; layer < gameMap.map.layerCounts[0]; layer++) {
                                            short tile = (short) ((short) (gameMap.map.tileLayers[layer][row][column] & 0xff) - 1);
                                            if (tile == -1) {
                                                if (layer == 0) {
                                                    Painter.fillRectStyled(graphics, wrapX, drawY, tileWidth, tileHeight);
                                                }
                                            } else {
                                                ImageCache.drawBlock(graphics, gameMap.map.spriteIds[tile], gameMap.map.spriteFrames[tile] & 0xff, wrapX, drawY, 0);
                                            }
                                        }

                                        column++;
                                        wrapX += tileWidth;
                                    } else {
                                        Painter.fillRectStyled(graphics, wrapX, drawY, tileWidth, tileHeight);
                                        wrapX += tileWidth;
                                        column++;
                                    }
                                }

                                Painter.restoreClipAlt(graphics);
                                // The next row starts again at the first column's position, one
                                // tile lower.
                                drawY += tileHeight;
                                drawX = gameMap.wrapOffsetX - cellOffsetX;
                                row++;
                            }
                        }

                        // After each step the surface matches the offset, so this step's end
                        // becomes the next step's start. The loop ends when both remainders are 0.
                        gameMap.lastX = gameMap.offsetX;
                        gameMap.lastY = gameMap.offsetY;
                        gameMap.prevWrapY = gameMap.wrapOffsetY;
                        gameMap.prevWrapX = gameMap.wrapOffsetX;
                    }
                }
            }

            // blit the wrap-around surface to the screen in up to four parts
            Painter.restoreClipAlt(canvas);
            // The screen shake offset applies to the map copy and the layers.
            Painter.setOffset(-GameMain.shakeEffect.value, -GameMain.shakeEffect.offset);
            int clipWidth = viewWidth - gameMap.wrapOffsetX;
            int clipHeight = viewHeight - gameMap.wrapOffsetY;
            int drawX = -gameMap.wrapOffsetX;
            int drawY = -gameMap.wrapOffsetY;
            // The first piece copies the surface from the wrap point to its far corner into the
            // screen's top-left. With view 240×160 and wrap (40, 30), it clips 200×130 and draws
            // the bitmap at (-40, -30).
            Painter.clipToRectBase(canvas, 0, 0, clipWidth, clipHeight);
            Painter.drawBitmap(canvas, gameMap.map.surface, drawX, drawY, 0);
            Painter.restoreClipAlt(canvas);
            // When both wrap values are non-zero, the surface's top-left block, `wrapOffsetX` by
            // `wrapOffsetY`, goes to the screen's bottom-right corner.
            if (gameMap.wrapOffsetX != 0 && gameMap.wrapOffsetY != 0) {
                int cornerX = viewWidth - gameMap.wrapOffsetX;
                int cornerY = viewHeight - gameMap.wrapOffsetY;
                Painter.clipToRectBase(canvas, cornerX, cornerY, gameMap.wrapOffsetX, gameMap.wrapOffsetY);
                Painter.drawBitmap(canvas, gameMap.map.surface, cornerX, cornerY, 0);
                Painter.restoreClipAlt(canvas);
            }

            // The right strip shows surface columns 0 to `wrapOffsetX`, taken from the wrap row
            // down, at the screen's right edge.
            if (gameMap.wrapOffsetX != 0) {
                int stripX = viewWidth - gameMap.wrapOffsetX;
                int stripWidth = gameMap.wrapOffsetX;
                int stripHeight = viewHeight - gameMap.wrapOffsetY;
                int bitmapY = -gameMap.wrapOffsetY;
                Painter.clipToRectBase(canvas, stripX, 0, stripWidth, stripHeight);
                Painter.drawBitmap(canvas, gameMap.map.surface, stripX, bitmapY, 0);
                Painter.restoreClipAlt(canvas);
            }

            // The bottom strip shows surface rows 0 to `wrapOffsetY`, taken from the wrap column
            // across, at the screen's bottom edge.
            if (gameMap.wrapOffsetY != 0) {
                int stripY = viewHeight - gameMap.wrapOffsetY;
                int stripWidth = viewWidth - gameMap.wrapOffsetX;
                int stripHeight = gameMap.wrapOffsetY;
                int bitmapX = -gameMap.wrapOffsetX;
                int bitmapY = viewHeight - gameMap.wrapOffsetY;
                Painter.clipToRectBase(canvas, 0, stripY, stripWidth, stripHeight);
                Painter.drawBitmap(canvas, gameMap.map.surface, bitmapX, bitmapY, 0);
                Painter.restoreClipAlt(canvas);
            }

            // Background layers move at the map's vertical speed but at a fraction of its
            // horizontal speed. `-offsetX / divisor` negates first, then divides with Java
            // truncation toward zero.
            for (int i = 0; i < gameMap.triggers.length; i++) {
                if (gameMap.triggers[i] != null && gameMap.triggers[i].frameSet != null) {
                    EquipSwitcher layer = gameMap.triggers[i];
                    Sprite.drawBlock(layer.frameSet, canvas, layer.stateIndex, layer.frameIndex, -1, -gameMap.offsetX / gameMap.triggerIndexes[i], -gameMap.offsetY);
                }
            }

            // The tint overlay needs all three flags. Its alpha grows with the fade's previous
            // state: previousState 2 gives 2 × 36 + 30 = 102.
            if (GameConfig.flags[0] == 1 && GameMain.fadeEffect.mode == 1 && GameMain.fadeEffect.state != 0) {
                Painter.setColorWithAlpha(DangleScreen.HIGHLIGHT_FRAMES, GameMain.fadeEffect.previousState * 36 + 30);
                Painter.fillRectStyled(canvas, 0, 0, GameConfig.mapX, GameConfig.mapY);
                Painter.resetColor(canvas);
            }

            // The shake offset is removed before the last fill. While `fadeEffect.startValue` is
            // 0, that fill covers the surface-sized area with the map's fill color, over
            // everything drawn above.
            Painter.resetOffset();
            if (GameMain.fadeEffect.startValue == 0) {
                Painter.setColor(gameMap.map.fillColor);
                Painter.fillRectStyled(canvas, 0, 0, gameMap.map.surface.getWidth(), gameMap.map.surface.getHeight());
            }
        }
    }

    /**
     * Sets the target through the same clamping as following, then jumps straight to it and asks
     * for a full redraw instead of scrolling there.
     */
    public static void centerOn(short centerX, short centerY) {
        clampScroll(centerX, centerY);
        current.offsetX = current.targetX;
        current.offsetY = current.targetY;
        current.scrollMode = 8;
    }

    /**
     * Integer division truncates, so (70, 95) becomes tile (2, 2). Negative pixels truncate toward
     * zero, so -10 also becomes tile 0.
     */
    public static int[] toTileCoords(int x, int y) {
        int[] result = GeneralUtils.obtainIntArray(2);
        result[0] = x / tileSize;
        result[1] = y / tileSize;
        return result;
    }

    /**
     * This only moves the target; `updateScroll` must still run to move the camera, and nothing
     * happens when following is off or no unit is set.
     */
    public static void updateFollow() {
        if (current.followMode == 1) {
            if (current.followTarget != null) {
                clampScroll(current.followTarget.posX, current.followTarget.posY);
            }
        }
    }

    /**
     * Draws `spriteList` in order, so later entries cover earlier ones. The mirror flag is reset
     * after each mirrored draw so it does not carry over to the next entry.
     */
    public static void renderSprites(CanvasHolder canvas) {
        GameMap gameMap = current;

        for (int i = 0; i < spriteList.size; ++i) {
            EquipSwitcher item = (EquipSwitcher) spriteList.items[i];
            // Index 1 entries are drawn only while `fadeEffect.startValue` is 1.
            // `savedState`/`extraState` hold map pixels, so subtracting the camera offset gives
            // screen coordinates.
            if (item.index == 1) {
                if (GameMain.fadeEffect.startValue == 1) {
                    int x = item.savedState - gameMap.offsetX;
                    int y = item.extraState - gameMap.offsetY;
                    Painter.setOffset(-GameMain.shakeEffect.value, -GameMain.shakeEffect.offset);
                    Sprite.drawBlock(item.frameSet, canvas, item.stateIndex, item.frameIndex, -1, x, y);
                    Painter.resetOffset();
                }
            } else if (item.index == 2) {
                BattleUnit unit = (BattleUnit) item;
                ImageCache.mirrorEnabled = unit.mirrorFlag;
                unit.draw(canvas);
                ImageCache.mirrorEnabled = 0;
            } else if (item.index == 3) {
                int x = item.savedState - gameMap.offsetX;
                int y = item.extraState - gameMap.offsetY;
                Painter.setOffset(-GameMain.shakeEffect.value, -GameMain.shakeEffect.offset);
                ImageCache.mirrorEnabled = item.paused;
                Sprite.drawBlock(item.frameSet, canvas, item.stateIndex, item.frameIndex, -1, x, y);
                ImageCache.mirrorEnabled = 0;
                Painter.resetOffset();
            }
        }

    }

    /**
     * Turns a center point into a camera target that keeps the view inside the map bounds. The
     * left and top edges are half a view to the left of and above the center, and they are not
     * allowed below the bounds' left and top.
     */
    public static void clampScroll(short centerX, short centerY) {
        GameMap gameMap = current;
        short left = (short) (centerX - GameConfig.viewport.width / 2);
        short top = (short) (centerY - GameConfig.viewport.height / 2);
        short clampedLeft = left < gameMap.viewport.left ? (short) gameMap.viewport.left : left;
        short clampedTop = top < gameMap.viewport.top ? (short) gameMap.viewport.top : top;
        // The change is measured against the old target but added to the current offset. When the
        // camera is at rest the two match, so the new target is simply the clamped edge.
        short deltaX = (short) (clampedLeft - gameMap.targetX);
        short deltaY = (short) (clampedTop - gameMap.targetY);
        // Nothing is stored when the target would not change, unless `forceRecenter` is 1.
        if (deltaX != 0 || deltaY != 0 || gameMap.forceRecenter == 1) {
            int newX = gameMap.offsetX + deltaX;
            int newY = gameMap.offsetY + deltaY;
            if (newX < 0) {
                newX = 0;
            }

            if (newY < 0) {
                newY = 0;
            }

            // The far edges are clamped after the near ones, and a view larger than the map
            // settles at 0. Example: view 240, right bound 1280 and center 1250 give left edge
            // 1130. With the camera at rest, 1130 + 240 is beyond 1280, so the target becomes
            // 1040.
            if (GameConfig.viewport.width + newX > gameMap.viewport.right) {
                newX = gameMap.viewport.right - GameConfig.viewport.width;
                if (newX < 0) {
                    newX = 0;
                }
            }

            if (GameConfig.viewport.height + newY > gameMap.viewport.bottom) {
                newY = gameMap.viewport.bottom - GameConfig.viewport.height;
                if (newY < 0) {
                    newY = 0;
                }
            }

            gameMap.targetX = newX;
            gameMap.targetY = newY;
            gameMap.forceRecenter = 0;
        }
    }

    /**
     * Inverse of `toTileCoords` for tile-aligned pixels: column 3, row 2 gives (96, 64) with
     * 32-pixel tiles.
     */
    public static int[] toPixelCoords(int column, int row) {
        int[] result = GeneralUtils.obtainIntArray(2);
        result[0] = tileSize * column;
        result[1] = tileSize * row;
        return result;
    }

    /**
     * The first call sizes the event table from `Res/mapEventData.bin`. Every later call only
     * resets the existing entries and does not read the file again.
     */
    public static void loadMapEvents() {
        int i = 0;
        if (mapEvents != null) {
            for (; i < mapEvents.length; ++i) {
                mapEvents[i].reset();
            }

            return;
        }

        // The file holds an int count followed by one byte per event, and each byte sets the
        // length of that event's `data` array.
        ByteStream stream = ByteStream.openCacheFile("Res" + File.separator + "mapEventData.bin");
        int count = stream.readInt();
        mapEvents = new TaskNpcLink[count];

        for (; i < count; ++i) {
            byte length = stream.readByte();
            mapEvents[i] = new TaskNpcLink();
            mapEvents[i].data = new byte[length];
        }

        stream.save();
    }

    /**
     * Rebuilds `spriteList` in draw order from three sources. Map decorations come first in their
     * pre-sorted order, then units and then active magic, each inserted at a depth position found
     * by comparing flags and bottom edges.
     */
    public static void collectVisibleObjects() {
        GameMap gameMap = current;
        Rect2 bounds = GeneralUtils.obtainLineSegment();
        Rect2[] boxes = GeneralUtils.obtainSegmentArray(10);
        Rect2[] otherBoxes = GeneralUtils.obtainSegmentArray(10);
        Rect2 view = GeneralUtils.obtainLineSegment();
        // The camera rectangle in map pixels that objects are tested against.
        view.set(gameMap.offsetX, gameMap.offsetY, GameConfig.viewport.width, GameConfig.viewport.height);
        spriteList.clear();
        // Decorations are considered only when `GameMain.soundFlag` is 1. They keep the order
        // `buildSpriteList` gave them, and `advance` is called only on the visible ones.
        if (GameMain.soundFlag == 1) {
            for (int i = 0; i < gameMap.map.effectList.size; ++i) {
                EquipSwitcher item = (EquipSwitcher) gameMap.map.effectList.items[i];
                short x = item.savedState;
                short y = item.extraState;
                Sprite.pickFallbackBox(item.frameSet, boxes);
                // Bounds are the frame's box moved to the object's position. Position (100, 200)
                // with a box at (-16, -48) of size 32×48 gives x 84 to 116 and y 152 to 200.
                bounds.left = x + boxes[0].left;
                bounds.top = boxes[0].top + y;
                bounds.right = bounds.left + boxes[0].width;
                bounds.bottom = bounds.top + boxes[0].height;
                if (Rect2.overlaps(bounds, view)) {
                    item.advance();
                    spriteList.add(item);
                }
            }
        }

        // Units whose bounds fail the test have their summons of kinds 1, 0 and 2 cleaned and are
        // left out of the list.
        for (int i = 0; i < BattleUnit.allUnits.size; ++i) {
            BattleUnit unit = (BattleUnit) BattleUnit.allUnits.items[i];
            short x = unit.posX;
            short y = unit.posY;
            unit.getFrameBounds(boxes);
            bounds.left = x + boxes[0].left;
            bounds.top = boxes[0].top + y;
            bounds.right = bounds.left + boxes[0].width;
            bounds.bottom = bounds.top + boxes[0].height;
            // While paused, every unit is listed whatever its bounds; otherwise only units
            // overlapping the view are listed.
            if (GameMain.pauseFlag == 0 && Rect2.overlaps(bounds, view) || GameMain.pauseFlag == 1) {
                // insert after the last object that the unit is drawn in front of
                int insertAt = 0;
                int found = 0;

                // The unit goes right after the last entry it should cover, or at the front,
                // behind everything, when it covers none. It covers an entry when it is a boss
                // casting with argument 0, when its `flags` are higher, or when its `flags` are at
                // least equal and its bottom edge is lower than the other's bottom edge. Example:
                // unit bottom 200 against a decoration at y 160 with a box bottom of 32 gives 192,
                // so the unit is drawn after it.
                for (int k = 0; k < spriteList.size; ++k) {
                    EquipSwitcher other = (EquipSwitcher) spriteList.items[k];
                    if (other.index == 1) {
                        Sprite.pickBaseBox(other.frameSet, otherBoxes);
                        // Decorations are measured with their base box and other entries with
                        // `getFrameC`, so the two kinds can compare different bottom edges.
                        if (BattleUnit.isBoss(unit) == 1 && unit.isCasting(0) == 1 || unit.flags > other.flags
                                || unit.flags >= other.flags && bounds.bottom > other.extraState + otherBoxes[0].top + otherBoxes[0].height) {
                            insertAt = k;
                            found = 1;
                        }
                    } else {
                        other.getFrameC(otherBoxes);
                        if (BattleUnit.isBoss(unit) == 1 && unit.isCasting(0) == 1 || unit.flags > other.flags
                                || unit.flags >= other.flags && bounds.bottom > other.extraState + otherBoxes[0].top + otherBoxes[0].height) {
                            insertAt = k;
                            found = 1;
                        }
                    }
                }

                if (found != 0) {
                    insertAt++;
                    spriteList.insert(unit, insertAt);
                } else {
                    spriteList.insert(unit, 0);
                }
            } else {
                unit.cleanSummons(1);
                unit.cleanSummons(0);
                unit.cleanSummons(2);
            }
        }

        // A magic entry is considered only with a switcher, a frame set and non-zero `attrs`. Its
        // box position is computed, but it is listed whether or not that box meets the view.
        for (int i = 0; i < Magic.active.size; ++i) {
            Magic magic = (Magic) Magic.active.items[i];
            if (magic.switcher != null && magic.switcher.frameSet != null && magic.attrs != 0) {
                EquipSwitcher item = magic.switcher;
                short x = item.savedState;
                short y = item.extraState;
                item.getFrameC(boxes);
                bounds.left = x + boxes[0].left;
                bounds.top = boxes[0].top + y;
                bounds.right = bounds.left + boxes[0].width;
                bounds.bottom = bounds.top + boxes[0].height;
                int insertAt;
                int found;
                // When `next` is 2 the effect goes to the front of the list, drawn behind
                // everything.
                if (magic.next == 2) {
                    insertAt = 0;
                    found = 0;
                } else {
                    insertAt = 0;
                    found = 0;

                    for (int k = 0; k < spriteList.size; ++k) {
                        EquipSwitcher other = (EquipSwitcher) spriteList.items[k];
                        // Index 3 entries are compared by flags and bottom edge like units. Every
                        // other entry always counts as covered, so the effect ends up at least
                        // after the last entry whose index is not 3.
                        if (other.index != 1 && other.index == 3) {
                            other.getFrameC(otherBoxes);
                            if (item.flags > other.flags || item.flags >= other.flags && bounds.bottom > other.extraState + otherBoxes[0].top + otherBoxes[0].height) {
                                insertAt = k;
                                found = 1;
                            }
                        } else {
                            insertAt = k;
                            found = 1;
                        }
                    }
                }

                if (found != 0) {
                    insertAt++;
                    spriteList.insert(item, insertAt);
                } else {
                    spriteList.insert(item, 0);
                }
            }
        }

    }

    /**
     * Picks a random tile inside the visible tile range, keeping away from its edges by a margin
     * given in twentieths of the range. `kind` and `extra` do not affect the result.
     */
    public final int[] computeSpriteTiles(byte kind, int margin, int extra) {
        short viewWidth = GameConfig.mapX;
        short viewHeight = GameConfig.mapY;
        int left = this.offsetX / tileSize;
        int top = this.offsetY / tileSize;
        int right = (viewWidth + this.offsetX) / tileSize;
        int bottom = (viewHeight + this.offsetY) / tileSize;
        // The far edges are capped at the map's column and row counts.
        if (right >= this.map.columns) {
            right = this.map.columns;
        }

        if (bottom >= this.map.rows) {
            bottom = this.map.rows;
        }

        // The division by 20 happens first, so ranges under 20 tiles get no margin. Example: 20
        // visible columns from 0 with margin 4 give 20 / 20 × 4 / 2 = 2, so x is drawn by
        // `randomInRange(2, 18)`.
        int marginX = (right - left) / 20 * margin / 2;
        int tileX = GeneralUtils.randomInRange(left + marginX, right - marginX);
        int marginY = (bottom - top) / 20 * margin / 2;
        int tileY = GeneralUtils.randomInRange(top + marginY, bottom - marginY);
        int[] result = GeneralUtils.obtainIntArray(2);
        result[0] = tileX;
        result[1] = tileY;
        return result;
    }

    /**
     * Builds the map's static decoration list once, placing each item at the top-left pixel of its
     * cell. The list is kept sorted with the same cover rule used for units, and
     * `collectVisibleObjects` walks it in order. Each insert scans the whole list built so far.
     */
    public final void buildSpriteList() {
        ObjectList list = new ObjectList();
        Rect2[] boxes = new Rect2[2];
        Rect2[] otherBoxes = new Rect2[2];

        for (int row = 0; row < this.map.rows; ++row) {
            for (int column = 0; column < this.map.columns; ++column) {
                // Cells store the decoration number plus one, so 0 means no decoration. The number
                // picks the sprite from `tileIndices` and the depth flags from `tileAttributes`.
                short tile = (short) (this.map.rowLayerY[row][column] - 1);
                if (tile != -1) {
                    EquipSwitcher item = new EquipSwitcher(1, Sprite.findById(this.map.tileIndices[tile]));
                    item.flags = this.map.tileAttributes[tile];
                    item.savedState = (short) (this.map.tileWidth * column);
                    item.extraState = (short) (this.map.tileHeight * row);
                    Sprite.pickBaseBox(item.frameSet, boxes);
                    int insertAt = 0;
                    int found = 0;

                    // The last item the new one covers decides its place: it goes right after that
                    // item, or at the front when it covers none.
                    for (int k = 0; k < list.size; ++k) {
                        EquipSwitcher other = (EquipSwitcher) list.items[k];
                        Sprite.pickBaseBox(other.frameSet, otherBoxes);
                        if (item.flags > other.flags || item.flags >= other.flags && item.extraState + boxes[0].top + boxes[0].height > other.extraState + otherBoxes[0].top + otherBoxes[0].height) {
                            insertAt = k;
                            found = 1;
                        }
                    }

                    if (found != 0) {
                        list.insert(item, insertAt + 1);
                    } else {
                        list.insert(item, 0);
                    }
                }
            }
        }

        // Replaces any earlier list, so later calls rebuild the decorations from scratch.
        this.map.effectList = list;
    }
}
