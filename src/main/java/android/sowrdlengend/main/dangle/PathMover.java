package android.sowrdlengend.main.dangle;

import app.table.GameMap;
import engine.MathUtils;
import engine.Rect2;
import game.data.GridData;

/**
 * Moves a unit along a waypoint route.
 *
 * <p>Each mover is bound to a single route via {@code pathId}, an index
 * into the {@link GridData} tile array. On every call it advances
 * {@code pathIndex} through that route's waypoints until the unit stops at
 * the last waypoint.</p>
 *
 * <p>The {@code moveState} value ({@code 2=moving, 3=stopped}) controls the
 * lifecycle; {@code setPath} binds a route and starts movement from the
 * first waypoint. After arriving at the last waypoint, the mover stores the
 * unit's position as {@code lastX/lastY}; if the unit is moved away from
 * that position, movement resumes.</p>
 */
public final class PathMover {
    /** Route index into {@link GridData}; -1 = unassigned. */
    public int pathId = -1;
    /** Movement state: 1 = set up, 2 = moving, 3 = stopped at the last waypoint. */
    public byte moveState;
    /** Index of the current target waypoint within the path array. */
    public int pathIndex;
    public int lastX;
    public int lastY;
    /**
     * Shared scratch objects reused by every mover on each call; their contents hold only for the
     * duration of one updateMovement call.
     */
    public static Rect2[] bounds = new Rect2[1];
    public static Rect2 moveRect = new Rect2();
    public static Rect2 targetRect = new Rect2();

    /**
     * Advance the mover by one frame of movement.
     *
     * <ol>
     *   <li>Compute the world-pixel position of the target waypoint.</li>
     *   <li>If the unit's frame bounds overlap the waypoint tile, advance to
     *       the next waypoint via {@code advancePath} and move towards it.</li>
     *   <li>Otherwise, if the unit is not heading for the waypoint, re-sync
     *       the path index to the nearest waypoint (Manhattan distance in
     *       tiles), then move towards the current waypoint.</li>
     *   <li>When stopped ({@code moveState}=3), resume moving if the unit
     *       has left its stop position.</li>
     * </ol>
     *
     * @param unit the entity to move
     * @return 1 if movement is still active, 0 otherwise
     */
    public final byte updateMovement(BattleUnit unit) {
        boolean active = true;
        if (moveState == 2) {
            // Waypoints are stored as tile coordinates; tile (3, 5) with a tileSize of 16 gives
            // the pixel target (48, 80).
            int targetX = GridData.tiles[pathId][pathIndex][0]
                    * GameMap.tileSize;
            int targetY = GridData.tiles[pathId][pathIndex][1]
                    * GameMap.tileSize;
            unit.getFrameBounds(bounds);
            targetRect.set(unit.posX + bounds[0].left, unit.posY
                    + bounds[0].top, bounds[0].width, bounds[0].height);
            moveRect.set(targetX, targetY, GameMap.tileSize,
                    GameMap.tileSize);
            // A waypoint counts as reached when the unit's frame box overlaps its tile, not only
            // on an exact position match.
            if (Rect2.overlaps(targetRect, moveRect)) {
                if (advancePath() == 1) {
                    unit.moveTo(
                            (short) (GridData.tiles[pathId][pathIndex][0]
                                    * GameMap.tileSize),
                            (short) (GridData.tiles[pathId][pathIndex][1]
                                    * GameMap.tileSize));
                    // After every moveTo, the new target is copied into baseX2 and
                    // baseY2, the unit's home.
                    unit.baseX2 = unit.targetX;
                    unit.baseY2 = unit.targetY;
                } else {
                    // Records where the unit stopped; a later move away from this spot restarts
                    // movement.
                    lastX = unit.posX;
                    lastY = unit.posY;
                    unit.dirtyFlag = 1;
                }
            } else {
                // Re-syncs only when the unit is not already heading for the current waypoint. It
                // picks the nearest waypoint by tile Manhattan distance, and ties keep the lower
                // index. From tile (4, 4), waypoints (0, 0), (5, 4) and (4, 8) give distances 8, 1
                // and 4, so index 1 is chosen.
                if (unit.targetX != targetX || unit.targetY != targetY) {
                    int[] tileIndex = GameMap.toTileCoords(
                            (int) unit.posX, (int) unit.posY);
                    int tileCol = tileIndex[0];
                    int tileRow = tileIndex[1];
                    int nextIndex = 0;
                    int waypointX = GridData.tiles[pathId][0][0];
                    int waypointY = GridData.tiles[pathId][0][1];
                    int minDist = MathUtils.absInt(waypointX - tileCol)
                            + MathUtils.absInt(waypointY - tileRow);
                    int i = 1;
                    while (i < GridData.tiles[pathId].length) {
                        waypointX = GridData.tiles[pathId][i][0];
                        waypointY = GridData.tiles[pathId][i][1];
                        int dist = MathUtils.absInt(waypointX - tileCol)
                                + MathUtils.absInt(waypointY - tileRow);
                        if (dist < minDist) {
                            nextIndex = i;
                            minDist = dist;
                        }
                        i++;
                    }
                    pathIndex = nextIndex;
                }
                targetX = GridData.tiles[pathId][pathIndex][0]
                        * GameMap.tileSize;
                targetY = GridData.tiles[pathId][pathIndex][1]
                        * GameMap.tileSize;
                // An exact pixel match on the waypoint also counts as arrival.
                if (unit.posX == targetX && unit.posY == targetY) {
                    if (advancePath() == 1) {
                        unit.moveTo(
                                (short) (GridData.tiles[pathId][pathIndex][0]
                                        * GameMap.tileSize),
                                (short) (GridData.tiles[pathId][pathIndex][1]
                                        * GameMap.tileSize));
                        unit.baseX2 = unit.targetX;
                        unit.baseY2 = unit.targetY;
                    } else {
                        unit.dirtyFlag = 1;
                        lastX = unit.posX;
                        lastY = unit.posY;
                    }
                } else {
                    unit.moveTo((short) targetX, (short) targetY);
                    unit.baseX2 = unit.targetX;
                    unit.baseY2 = unit.targetY;
                }
            }
        } else {
            // Resuming only sets moveState; this call still returns 0, and the move happens on the
            // next call.
            if (moveState == 3 && (lastX != unit.posX || lastY != unit.posY)) 
                    moveState = 2;
             active = false;
        }
        return (byte) (active ? 1 : 0);
    }

    /**
     * Bind a new route to this mover and start moving from its first
     * waypoint. Does nothing if the route is already bound.
     *
     * @param newPathId the new path ID
     */
    public final void setPath(int newPathId) {
        // Calling this again with the already bound route does not restart it. A route index
        // outside GridData would fail on the next move.
        if (pathId != newPathId) {
            pathId = newPathId;
            lastX = lastY = 0;
            moveState = 1;
            pathIndex = 0;
            moveState = 2;
        }
    }

    /**
     * Advance the {@code pathIndex} by one waypoint.
     * If the new index reaches the path length, movement stops
     * (moveState=3, pathIndex stays at the last valid index).
     *
     * @return 1 if there is a next waypoint; 0 if the last waypoint was just
     *         reached and {@code moveState} is now 3
     */
    private byte advancePath() {
        boolean active = true;
        pathIndex++;
        // Stepping back keeps pathIndex on the last valid waypoint, so later reads stay in range.
        // With GridData.ys[pathId] of 4, index 3 goes to 4 and back to 3.
        if (pathIndex >= GridData.ys[pathId]) {
            moveState = 3;
            pathIndex--;
            active = false;
        }
        return (byte) (active ? 1 : 0);
    }

    public static void reset() {
    }
}
