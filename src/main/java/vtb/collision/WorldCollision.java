/*
 * Walks a straight segment a→b through unit tiles in x and y and through levels LEVEL_HEIGHT tall
 * in u, one cell boundary at a time, using parameter t in [0,1]. In each cell it first tests any
 * tree cylinder or furniture box over only the part of the ray inside that cell. It then crosses
 * the nearest boundary, checking the wall edge or the floor/ceiling it passes. The first stop
 * fills the reused Hit. Window openings passed through are appended to Crossings. Leaving levels
 * -32..63, or using up MAX_STEPS, reports HIT_VOID.
 */
package vtb.collision;

import vtb.BallisticsUnits;
import vtb.V3;
import vtb.config.BallisticsConfig;

/**
 * Tile traversal and static obstacle tests in world coordinates. */
public final class WorldCollision {
    public static final int HIT_NONE = 0;
    public static final int HIT_WALL = 1;
    public static final int HIT_LOW = 2;
    public static final int HIT_FLOOR = 3;
    public static final int HIT_CEILING = 4;
    public static final int HIT_TREE = 5;
    public static final int HIT_FURNITURE = 6;
    /** The ray left the supported level range or ran out of traversal steps. */
    public static final int HIT_VOID = 7;

    /** Tree trunk modelled as an upright cylinder centred in its tile. */
    private static final double TREE_RADIUS = 0.18;
    private static final double TREE_HEIGHT = 6.0;
    /** Furniture footprint inset from the tile edges. */
    private static final double FURNITURE_INSET = 0.15;
    private static final double SOLID_HEIGHT = 1.9;
    private static final double LOW_SOLID_HEIGHT = 0.9;
    /** Vertical distance between two levels. */
    private static final double LEVEL_HEIGHT = BallisticsUnits.LEVEL_HEIGHT_M;
    /**
     * Reaching this many steps ends the trace with HIT_VOID instead of looping on.
     */
    private static final int MAX_STEPS = 8192;
    private static final int MIN_LEVEL = -32;
    private static final int MAX_LEVEL = 63;

    /** Reused result holder (zero allocation per shot). */
    public static final class Hit {
        public int kind;
        /**
         * Ray parameter of the contact, clamped to [0,1]; clear() resets it to 1, the segment end.
         */
        public double t;
        public final V3 point = new V3();
        public int tileX;
        public int tileY;
        public int tileZ;
        /** Outward contact normal; zero for void hits. */
        public double nx;
        public double ny;
        public double nu;
        /** Direction of the horizontal tile edge that stopped the ray. */
        public int edgeDx;
        public int edgeDy;

        public void clear() {
            kind = HIT_NONE;
            t = 1;
            nx = ny = nu = 0;
            edgeDx = edgeDy = 0;
        }
    }

    /** Window openings passed through without stopping, in trace order. */
    public static final class Crossings {
        /**
         * Fixed capacity of 16; add drops any crossing beyond that without signalling.
         */
        public final double[] t = new double[16];
        public final Object[] window = new Object[16];
        public int count;

        public void clear() {
            // Only slots up to count can hold references, so only those are nulled.
            for (int i = 0; i < count; i++) window[i] = null;
            count = 0;
        }

        void add(double at, Object opening) {
            if (count < t.length) {
                t[count] = at;
                window[count] = opening;
                count++;
            }
        }
    }

    /** Trace a->b. Returns true if something was hit (hit filled). */
    public static boolean trace(V3 a, V3 b, WorldQuery world, Hit hit,
                                Crossings crossings) {
        // Cleared first because each hit kind sets only some fields. For example, a tree hit
        // leaves nu at the zero written here.
        hit.clear();
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double du = b.u - a.u;
        // floor maps negative coordinates to the right tile, so -0.3 goes to -1 rather than 0.
        int tx = (int) Math.floor(a.x);
        int ty = (int) Math.floor(a.y);
        int tz = BallisticsUnits.levelOf(a.u);
        int sx = dx > 0 ? 1 : (dx < 0 ? -1 : 0);
        int sy = dy > 0 ? 1 : (dy < 0 ? -1 : 0);
        int su = du > 0 ? 1 : (du < 0 ? -1 : 0);

        // Parameter at which the ray reaches the next x boundary. Example: a.x=2.3, dx=2 gives
        // tx=2, tMaxX=(3-2.3)/2=0.35 and tdx=0.5, so the following x boundary is at 0.85.
        double tMaxX = sx != 0 ? (((sx > 0 ? tx + 1 : tx) - a.x) / dx)
                               : Double.POSITIVE_INFINITY;
        double tMaxY = sy != 0 ? (((sy > 0 ? ty + 1 : ty) - a.y) / dy)
                               : Double.POSITIVE_INFINITY;
        // Level boundaries lie at multiples of LEVEL_HEIGHT, so the u step is scaled by it.
        double tMaxU = su != 0 ? (((su > 0 ? tz + 1 : tz)
            * LEVEL_HEIGHT - a.u) / du)
            : Double.POSITIVE_INFINITY;
        double tdx = sx != 0 ? 1.0 / Math.abs(dx) : Double.POSITIVE_INFINITY;
        double tdy = sy != 0 ? 1.0 / Math.abs(dy) : Double.POSITIVE_INFINITY;
        double tdu = su != 0 ? LEVEL_HEIGHT / Math.abs(du)
                             : Double.POSITIVE_INFINITY;

        double t = 0;
        for (int step = 0; step < MAX_STEPS; step++) {
            if (tz < MIN_LEVEL || tz > MAX_LEVEL) {
                return hit(hit, HIT_VOID, t, a, b, tx, ty, tz);
            }
            // Exit parameter of the current cell, capped at the segment end. The feature test
            // below covers only [t, next].
            double next = Math.min(Math.min(tMaxX, tMaxY),
                Math.min(tMaxU, 1.0));

            // Tile features are continuous hit candidates, not cell-boundary
            // events. A graze through a block's corner therefore cannot clear
            // what a direct shot through its center would hit.
            int cell = world.cell(tx, ty, tz);
            if (cell != WorldQuery.CELL_EMPTY) {
                double ft = cellFeature(cell, a, dx, dy, du, tx, ty, tz,
                    t, next);
                if (ft >= 0) {
                    int kind = cell == WorldQuery.CELL_TREE
                        ? HIT_TREE : HIT_FURNITURE;
                    hit(hit, kind, ft, a, b, tx, ty, tz);
                    featureNormal(hit, cell, dx, dy, du, tx, ty, tz);
                    return true;
                }
            }

            // This comes after the feature test, so features in the final cell are still checked.
            if (next >= 1.0) return false;
            // On ties x advances before y and y before u. The other axis then crosses on the next
            // step with a zero-length interval.
            if (tMaxX <= tMaxY && tMaxX <= tMaxU) {
                t = tMaxX;
                int e = world.edge(tx, ty, tz, sx, 0);
                // Edge height is measured from the floor of the current level.
                if (edgeStops(e, world, a.u + du * t
                    - tz * LEVEL_HEIGHT, t, crossings)) {
                    // The normal points back against the step direction.
                    return hitN(hit, e == WorldQuery.EDGE_LOW
                        ? HIT_LOW : HIT_WALL, t, a, b, tx, ty, tz,
                        -sx, 0, 0, sx, 0);
                }
                tx += sx;
                // Unlisted tiles below level 0 are treated as walls.
                if (tz < 0 && !world.exists(tx, ty, tz)) {
                    // The tile reported is the one being left, not the missing tile.
                    return hitN(hit, HIT_WALL, t, a, b, tx - sx, ty, tz,
                        -sx, 0, 0, sx, 0);
                }
                tMaxX += tdx;
            } else if (tMaxY <= tMaxU) {
                t = tMaxY;
                int e = world.edge(tx, ty, tz, 0, sy);
                if (edgeStops(e, world, a.u + du * t
                    - tz * LEVEL_HEIGHT, t, crossings)) {
                    return hitN(hit, e == WorldQuery.EDGE_LOW
                        ? HIT_LOW : HIT_WALL, t, a, b, tx, ty, tz,
                        0, -sy, 0, 0, sy);
                }
                ty += sy;
                if (tz < 0 && !world.exists(tx, ty, tz)) {
                    return hitN(hit, HIT_WALL, t, a, b, tx, ty - sy, tz,
                        0, -sy, 0, 0, sy);
                }
                tMaxY += tdy;
            } else {
                t = tMaxU;
                // Going up tests the floor of the level above as a ceiling. Going down tests the
                // floor of the current level.
                if (su > 0) {
                    if (world.solidFloor(tx, ty, tz + 1)) {
                        return hitN(hit, HIT_CEILING, t, a, b, tx, ty, tz,
                            0, 0, -1, 0, 0);
                    }
                } else {
                    if (world.solidFloor(tx, ty, tz)) {
                        return hitN(hit, HIT_FLOOR, t, a, b, tx, ty, tz,
                            0, 0, 1, 0, 0);
                    }
                }
                tz += su;
                tMaxU += tdu;
            }
        }
        // Step budget exhausted.
        return hit(hit, HIT_VOID, t, a, b, tx, ty, tz);
    }

    /** Whether an edge stops the ray at height u above the level floor. */
    private static boolean edgeStops(int edge, WorldQuery world,
                                     double u, double t,
                                     Crossings crossings) {
        return switch (edge) {
            case WorldQuery.EDGE_SOLID -> true;
            case WorldQuery.EDGE_WINDOW -> {
                // Passes only between the sill and the opening top, bounds inclusive, and records
                // the crossing.
                if (!(u < PzWorld.WINDOW_SILL) && !(u > PzWorld.OPENING_TOP)) {
                    if (crossings != null) {
                        // lastWindow refers to the edge query made just before this call, so
                        // nothing may query the world in between.
                        crossings.add(t, world.lastWindow());
                    }
                    yield false;
                }
                yield true;
            }
            // A low edge stops only rays below the configured obstacle height.
            case WorldQuery.EDGE_LOW -> u < BallisticsConfig.LOW_OBSTACLE_HEIGHT;
            // A frame stops outside the opening band, and a doorway stops only above its top.
            case WorldQuery.EDGE_FRAME -> u < PzWorld.WINDOW_SILL || u > PzWorld.OPENING_TOP;
            case WorldQuery.EDGE_DOORWAY -> u > PzWorld.OPENING_TOP;
            default -> false;
        };
    }

    private static boolean hit(Hit h, int kind, double t, V3 a, V3 b,
                               int tx, int ty, int tz) {
        h.kind = kind;
        // Clamping keeps the contact point on the segment even for boundary parameters that fall
        // outside [0,1].
        h.t = Math.max(0.0, Math.min(1.0, t));
        h.point.lerp(a, b, h.t);
        h.tileX = tx;
        h.tileY = ty;
        h.tileZ = tz;
        return true;
    }

    private static boolean hitN(Hit h, int kind, double t, V3 a, V3 b,
                                int tx, int ty, int tz,
                                double nx, double ny, double nu,
                                int edgeDx, int edgeDy) {
        hit(h, kind, t, a, b, tx, ty, tz);
        h.nx = nx;
        h.ny = ny;
        h.nu = nu;
        h.edgeDx = edgeDx;
        h.edgeDy = edgeDy;
        return true;
    }

    /** Sets the contact normal for a tree or furniture hit. */
    private static void featureNormal(Hit hit, int cell, double dx, double dy,
                                      double du, int tx, int ty, int tz) {
        V3 p = hit.point;
        if (cell == WorldQuery.CELL_TREE) {
            // Radial normal from the trunk axis; falls back to the reversed
            // ray direction, then to a vertical normal.
            double nx = p.x - (tx + 0.5);
            double ny = p.y - (ty + 0.5);
            double len = Math.hypot(nx, ny);
            if (len < 1e-9) {
                nx = -dx;
                ny = -dy;
                len = Math.hypot(nx, ny);
            }
            if (len < 1e-9) {
                hit.nu = du > 0 ? -1 : 1;
                return;
            }
            hit.nx = nx / len;
            hit.ny = ny / len;
            return;
        }
        // Box face closest to the contact point among faces facing the ray.
        double minU = tz * LEVEL_HEIGHT;
        double maxU = minU + (cell == WorldQuery.CELL_SOLID
            ? SOLID_HEIGHT : LOW_SOLID_HEIGHT);
        double minX = tx + FURNITURE_INSET;
        double maxX = tx + 1 - FURNITURE_INSET;
        double minY = ty + FURNITURE_INSET;
        double maxY = ty + 1 - FURNITURE_INSET;
        double best = Double.POSITIVE_INFINITY;
        double d;
        // Only faces that oppose the ray compete. On equal distances the earlier check wins: x,
        // then y, then top, then bottom.
        if (dx > 0 && (d = Math.abs(p.x - minX)) < best) {
            best = d;
            hit.nx = -1; hit.ny = 0; hit.nu = 0;
        }
        if (dx < 0 && (d = Math.abs(p.x - maxX)) < best) {
            best = d;
            hit.nx = 1; hit.ny = 0; hit.nu = 0;
        }
        if (dy > 0 && (d = Math.abs(p.y - minY)) < best) {
            best = d;
            hit.nx = 0; hit.ny = -1; hit.nu = 0;
        }
        if (dy < 0 && (d = Math.abs(p.y - maxY)) < best) {
            best = d;
            hit.nx = 0; hit.ny = 1; hit.nu = 0;
        }
        // A descending ray can only strike the top face.
        if (du < 0 && (d = Math.abs(p.u - maxU)) < best) {
            best = d;
            hit.nx = 0; hit.ny = 0; hit.nu = 1;
        }
        if (du > 0 && (d = Math.abs(p.u - minU)) < best) {
            hit.nx = 0; hit.ny = 0; hit.nu = -1;
        }
    }

    private static double cellFeature(int cell, V3 a, double dx,
                                      double dy, double du, int tx, int ty,
                                      int tz, double t0, double t1) {
        double zBase = tz * LEVEL_HEIGHT;
        if (cell == WorldQuery.CELL_TREE) {
            return cylinder(a, dx, dy, du, tx + 0.5, ty + 0.5, TREE_RADIUS,
                zBase, zBase + TREE_HEIGHT, t0, t1);
        }
        // Furniture collision can be switched off in the config.
        if (!BallisticsConfig.furnitureCollision) return -1;
        double height = cell == WorldQuery.CELL_SOLID
            ? SOLID_HEIGHT : LOW_SOLID_HEIGHT;
        return box(a, dx, dy, du, tx + FURNITURE_INSET,
            ty + FURNITURE_INSET, zBase, tx + 1 - FURNITURE_INSET,
            ty + 1 - FURNITURE_INSET, zBase + height, t0, t1);
    }

    /**
     * Solves for t where the horizontal distance from the ray to the axis equals r. The height
     * range u0..u1 is then checked only at the entry parameter. Example: ox=-1, oy=0, dx=2, dy=0,
     * r=0.18 gives disc=0.5184, near=0.41 and far=0.59.
     */
    static double cylinder(V3 a, double dx, double dy, double du,
                           double cx, double cy, double r, double u0,
                           double u1, double t0, double t1) {
        double ox = a.x - cx;
        double oy = a.y - cy;
        double a2 = dx * dx + dy * dy;
        double first;
        // A vertical ray hits at t0 if it starts inside the disk, and otherwise never.
        if (a2 < 1e-12) {
            if (ox * ox + oy * oy > r * r) return -1;
            first = t0;
        } else {
            double b = 2 * (ox * dx + oy * dy);
            double c = ox * ox + oy * oy - r * r;
            double disc = b * b - 4 * a2 * c;
            if (disc < 0) return -1;
            double s = Math.sqrt(disc);
            double near = (-b - s) / (2 * a2);
            double far = (-b + s) / (2 * a2);
            // The inside interval [near, far] does not overlap this cell's span.
            if (far < t0 || near > t1) return -1;
            // A ray that starts inside the trunk reports the cell entry t0.
            first = Math.max(near, t0);
        }
        double u = a.u + du * first;
        if (u < u0 || u > u1 || first > t1) return -1;
        return first;
    }

    /**
     * Slab intersection: each axis narrows [lo, hi] from [t0, t1], and lo is the entry parameter.
     */
    static double box(V3 a, double dx, double dy, double du,
                      double minX, double minY, double minU,
                      double maxX, double maxY, double maxU,
                      double t0, double t1) {
        double lo = t0;
        double hi = t1;
        // A ray parallel to a slab either stays within it or misses the box.
        if (Math.abs(dx) < 1e-12) {
            if (a.x < minX || a.x > maxX) return -1;
        } else {
            double a0 = (minX - a.x) / dx;
            double a1 = (maxX - a.x) / dx;
            lo = Math.max(lo, Math.min(a0, a1));
            hi = Math.min(hi, Math.max(a0, a1));
            if (lo > hi) return -1;
        }
        if (Math.abs(dy) < 1e-12) {
            if (a.y < minY || a.y > maxY) return -1;
        } else {
            double a0 = (minY - a.y) / dy;
            double a1 = (maxY - a.y) / dy;
            lo = Math.max(lo, Math.min(a0, a1));
            hi = Math.min(hi, Math.max(a0, a1));
            if (lo > hi) return -1;
        }
        if (Math.abs(du) < 1e-12) {
            if (a.u < minU || a.u > maxU) return -1;
        } else {
            double a0 = (minU - a.u) / du;
            double a1 = (maxU - a.u) / du;
            lo = Math.max(lo, Math.min(a0, a1));
            hi = Math.min(hi, Math.max(a0, a1));
            if (lo > hi) return -1;
        }
        return lo;
    }

    private WorldCollision() {}
}
