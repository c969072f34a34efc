/*
 * Finds tile routes on the current game map with a cost-and-estimate search, and feeds them to a
 * walking unit. initGrid builds one PathNode per tile into the static grid and openList, and
 * findPath resets and reuses them on each search; clearGrid must run before initGrid can build a
 * grid of another size. findPath expands neighbours from the start and keeps open nodes sorted
 * through insertOpen. It then follows parent links back from the target to pack the route into a
 * short array of x | y << 8 points behind a two-entry header. walkTo turns a tap into such a route
 * in pathPoints, followPath hands its points to the unit one by one, and drawPath outlines them.
 */
package android.sowrdlengend.main.dangle;

import app.table.GameMap;
import app.table.TileMap;
import engine.CanvasHolder;
import engine.MathUtils;
import engine.Painter;

public final class PathGrid
{
    // open nodes, sorted so that the cheapest one sits at the end
    public static PathNode[] openList;
    /**
     * Indexed [row][column], that is [y][x], with one node per tile; null until initGrid runs and
     * again after clearGrid.
     */
    public static PathNode[][] grid;
    /**
     * Number of live entries at the front of openList; slots at or past this index hold stale
     * references.
     */
    public static int openCount;
    /**
     * Column and row counts the grid was built for; walkTo compares them with the map to decide
     * whether to rebuild.
     */
    public static int width;
    public static int height;
    /**
     * width * height; sizes openList and findPath's scratch buffer for the route.
     */
    public static int cellCount;
    /**
     * Last start and target passed to findPath; the search reads targetX and targetY from these
     * fields.
     */
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    // tie-break for equal total costs: 1 compares path cost, otherwise heuristic cost
    public static int heuristicMode;
    /**
     * 0 limits moves to the four orthogonal neighbours and makes estimateCost use Manhattan
     * distance; any other value allows all eight neighbours and straight-line distance.
     */
    public static int allowDiagonal;
    /**
     * 0 returns every tile of the route and 1 a thinned list of points; any other value leaves the
     * route empty, so findPath returns null.
     */
    public static int outputMode;
    /**
     * Route being walked, in findPath's format: count, 0, then count packed points from start to
     * target; null when there is none.
     */
    public static short[] pathPoints;

    static {
        // Defaults: ties broken on path cost, orthogonal moves only, thinned output.
        PathGrid.heuristicMode = 1;
        PathGrid.allowDiagonal = 0;
        PathGrid.outputMode = 1;
        PathGrid.pathPoints = null;
    }

    /**
     * Keeps openList sorted from the most to the least expensive total cost. Scanning from the
     * cheap end, it stops at the first entry that costs more, or costs the same with a worse
     * tie-break, and places the node just behind it; if nothing stops the scan the node goes to
     * index 0. Example with totals [9, 7, 4]: inserting 6 stops at 7, lands at slot 2 and shifts 4
     * up, giving [9, 7, 6, 4]. Among equal totals, the better tie-break ends nearer the end and is
     * popped first.
     */
    private static void insertOpen(final PathNode pathNode) {
        int index = 0;
        if (PathGrid.heuristicMode == 1) {
            for (int i = PathGrid.openCount - 1; i >= 0; --i) {
                if (pathNode.totalCost < PathGrid.openList[i].totalCost) {
                    index = i + 1;
                    break;
                }
                if (pathNode.totalCost == PathGrid.openList[i].totalCost && pathNode.pathCost < PathGrid.openList[i].pathCost) {
                    index = i + 1;
                    break;
                }
            }
            // Shifts the tail up one slot, working from the top so each entry is copied before its
            // slot is overwritten.
            if (index < PathGrid.openCount) {
                for (int j = PathGrid.openCount; j > index; --j) {
                    PathGrid.openList[j] = PathGrid.openList[j - 1];
                }
            }
            PathGrid.openList[index] = pathNode;
            ++PathGrid.openCount;
            return;
        }
        // Same placement, but ties on total cost are broken by the lower heuristic cost instead.
        for (int i = PathGrid.openCount - 1; i >= 0; --i) {
            if (pathNode.totalCost < PathGrid.openList[i].totalCost) {
                index = i + 1;
                break;
            }
            if (pathNode.totalCost == PathGrid.openList[i].totalCost && pathNode.heuristicCost < PathGrid.openList[i].heuristicCost) {
                index = i + 1;
                break;
            }
        }
        if (index < PathGrid.openCount) {
            for (int j = PathGrid.openCount; j > index; --j) {
                PathGrid.openList[j] = PathGrid.openList[j - 1];
            }
        }
        PathGrid.openList[index] = pathNode;
        ++PathGrid.openCount;
    }

    /**
     * Outlines each route tile in blue at its map position minus the map's scroll offset, skipping
     * the two header entries; it draws only when GameMain.lineBuffer[0] is nonzero and both a grid
     * and a route exist.
     */
    public static void drawPath(final CanvasHolder canvasHolder) {
        if (GameMain.lineBuffer[0] == 0 || PathGrid.grid == null || PathGrid.pathPoints == null) {
            return;
        }
        for (int i = 2; i < PathGrid.pathPoints.length; ++i) {
            // Low byte is the column, the next byte the row.
            final int tileX = PathGrid.pathPoints[i] & 0xFF;
            final int tileY = PathGrid.pathPoints[i] >> 8 & 0xFF;
            Painter.fillRgb(canvasHolder, 0, 0, 255);
            Painter.drawRectOutline(canvasHolder, tileX * GameMap.current.map.tileWidth - GameMap.current.offsetX, tileY * GameMap.current.map.tileHeight - GameMap.current.offsetY, GameMap.current.map.tileWidth, GameMap.current.map.tileHeight);
        }
    }

    // node states: 0 unvisited, 1 open, 2 closed, 4/5 marked as part of a returned path
    public static short[] findPath(final int startX, final int startY, final int targetX, final int targetY) {
        PathNode node;
        // A start equal to the target skips the search and yields null.
        if (startX != targetX || startY != targetY) {
            PathGrid.openCount = 0;
            // Clears the parents, costs and states left by the previous search so the same nodes
            // can be reused.
            for (int i = 0; i < PathGrid.height; ++i) {
                for (int j = 0; j < PathGrid.width; ++j) {
                    PathGrid.grid[i][j].parent = null;
                    PathGrid.grid[i][j].totalCost = (PathGrid.grid[i][j].pathCost = (PathGrid.grid[i][j].heuristicCost = 0.0f));
                    PathGrid.grid[i][j].direction = 0;
                }
            }
            PathGrid.targetX = targetX;
            PathGrid.targetY = targetY;
            PathGrid.startX = startX;
            PathGrid.startY = startY;
            // The start node is closed at once (state 2), so the neighbour loops skip it.
            final PathNode pathNode = PathGrid.grid[startY][startX];
            pathNode.pathCost = 0.0f;
            if (pathNode.parent != null) {
                pathNode.updatePathCost(pathNode.parent);
            }
            pathNode.updateHeuristic(targetX, targetY);
            pathNode.updateTotal();
            pathNode.direction = 2;
            // Leaving this block by break search means the target was reached: node holds the
            // target, and its parent chain leads back to the start. Falling through sets node to
            // null, which means no route.
            search: {
                // Seeds the open list from the start's neighbours with the main loop's tests,
                // except that here a diagonal is dropped only when both tiles it cuts past are
                // blocked.
                for (int dy = -1; dy <= 1; ++dy) {
                    if (startY + dy >= 0 && startY + dy < PathGrid.height) {
                        for (int dx = -1; dx <= 1; ++dx) {
                            if ((startY + dy != startY || startX + dx != startX) && startX + dx >= 0 && startX + dx < PathGrid.width
                                    && (PathGrid.allowDiagonal != 0 || dy == 0 || dx == 0)) {
                                node = PathGrid.grid[startY + dy][startX + dx];
                                if (startY + dy == PathGrid.targetY && startX + dx == PathGrid.targetX) {
                                    node.parent = pathNode;
                                    break search;
                                }
                                if (node.direction != 2) {
                                    // isWalkable returns true for a tile blocked on the map, so
                                    // such neighbours are closed and never entered.
                                    if (isWalkable(startX + dx, startY + dy)) {
                                        node.direction = 2;
                                        removeOpen(node);
                                    }
                                    else if (dy != 0 && dx != 0 && countBlockedNeighbors(dx, dy, node.tileX, node.tileY) >= 2) {
                                        node.direction = 2;
                                        removeOpen(node);
                                    }
                                    else if (node.direction == 0) {
                                        node.parent = pathNode;
                                        node.updatePathCost(pathNode);
                                        node.updateHeuristic(PathGrid.targetX, PathGrid.targetY);
                                        node.updateTotal();
                                        node.direction = 1;
                                        insertOpen(node);
                                    }
                                }
                            }
                        }
                    }
                }
                // Takes the cheapest open node from the end of openList, closes it and examines
                // its neighbours; the loop ends without a route once the open list empties.
                while (PathGrid.openCount > 0) {
                    final PathNode current = PathGrid.openList[PathGrid.openCount - 1];
                    current.direction = 2;
                    removeOpen(current);
                    final short tileX = current.tileX;
                    final short tileY = current.tileY;
                    for (int dy = -1; dy <= 1; ++dy) {
                        if (tileY + dy >= 0 && tileY + dy < PathGrid.height) {
                            for (int dx = -1; dx <= 1; ++dx) {
                                // A neighbour that is the target ends the search at once, before
                                // the closed and blocked tests, so those tests never apply to the
                                // target tile itself.
                                if (tileY + dy == PathGrid.targetY && tileX + dx == PathGrid.targetX
                                        && (PathGrid.allowDiagonal != 0 || dy == 0 || dx == 0)) {
                                    node = PathGrid.grid[dy + tileY][tileX + dx];
                                    node.parent = current;
                                    break search;
                                }
                                if ((tileY + dy != tileY || tileX + dx != tileX) && tileX + dx >= 0 && tileX + dx < PathGrid.width
                                        && (PathGrid.allowDiagonal != 0 || dy == 0 || dx == 0)) {
                                    node = PathGrid.grid[tileY + dy][tileX + dx];
                                    if (tileY + dy == PathGrid.targetY && tileX + dx == PathGrid.targetX) {
                                        node.parent = current;
                                        break search;
                                    }
                                    if (node.direction != 2) {
                                        if (isWalkable(tileX + dx, tileY + dy)) {
                                            node.direction = 2;
                                            removeOpen(node);
                                        }
                                        else if (dy != 0 && dx != 0 && countBlockedNeighbors(dx, dy, node.tileX, node.tileY) > 0) {
                                            // In the main loop a diagonal step is closed off when
                                            // either orthogonal tile it cuts past is blocked.
                                            node.direction = 2;
                                            removeOpen(node);
                                        }
                                        else if (node.direction == 0) {
                                            // First visit: the node takes current as its parent,
                                            // gets its costs and enters the open list in state 1.
                                            node.parent = current;
                                            node.updatePathCost(current);
                                            node.updateHeuristic(PathGrid.targetX, PathGrid.targetY);
                                            node.updateTotal();
                                            node.direction = 1;
                                            insertOpen(node);
                                        }
                                        else if (node.direction == 1) {
                                            // An open node is reparented only if reaching it
                                            // through current gives a lower path cost; it is then
                                            // removed and reinserted to keep the list sorted,
                                            // otherwise its old path cost is restored.
                                            final float pathCost = node.pathCost;
                                            node.updatePathCost(current);
                                            if (node.pathCost < pathCost) {
                                                node.parent = current;
                                                node.updatePathCost(current);
                                                node.updateTotal();
                                                removeOpen(node);
                                                insertOpen(node);
                                            }
                                            else {
                                                node.pathCost = pathCost;
                                            }
                                            if (node.totalCost >= current.totalCost) {
                                                final float nodeCost = node.pathCost;
                                                final float currentCost = current.pathCost;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                node = null;
            }
        }
        else {
            node = null;
        }
        short[] result;
        if (node == null) {
            result = null;
        }
        else {
            // Scratch buffer filled from the target back toward the start, then copied reversed
            // into result.
            final short[] array = new short[PathGrid.cellCount];
            int count = 0;
            if (PathGrid.outputMode == 0) {
                // every tile from the target back to the start
                while (node != null) {
                    // Packs a tile as column in the low byte and row in the next, so coordinates
                    // must lie in 0..255 to unpack unchanged.
                    array[count++] = (short)(node.tileX | node.tileY << 8);
                    // Nodes on the returned chain toggle between states 4 and 5; the next findPath
                    // resets every state to 0.
                    if (node.direction == 4) {
                        node.direction = 5;
                    }
                    else {
                        node.direction = 4;
                    }
                    node = node.parent;
                }
            }
            if (PathGrid.outputMode == 1) {
                // keeps turning points and every sixth tile of a straight run
                short prevX = node.tileX;
                short prevY = node.tileY;
                // written is the next free slot; slot count, which is 0 here, takes the target
                // tile first.
                int written = count + 1;
                array[count] = (short)(prevY << 8 | prevX);
                PathNode next = node.parent;
                int dirX = 0;
                int dirY = 0;
                short curX;
                short curY;
                int run;
                // The first step's direction seeds dirX and dirY, so the first straight run is
                // counted from the target.
                if (next != null) {
                    curX = next.tileX;
                    curY = next.tileY;
                    dirX = curX - prevX;
                    dirY = curY - prevY;
                    run = 0;
                }
                else {
                    curY = prevY;
                    curX = prevX;
                    run = 0;
                }
                while (next != null) {
                    curX = next.tileX;
                    curY = next.tileY;
                    final int stepX = curX - prevX;
                    final int stepY = curY - prevY;
                    // Another step in the same direction only bumps run. A change of direction
                    // writes the corner tile, unless it was just written, and then the tile after
                    // it.
                    if (stepX == dirX && stepY == dirY) {
                        if (run >= 5) {
                            array[written++] = (short)(curY << 8 | curX);
                            run = 0;
                        }
                        else {
                            ++run;
                        }
                    }
                    else {
                        final short corner = (short)(prevY << 8 | prevX);
                        if (array[written - 1] != corner) {
                            array[written++] = corner;
                        }
                        array[written++] = (short)(curY << 8 | curX);
                        run = 0;
                    }
                    if (next.direction == 4) {
                        next.direction = 5;
                    }
                    else {
                        next.direction = 4;
                    }
                    next = next.parent;
                    dirX = stepX;
                    dirY = stepY;
                    prevY = curY;
                    prevX = curX;
                }
                // Appends the final tile, the start, unless it was already written. Example: a
                // straight chain from target (5,0) back to start (0,0) only raises run to 5, so
                // the output is (5,0) then (0,0), with count 2.
                final short last = (short)(curY << 8 | curX);
                if (array[written - 1] != last) {
                    // count becomes the number of filled slots either way.
                    count = written + 1;
                    array[written] = last;
                }
                else {
                    count = written;
                }
            }
            if (count > 0) {
                // header of count and 0, then the points reversed into start-to-target order
                result = new short[count + 2];
                result[0] = (short)count;
                result[1] = 0;
                // Index 2 is where walkTo sets pathStep, so the first point followPath hands out
                // is the start tile.
                int index = 2;
                while (count > 0) {
                    result[index] = array[count - 1];
                    --count;
                    ++index;
                }
            }
            else {
                result = null;
            }
        }
        return result;
    }

    /**
     * Distance estimate between two tiles: Manhattan when diagonals are off, straight-line
     * otherwise. From (0,0) to (3,4) that gives 7 or 5.
     */
    public static float estimateCost(final int x1, final int y1, final int x2, final int y2) {
        if (PathGrid.allowDiagonal == 0) {
            return MathUtils.absInt(x2 - x1) + MathUtils.absInt(y2 - y1);
        }
        return MathUtils.absFloat(MathUtils.sqrt((float)((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2))));
    }

    /**
     * Drops the open list and every node. initGrid does nothing while a grid exists, so this must
     * run first for it to build a grid of a new size.
     */
    public static void clearGrid() {
        PathGrid.openList = null;
        if (PathGrid.grid != null) {
            for (int i = 0; i < PathGrid.height; ++i) {
                for (int j = 0; j < PathGrid.width; ++j) {
                    PathGrid.grid[i][j] = null;
                }
                PathGrid.grid[i] = null;
            }
            PathGrid.grid = null;
        }
    }

    /**
     * Builds one node per tile, passing column then row, and an open list with a slot for every
     * tile; a call made while a grid exists is ignored, even with different sizes.
     */
    public static void initGrid(final int columns, final int rows) {
        if (PathGrid.grid != null) {
            return;
        }
        PathGrid.cellCount = columns * rows;
        PathGrid.width = columns;
        PathGrid.height = rows;
        PathGrid.openList = new PathNode[PathGrid.cellCount];
        PathGrid.openCount = 0;
        PathGrid.grid = new PathNode[rows][columns];
        for (int i = 0; i < rows; ++i) {
            for (int j = 0; j < columns; ++j) {
                PathGrid.grid[i][j] = new PathNode(j, i);
            }
        }
    }

    /**
     * Finds the node by identity with a linear scan and closes the gap by shifting later entries
     * down; a node not in the list leaves the list unchanged.
     */
    private static void removeOpen(final PathNode pathNode) {
        int index = 0;
        while (true) {
            if (index >= PathGrid.openCount) {
                index = -1;
                break;
            }
            if (PathGrid.openList[index] == pathNode) {
                break;
            }
            ++index;
        }
        if (index == -1) {
            return;
        }
        while (index < PathGrid.openCount) {
            PathGrid.openList[index] = PathGrid.openList[index + 1];
            ++index;
        }
        --PathGrid.openCount;
    }

    // counts the blocked orthogonal tiles that a diagonal step of (dx, dy) onto (x, y) would cut past
    private static byte countBlockedNeighbors(final int dx, final int dy, final int x, final int y) {
        byte b = 0;
        // For a step arriving at (x, y) from (x - dx, y - dy), the two cut-past tiles are (x - dx,
        // y) and (x, y - dy). Each one isWalkable reports true for counts one, so the result is 0,
        // 1 or 2.
        if (dx == -1) {
            if (isWalkable(x + 1, y)) {
                b = 1;
            }
        }
        else if (dx == 1 && isWalkable(x - 1, y)) {
            b = 1;
        }
        if (dy == 1) {
            if (isWalkable(x, y - 1)) {
                b = (byte)(b + 1);
            }
        }
        else if (dy == -1 && isWalkable(x, y + 1)) {
            b = (byte)(b + 1);
        }
        return b;
    }

    /**
     * Returns true when TileMap.isBlocked is true for the tile with layer argument 0, or else with
     * argument 1; findPath and walkTo treat true as a tile that cannot be entered.
     */
    private static boolean isWalkable(final int mapX, final int mapY) {
        boolean b = true;
        if (!TileMap.isBlocked(GameMap.current.map, 0, mapX, mapY, 15)) {
            b = TileMap.isBlocked(GameMap.current.map, 1, mapX, mapY, 15);
        }
        return b;
    }

    /** Index in pathPoints of the point the walking unit heads for next. */
    public static int pathStep;

    /**
     * A tap at view point (x, y) on the map: unit walks to that tile along findPath's route, which
     * followPath hands it point by point. A blocked tile, or one no route reaches, finds no path
     * and clears the old one; returns 1 when a route was found.
     */
    public static int walkTo(final BattleUnit unit, final int x, final int y) {
        final TileMap map = GameMap.current.map;
        // Converts the view point to a tile by adding the map scroll offset and dividing by the
        // tile size; x 50 with offsetX 30 and tileSize 16 gives column 5.
        final int tileX = (x + GameMap.current.offsetX) / GameMap.tileSize;
        final int tileY = (y + GameMap.current.offsetY) / GameMap.tileSize;
        // Rebuilds the grid whenever the map size differs, since initGrid alone would keep the old
        // one.
        if (PathGrid.grid == null || PathGrid.width != map.columns || PathGrid.height != map.rows) {
            clearGrid();
            initGrid(map.columns, map.rows);
        }
        short[] path = null;
        // Only an in-range tile that is not blocked is searched; the unit's start tile comes from
        // its pixel position the same way.
        if (tileX >= 0 && tileY >= 0 && tileX < PathGrid.width && tileY < PathGrid.height && !isWalkable(tileX, tileY)) {
            path = findPath(unit.posX / GameMap.tileSize, unit.posY / GameMap.tileSize, tileX, tileY);
        }
        // Any earlier route is replaced, even by null, and walking restarts at the first point
        // after the header.
        PathGrid.pathStep = 2;
        PathGrid.pathPoints = path;
        return path == null ? 0 : 1;
    }

    /** Once a frame: a unit standing on its current point walks on to the next one. */
    public static void followPath(final BattleUnit unit) {
        final short[] path = PathGrid.pathPoints;
        // Waits while the unit is still moving; a new point is handed out only once it stands
        // exactly on its last target.
        if (path == null || unit.posX != unit.targetX || unit.posY != unit.targetY) {
            return;
        }
        // Past the last point the route is finished and cleared.
        if (PathGrid.pathStep >= path.length) {
            PathGrid.pathPoints = null;
            return;
        }
        final int point = path[PathGrid.pathStep++];
        // Unpacks the point as drawPath does and scales the tile to pixels.
        unit.moveTo((short) ((point & 0xFF) * GameMap.tileSize), (short) ((point >> 8 & 0xFF) * GameMap.tileSize));
    }
}
