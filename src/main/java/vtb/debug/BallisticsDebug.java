package vtb.debug;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.aiming.ViewpointBridge;
import vtb.config.BallisticsConfig;
import vtb.projectile.BallisticProjectile;

import zombie.debug.LineDrawer;

/**
 * In-game debug visualization.
 *
 * Lines are stored in world space (x, y, height in meters) with an expiry time and drawn
 * through the engine's {@link LineDrawer}; they linger for
 * BallisticsConfig.debugLifetime seconds. {@link #capture} additionally builds
 * camera-relative snapshots of these lines and of projectile traces.
 */
public final class BallisticsDebug {

    /**
     * Once 4096 lines are stored, each new line evicts one existing line.
     */
    private static final int MAX_LINES = 4096;

    /** 10 floats per line: two endpoints (x, y, height m) and RGBA; expiry in System.nanoTime. */
    private static final float[] lines = new float[MAX_LINES * 10];
    /**
     * Parallel to lines: index i here belongs to floats i*10 .. i*10+9.
     */
    private static final long[] expiry = new long[MAX_LINES];
    private static int count;

    /** Camera-relative line snapshots made by capture; weakly keyed. */
    static final Map<Object, float[]> snapshots =
            Collections.synchronizedMap(new WeakHashMap<>());
    /** Ballistic trace visual, in meters of travel. */
    static final double TRACE_START = 2.0;        // travel before the trace shows
    static final double TRACE_FADE_IN = 3.0;      // travel after TRACE_START until full alpha
    static final double TRACE_LENGTH = 2.6;       // visible length once faded in (m)
    static final double TRACE_ALPHA = 1.4;        // brightness at fade-in (x bulletTrace)
    private BallisticsDebug() {
    }

    /** True if any debug drawing is switched on. */
    public static boolean enabled() {
        // Only these three flags count; debugNetwork does not enable drawing.
        return BallisticsConfig.debugTrajectories
                || BallisticsConfig.debugImpacts
                || BallisticsConfig.debugHitboxes;
    }

    /** A world-space line; endpoints are (x, y, heightMeters). */
    public static void line(V3 a, V3 b, float r, float g, float blue, float alpha) {
        // V3.u is the height in meters; it is converted to levels only when drawn.
        line(a.x, a.y, a.u, b.x, b.y, b.u, r, g, blue, alpha,
                BallisticsConfig.debugLifetime);
    }

    /**
     * Synchronized on the class, the same lock taken by tick, clear and the block in capture.
     */
    public static synchronized void line(double ax, double ay, double au,
                                         double bx, double by, double bu,
                                         float r, float g, float blue, float alpha,
                                         double lifetimeSeconds) {
        // Slot 0 is evicted. After earlier swap-removals it is not necessarily the oldest line.
        if (count >= MAX_LINES) {
            drop(0); // full: make room
        }
        int o = count * 10;
        lines[o] = (float) ax;
        lines[o + 1] = (float) ay;
        lines[o + 2] = (float) au;
        lines[o + 3] = (float) bx;
        lines[o + 4] = (float) by;
        lines[o + 5] = (float) bu;
        lines[o + 6] = r;
        lines[o + 7] = g;
        lines[o + 8] = blue;
        lines[o + 9] = alpha;
        // For example, 4.0 s becomes 4,000,000,000 ns after now.
        expiry[count] = System.nanoTime() + (long) (lifetimeSeconds * 1.0E9);
        count++;
    }

    /** A small axis cross (impact marker) around a world-space point. */
    public static void point(V3 at, double size, float r, float g, float blue) {
        // The size is the full arm length. For example, size 0.2 gives arms from -0.1 to +0.1 on
        // x, y and height.
        double s = size * 0.5;
        double time = BallisticsConfig.debugLifetime;
        line(at.x - s, at.y, at.u, at.x + s, at.y, at.u, r, g, blue, 1.0F, time);
        line(at.x, at.y - s, at.u, at.x, at.y + s, at.u, r, g, blue, 1.0F, time);
        line(at.x, at.y, at.u - s, at.x, at.y, at.u + s, r, g, blue, 1.0F, time);
    }

    // Removes an entry by moving the last one into its slot.
    private static void drop(int index) {
        // Swap-remove: constant time, but the order of entries is not kept.
        count--;
        if (index != count) {
            System.arraycopy(lines, count * 10, lines, index * 10, 10);
            expiry[index] = expiry[count];
        }
    }

    /**
     * Expire old lines and, unless {@code cleanup} is set, feed the rest to the engine's
     * line list.
     */
    public static synchronized void tick(boolean cleanup) {
        long now = System.nanoTime();
        // Walking backwards matters: drop moves the last entry into slot i, and that entry has
        // already been checked.
        for (int i = count - 1; i >= 0; i--) {
            if (expiry[i] < now) {
                drop(i);
            }
        }
        // Even with cleanup set, expired lines are still removed above.
        if (cleanup || count <= 0) {
            return;
        }
        try {
            for (int i = 0; i < count; i++) {
                int o = i * 10;
                // Only the heights are converted from meters to levels; x and y are passed through
                // unchanged.
                LineDrawer.addLine(
                        lines[o], lines[o + 1],
                        (float) BallisticsUnits.metersToLevels(lines[o + 2]),
                        lines[o + 3], lines[o + 4],
                        (float) BallisticsUnits.metersToLevels(lines[o + 5]),
                        lines[o + 6], lines[o + 7], lines[o + 8], lines[o + 9]);
            }
        } catch (RuntimeException error) {
            Log.errorOnce("iso debug lines", error);
        }
    }

    public static boolean hasSnapshots() {
        return !snapshots.isEmpty();
    }

    /** Drop all lines and snapshots. */
    public static synchronized void clear() {
        // The old floats stay in the arrays but lie past count, so they are never read.
        count = 0;
        snapshots.clear();
    }

    /**
     * Stores a camera-relative snapshot under {@code key}: the current debug lines plus a
     * trace line for each shown projectile. Removes the entry when there is nothing to show.
     */
    public static void capture(Object key, float originX, float originY,
                               float originLevel,
                               ArrayList<BallisticProjectile> mine,
                               ArrayList<BallisticProjectile> foreign) {
        // A null key stores nothing and leaves existing snapshots unchanged.
        if (key == null) {
            return;
        }
        // ballistic trace: tracer rounds always show; other own rounds only with
        // bulletTrace on and past TRACE_START
        double trace = BallisticsConfig.bulletTrace;
        // This count must pass the same filter as the loop below, or writes run past the end of
        // snap.
        int traceCount = 0;
        for (int i = 0; i < mine.size(); i++) {
            BallisticProjectile traced = mine.get(i);
            if (traced.tracer || (trace > 0.0 && traced.traveled > TRACE_START)) {
                traceCount++;
            }
        }
        // All foreign rounds are counted, but only the tracers among them are written. Unused
        // trailing slots stay zero, with alpha 0.
        int cap = traceCount + foreign.size();

        float[] snap = null;
        synchronized (BallisticsDebug.class) {
            int trail = count + cap;
            if (trail == 0) {
                snapshots.remove(key);
                return;
            }
            snap = new float[trail * 10];
            // Heights in the snapshot are relative to the player's level, in meters.
            double originMeters = BallisticsUnits.levelsToMeters(originLevel);
            for (int e = 0; e < count; e++) {
                int o = e * 10;
                // Debug lines fill the first count slots at the same offsets they have in lines.
                toRender(lines, o, snap, o, originX, originY, originMeters);
            }
            // Projectile traces are appended after the debug lines.
            int s = count;
            int tracers = mine.size() + foreign.size();
            for (int t = 0; t < tracers; t++) {
                BallisticProjectile b = (t < mine.size())
                        ? mine.get(t) : foreign.get(t - mine.size());
                boolean isTracer = b.tracer;
                if (!isTracer && trace <= 0.0) continue;
                // other players' rounds only show as tracers
                if (!isTracer && (t >= mine.size()
                        || b.traveled <= BallisticsDebug.TRACE_START)) continue;
                // The floor of 1 m/s avoids dividing by zero for a stalled round. Above it,
                // velocity/speed is the unit direction of travel.
                double speed = Math.max(1.0, b.speed());
                // Tracers draw up to 4 m. Other rounds draw up to TRACE_LENGTH beyond TRACE_START;
                // for example, traveled 3.5 gives 1.5 m and traveled 10 gives 2.6 m.
                double length = isTracer
                        ? Math.min(4.0, b.traveled)
                        : Math.min(BallisticsDebug.TRACE_LENGTH, b.traveled - BallisticsDebug.TRACE_START);
                int o = s * 10;
                double traceX = b.position.x - b.velocity.x / speed * length;
                double traceY = b.position.y - b.velocity.y / speed * length;
                // line from `length` meters behind the projectile to its position
                snap[o] = (float) (originX - traceX);
                snap[o + 1] = (float) (b.position.u - b.velocity.u / speed * length
                        + ViewpointBridge.lift(traceX, traceY) - originMeters);
                snap[o + 2] = (float) (originY - traceY);
                snap[o + 3] = (float) (originX - b.position.x);
                snap[o + 4] = (float) (b.position.u
                        + ViewpointBridge.lift(b.position.x, b.position.y) - originMeters);
                snap[o + 5] = (float) (originY - b.position.y);
                if (isTracer) {
                    snap[o + 6] = 1.0F;
                    snap[o + 7] = 0.85F;
                    snap[o + 8] = 0.5F;
                    snap[o + 9] = 0.9F;
                } else {
                    // For example, traveled 3.5 with bulletTrace 0.35 gives fade 0.5 and alpha
                    // 1.4*0.35*0.5 = 0.245. At full fade the alpha is 0.49, and it is capped at
                    // 0.9.
                    double fade = Math.min(1.0, (b.traveled - BallisticsDebug.TRACE_START)
                            / BallisticsDebug.TRACE_FADE_IN);
                    // untraced ballistic trace; alpha fades in with travel
                    snap[o + 6] = 0.95F;
                    snap[o + 7] = 0.95F;
                    snap[o + 8] = 0.9F;
                    snap[o + 9] = (float) Math.min(0.9, BallisticsDebug.TRACE_ALPHA * trace * fade);
                }
                s++;
            }
        }
        // Stored outside the class lock; the map is synchronized on its own. The entry goes away
        // once the key is no longer strongly referenced.
        snapshots.put(key, snap);
    }

    /** World-space line -> camera-relative coordinates (x, height, y per endpoint). */
    private static void toRender(float[] world, int w, float[] rendered, int r,
                                 float originX, float originY, double originMeters) {
        // x and y are mirrored as origin minus world. Height gets the same lift as trace lines and
        // the player's level subtracted.
        rendered[r]     = (float) (originX - world[w]);
        rendered[r + 1] = (float) (world[w + 2]
                + ViewpointBridge.lift(world[w], world[w + 1]) - originMeters);
        rendered[r + 2] = (float) (originY - world[w + 1]);
        rendered[r + 3] = (float) (originX - world[w + 3]);
        rendered[r + 4] = (float) (world[w + 5]
                + ViewpointBridge.lift(world[w + 3], world[w + 4]) - originMeters);
        rendered[r + 5] = (float) (originY - world[w + 4]);
        // RGBA is copied through unchanged.
        System.arraycopy(world, w + 6, rendered, r + 6, 4);
    }

}
