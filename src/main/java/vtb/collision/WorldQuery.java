package vtb.collision;

/** Read-only world adapter used by the collision tracer. */
public interface WorldQuery {
    /** Horizontal-edge queries use world coordinates. */
    int EDGE_CLEAR = 0;
    int EDGE_SOLID = 1;
    int EDGE_WINDOW = 2;
    int EDGE_LOW = 3;
    int EDGE_FRAME = 4;
    int EDGE_DOORWAY = 5;

    /** Obstacle queries share the collider family in WorldCollision. */
    int CELL_EMPTY = 0;
    int CELL_TREE = 1;
    int CELL_SOLID = 2;
    int CELL_LOW_SOLID = 3;

    /** Edge type crossed when leaving tile (x, y) on level in direction (dx, dy). */
    int edge(int x, int y, int level, int dx, int dy);

    /** Window object belonging to the most recently queried window edge. */
    Object lastWindow();

    /**
     * Floor at the base of level; trace reads level + 1 as the ceiling of level.
     */
    boolean solidFloor(int x, int y, int level);

    int cell(int x, int y, int level);

    /**
     * trace asks this only below level 0, where missing tiles act as walls.
     */
    boolean exists(int x, int y, int level);
}
