package vtb.api;

import java.util.concurrent.CopyOnWriteArrayList;

import vtb.Log;

/**
 * External surfaces and tiles the ballistic trace tests. Register a target while it exists and
 * unregister it when it should stop intercepting shots.
 *
 * <b>Usage:</b> {@code ObjectHits.register(target);}
 */
public final class ObjectHits {
    public interface Target {
        /** Fraction along the segment where it meets the surface; values outside [0,1] mean no hit. */
        double sweep(double x0, double y0, double z0, double x1, double y1, double z1);

        boolean hit(double x, double y, double z, double dirX, double dirY, double dirZ, double speed, double massGrams,
                Object shooter);
    }

    public interface Tiles { boolean covers(int x, int y, int z); }

    private static final CopyOnWriteArrayList<Target> TARGETS = new CopyOnWriteArrayList<>();
    private static final CopyOnWriteArrayList<Tiles> TILES = new CopyOnWriteArrayList<>();
    /**
     * These failure flags are never reset. Each kind of call logs only its first error across all
     * targets.
     */
    private static boolean tilesFailed;
    /**
     * Static and unsynchronized. Every hit() must follow its own sweep() with no other sweep() in
     * between, and peek() exists to allow queries in that gap.
     */
    private static Target last;  // the target sweep() found, so hit() needs no second lookup
    private static boolean sweepFailed, hitFailed;
    private ObjectHits() {}

    public static void registerTiles(Tiles t) {
        if (t != null && !TILES.contains(t)) { TILES.add(t); Log.info("object hits: " + t + " models furniture tiles"); }
    }

    public static void unregisterTiles(Tiles t) { TILES.remove(t); }

    public static boolean covers(int x, int y, int z) {
        // Returns early to skip the iterator when nothing is registered.
        if (TILES.isEmpty()) return false;
        for (Tiles t : TILES) {
            boolean hit;
            try { hit = t.covers(x, y, z); }
            catch (Throwable e) {
                if (!tilesFailed) { tilesFailed = true; Log.error("object hits covers (" + t + ")", e); }
                // A Tiles that throws is treated as not covering the tile.
                continue;
            }
            if (hit) return true;
        }
        return false;
    }

    public static void register(Target t) {
        if (t != null && !TARGETS.contains(t)) { TARGETS.add(t); Log.info("object hits: " + t + " registered"); }
    }

    public static void unregister(Target t) { TARGETS.remove(t); }

    public static boolean active() { return !TARGETS.isEmpty(); }

    /** Nearest target intersection as a fraction in [0,1], or -1; the winner is remembered for hit(). */
    public static double sweep(double x0, double y0, double z0, double x1, double y1, double z1) {
        // last is cleared first, so a sweep that finds nothing makes the next hit() return false.
        double best = -1; last = null;
        for (Target t : TARGETS) {
            double u;
            try { u = t.sweep(x0, y0, z0, x1, y1, z1); }
            catch (Throwable e) {
                if (!sweepFailed) { sweepFailed = true; Log.error("object hits sweep (" + t + ")", e); }
                continue;
            }
            // The strict < means a tie keeps the earlier-registered target. Fractions of exactly 0
            // or 1 count as hits.
            if (u >= 0 && u <= 1 && (best < 0 || u < best)) { best = u; last = t; }
        }
        return best;
    }

    /** Same query as {@link #sweep} without disturbing the remembered target. */
    public static double peek(double x0, double y0, double z0, double x1, double y1, double z1) {
        Target saved = last;
        // Restored in finally, so the remembered target survives however sweep() exits.
        try { return sweep(x0, y0, z0, x1, y1, z1); } finally { last = saved; }
    }

    public static boolean hit(double x, double y, double z, double dirX, double dirY, double dirZ,
            double speed, double massGrams, Object shooter) {
        // The remembered target is consumed, so a second hit() without a new sweep() returns
        // false.
        Target t = last; last = null;
        if (t == null) return false;
        try { return t.hit(x, y, z, dirX, dirY, dirZ, speed, massGrams, shooter); }
        catch (Throwable e) {
            if (!hitFailed) { hitFailed = true; Log.error("object hits hit (" + t + ")", e); }
            return true;  // a failing target still counts as hit
        }
    }
}
