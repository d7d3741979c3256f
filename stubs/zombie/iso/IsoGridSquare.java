// Stand-in for the game's map square: a floor, the objects on it, the walls, windows, doors, low
// fences and frames on its west and north edges, a tree, furniture and the characters standing on it.
package zombie.iso;

import java.util.ArrayList;

import zombie.core.properties.PropertyContainer;
import zombie.iso.SpriteDetails.IsoFlagType;
import zombie.iso.objects.IsoWindow;
import zombie.util.list.PZArrayList;

public class IsoGridSquare {
    /** What stands on an edge of a square. */
    public enum Edge { NONE, WALL, WINDOW, DOOR, FENCE, FRAME }

    private final IsoCell cell;
    private final int x, y, z;
    private final PropertyContainer properties = new PropertyContainer();
    private final PZArrayList<IsoObject> objects = new PZArrayList<>();
    private final ArrayList<IsoMovingObject> movingObjects = new ArrayList<>();
    /** index 0 is the west edge, 1 the north edge */
    private final Edge[] edge = {Edge.NONE, Edge.NONE};
    private final IsoObject[] edgeObject = new IsoObject[2];
    private IsoObject floor;
    private IsoObject tree;
    public float lightLevel = 1f;

    IsoGridSquare(IsoCell cell, int x, int y, int z) {
        this.cell = cell;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }
    public int getY() { return y; }
    public int getZ() { return z; }
    public IsoCell getCell() { return cell; }
    public PropertyContainer getProperties() { return properties; }
    public PZArrayList<IsoObject> getObjects() { return objects; }
    public ArrayList<IsoMovingObject> getMovingObjects() { return movingObjects; }
    public IsoObject getFloor() { return floor; }
    public IsoObject getTree() { return tree; }
    public boolean TreatAsSolidFloor() { return floor != null; }
    public boolean isSolid() { return properties.has(IsoFlagType.solid); }
    public boolean isSolidTrans() { return properties.has(IsoFlagType.solidtrans); }
    public float getLightLevel(int playerIndex) { return lightLevel; }

    /** The wall object on the north or west edge, or null. */
    public IsoObject getWall(boolean north) {
        int i = north ? 1 : 0;
        return edge[i] == Edge.WALL ? edgeObject[i] : null;
    }

    // ---- the edge shared with a neighbouring square

    /** The square that holds the edge towards the neighbour at (dx, dy): west and north edges are a square's own. */
    private IsoGridSquare edgeHolder(int dx, int dy) {
        return dx > 0 || dy > 0 ? cell.getGridSquare(x + dx, y + dy, z) : this;
    }

    private Edge edgeTo(int dx, int dy) {
        if ((dx == 0) == (dy == 0)) return Edge.NONE;
        IsoGridSquare holder = edgeHolder(dx, dy);
        return holder == null ? Edge.NONE : holder.edge[dx != 0 ? 0 : 1];
    }

    private IsoObject edgeObjectTo(int dx, int dy, Edge kind) {
        return edgeTo(dx, dy) == kind ? edgeHolder(dx, dy).edgeObject[dx != 0 ? 0 : 1] : null;
    }

    private IsoObject edgeObjectTo(IsoGridSquare b, Edge kind) {
        return b == null ? null : edgeObjectTo(b.x - x, b.y - y, kind);
    }

    /** What a look from this square into the neighbour at (dx, dy) passes. */
    public LosUtil.TestResults testVisionAdjacent(int dx, int dy, int dz, boolean special, boolean ignoreDoors) {
        switch (edgeTo(dx, dy)) {
            case WALL:
                return LosUtil.TestResults.Blocked;
            case WINDOW:
                return ((IsoWindow) edgeObjectTo(dx, dy, Edge.WINDOW)).isBarricaded()
                        ? LosUtil.TestResults.Blocked : LosUtil.TestResults.ClearThroughWindow;
            case DOOR:
                return edgeObjectTo(dx, dy, Edge.DOOR).open
                        ? LosUtil.TestResults.ClearThroughOpenDoor : LosUtil.TestResults.ClearThroughClosedDoor;
            default:
                return LosUtil.TestResults.Clear;
        }
    }

    public IsoWindow getWindowTo(IsoGridSquare b) { return (IsoWindow) edgeObjectTo(b, Edge.WINDOW); }
    public IsoObject getWindowFrameTo(IsoGridSquare b) { return edgeObjectTo(b, Edge.FRAME); }
    public IsoObject getDoorTo(IsoGridSquare b) { return edgeObjectTo(b, Edge.DOOR); }
    /** No thumpable (player-built) windows on this map. */
    public IsoObject getWindowThumpableTo(IsoGridSquare b) { return null; }
    public boolean isHoppableTo(IsoGridSquare b) { return edgeObjectTo(b, Edge.FENCE) != null; }

    private boolean anyEdge(Edge kind) {
        return edgeTo(1, 0) == kind || edgeTo(-1, 0) == kind || edgeTo(0, 1) == kind || edgeTo(0, -1) == kind;
    }

    public boolean isAdjacentToWindow() { return anyEdge(Edge.WINDOW) || anyEdge(Edge.FRAME); }
    public boolean isAdjacentToHoppable() { return anyEdge(Edge.FENCE); }

    // ---- building the map (the host's part)

    public IsoObject setFloor(String sprite) {
        floor = add(new IsoObject(sprite, null));
        return floor;
    }

    /** Puts an object on the west or north edge: walls, windows and doors set the game's collide flags. */
    public IsoObject addEdge(boolean north, Edge kind, IsoObject object) {
        int i = north ? 1 : 0;
        edge[i] = kind;
        edgeObject[i] = add(object);
        if (kind == Edge.WALL || kind == Edge.WINDOW || kind == Edge.DOOR) {
            properties.set(north ? IsoFlagType.collideN : IsoFlagType.collideW);
        }
        if (kind == Edge.WINDOW) properties.set(north ? IsoFlagType.transparentN : IsoFlagType.transparentW);
        if (kind == Edge.DOOR) properties.set(north ? IsoFlagType.doorN : IsoFlagType.doorW);
        return object;
    }

    public IsoObject setTree() {
        tree = add(new IsoObject("e_americanholly_1_0_trees", null));
        return tree;
    }

    /** Tall furniture is solid and blocks sight; low furniture is solid-transparent. */
    public IsoObject addFurniture(String sprite, boolean tall) {
        properties.set(tall ? IsoFlagType.solid : IsoFlagType.solidtrans);
        if (tall) properties.set(IsoFlagType.blocksight);
        return add(new IsoObject(sprite, null));
    }

    private IsoObject add(IsoObject o) {
        o.square = this;
        objects.add(o);
        return o;
    }
}
