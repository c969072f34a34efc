/*
 * Search node for grid pathfinding, holding tile coordinates, cost so far, a heuristic from
 * PathGrid, their sum and a parent link for tracing the path back. Call updatePathCost and
 * updateHeuristic before updateTotal.
 */
package android.sowrdlengend.main.dangle;

final class PathNode {
    public short tileX;
    public short tileY;
    public float pathCost;
    public float heuristicCost;
    public float totalCost;
    public PathNode parent;
    public short direction;

    public PathNode(int x, int y) {
        this.tileX = (short) x;
        this.tileY = (short) y;
    }

    public final void updateTotal() {
        this.totalCost = this.pathCost + this.heuristicCost;
    }

    public final void updateHeuristic(int targetX, int targetY) {
        this.heuristicCost = PathGrid.estimateCost(this.tileX, this.tileY, targetX, targetY);
    }

    public final void updatePathCost(PathNode parentNode) {
        int dx = this.tileX - parentNode.tileX;
        int dy = this.tileY - parentNode.tileY;
        if (dx == 0 || dy == 0) {
            // Any step that changes both axes counts as diagonal: from a parent at cost 2.0, a
            // straight step gives 3.0 and a diagonal step gives 3.8.
            this.pathCost = parentNode.pathCost + 1.0F;
        } else {
            // diagonal step costs more
            this.pathCost = parentNode.pathCost + 1.8F;
        }
    }
}
