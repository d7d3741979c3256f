// Stand-in for the game's loaded cell: a sparse grid of squares, the moving objects and the vehicles.
package zombie.iso;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import zombie.vehicles.BaseVehicle;

public class IsoCell {
    private final Map<Long, IsoGridSquare> squares = new HashMap<>();
    private final Set<IsoMovingObject> objects = new LinkedHashSet<>();
    private final Set<BaseVehicle> vehicles = new LinkedHashSet<>();

    private static long key(int x, int y, int z) {
        return ((long) x & 0xFFFFFL) << 28 | ((long) y & 0xFFFFFL) << 8 | (z & 0xFFL);
    }

    public IsoGridSquare getGridSquare(int x, int y, int z) {
        return squares.get(key(x, y, z));
    }

    /** The square at (x, y, z), made when missing. */
    public IsoGridSquare getOrCreateGridSquare(int x, int y, int z) {
        return squares.computeIfAbsent(key(x, y, z), k -> new IsoGridSquare(this, x, y, z));
    }

    public Set<IsoMovingObject> getObjectList() {
        return objects;
    }

    public Set<BaseVehicle> getVehicles() {
        return vehicles;
    }

    void add(IsoMovingObject o) {
        if (o instanceof BaseVehicle v) vehicles.add(v);
        else objects.add(o);
    }
}
