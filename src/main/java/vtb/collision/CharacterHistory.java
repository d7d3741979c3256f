package vtb.collision;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.iso.IsoCell;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;

/**
 * Per-character position history, recorded around the local player and read back to rewind a
 * character to an earlier time.
 *
 * <b>Usage:</b> {@code CharacterHistory.offset(...);}
 */
public final class CharacterHistory {
    private CharacterHistory() {}

    /** Hard cap on how far {@link #offset} rewinds. */
    public static final long MAX_REWIND_NANOS = 500_000_000L;
    /**
     * Each record() call adds one sample. Once 48 are stored, the oldest is overwritten.
     */
    private static final int SAMPLES = 48;
    private static final long FORGET_NANOS = 2_000_000_000L;  // gone this long: drop it
    private static final double RANGE = 130.0;                // recording radius around the origin

    /** Bounded ring of recent places and times. */
    private static final class Track {
        final long[] t = new long[SAMPLES];
        final float[] x = new float[SAMPLES], y = new float[SAMPLES], z = new float[SAMPLES];
        final float[] ang = new float[SAMPLES]; // rendered turn angle; NaN = unavailable
        /**
         * head starts at -1 so that the first add() lands in slot 0.
         */
        int head = -1, n;
        long seen;

        void add(long tc, float tx, float ty, float tz, float ta) {
            head = (head + 1) % SAMPLES;
            t[head] = tc; x[head] = tx; y[head] = ty; z[head] = tz; ang[head] = ta;
            if (n < SAMPLES) n++;
            seen = tc;
        }
    }

    // Identity map: characters carry no useful equals/hashCode and must not be collapsed.
    private static final Map<IsoGameCharacter, Track> tracks = new IdentityHashMap<>();
    /**
     * Starts at 0, so the first record() call also prunes.
     */
    private static long lastPrune;

    // Time of the latest snapshot; seenFor treats it as stale after SNAPSHOT_STALE_NANOS.
    private static volatile long snapshotNanos;
    /**
     * A snapshot older than 300 ms gives no rewind time.
     */
    private static final long SNAPSHOT_STALE_NANOS = 300_000_000L;

    /** Stamps now as latest snapshot and records characters around the given one. */
    public static void noteSnapshot(long now, IsoGameCharacter local) {
        // Stamped even when nothing can be recorded, so seenFor may return a time while no tracks
        // exist.
        snapshotNanos = now;
        if (local == null || IsoWorld.instance == null) return;
        record(IsoWorld.instance.getCell(), local.getX(), local.getY(), now);
    }

    /** True while a snapshot arrived within the last second; otherwise drops the history. */
    public static boolean wanted(long now) {
        final long s = snapshotNanos;
        // 0 means no snapshot has ever arrived. Once snapshots stop for more than 1 s, all tracks
        // are dropped so that stale history is never read.
        if (s != 0L && now - s <= 1_000_000_000L) return true;
        if (!tracks.isEmpty()) tracks.clear();
        return false;
    }

    /** Snapshot time if the shooter is the first local player and the snapshot is fresh; else 0L. */
    public static long seenFor(IsoPlayer p, long now) {
        // Only players[0] qualifies. Any other local player gets 0.
        if (p == null || p != IsoPlayer.players[0] || !p.isLocalPlayer()) return 0L;
        final long s = snapshotNanos;
        // Rejects snapshots older than 300 ms, and ones stamped later than now.
        if (s <= 0L || now - s > SNAPSHOT_STALE_NANOS || s > now) return 0L;
        return s;
    }

    /** Records each nearby character's position at {@code now}, pruning stale entries. */
    public static void record(IsoCell cell, double ox, double oy, long now) {
        if (cell == null) return;
        // Squared distances avoid a sqrt. A radius of 130 gives a limit of 16900.
        final double limitSq = RANGE * RANGE;
        for (IsoMovingObject o : cell.getObjectList()) {
            if (!(o instanceof IsoGameCharacter c)) continue;
            final float px = c.getX(), py = c.getY();
            final double dx = px - ox, dy = py - oy;
            // Characters out of range are not sampled. Their existing tracks stay until pruning
            // removes them.
            if (dx * dx + dy * dy > limitSq) continue;
            Track tr = tracks.get(c);
            if (tr == null) tracks.put(c, tr = new Track());
            tr.add(now, px, py, c.getZ(), angleOf(c));
        }
        // Prunes at most once per second.
        if (now - lastPrune > 1_000_000_000L) {
            lastPrune = now;
            final Iterator<Track> it = tracks.values().iterator();
            while (it.hasNext()) if (now - it.next().seen > FORGET_NANOS) it.remove();
        }
    }

    /** Drops all recorded history. */
    public static void clear() {
        tracks.clear();
    }

    /** Rendered turn angle, or NaN when the animation isn't up; guarded because it is rig-dependent. */
    public static float angleOf(IsoGameCharacter c) {
        try {
            final AnimationPlayer anim =
                    c.hasAnimationPlayer() ? c.getAnimationPlayer() : null;
            return anim != null ? anim.getRenderedAngle() : Float.NaN;
        } catch (RuntimeException e) {
            return Float.NaN;
        }
    }

    /** Signed shortest turn between two angles, within [-PI, PI]. */
    public static double angleDelta(double now, double then) {
        // For example, now=3.0 and then=-3.0 give d=6.0, which becomes 6.0-2π ≈ -0.283.
        double d = now - then;
        while (d > Math.PI) d -= 2 * Math.PI;
        while (d < -Math.PI) d += 2 * Math.PI;
        return d;
    }

    /**
     * Fills out[0..2] with the character's position at {@code atNanos} (clamped to
     * {@link #MAX_REWIND_NANOS} back) relative to its current position, and out[3], if present,
     * with the turn since then (0 when no angle is known). Lerps between the samples bracketing
     * that time. Missing or implausible history returns false with everything zeroed.
     */
    public static boolean offset(IsoGameCharacter c, long atNanos, long now, double[] out) {
        // Zeroed first, so every early false return leaves zeros in out.
        out[0] = out[1] = out[2] = 0;
        if (out.length > 3) out[3] = 0;
        // A time of 0 or less means there is none. A time at or after now has nothing to rewind.
        if (atNanos <= 0 || atNanos >= now) return false;
        final Track tr = tracks.get(c);
        if (tr == null || tr.n == 0) return false;
        // Clamp example: with now=1.0 s and atNanos=0.2 s, the 0.8 s lookback becomes 0.5 s, so
        // at=0.5 s.
        long at = now - atNanos;
        if (at > MAX_REWIND_NANOS) at = MAX_REWIND_NANOS;
        at = now - at;
        // Walk back from the newest sample until `newer` is the first sample at or before `at`;
        // `older` is then the sample just after it in time.
        int newer = tr.head, r;
        int older = -1;
        for (r = 0; r < tr.n && tr.t[newer] > at; r++) {
            older = newer;
            newer = (newer - 1 + SAMPLES) % SAMPLES;
            // Every stored sample is later than `at`. -1 marks that case for the branch below.
            if (r == tr.n - 1) newer = -1;
        }
        final double hx, hy, hz, hang;
        // With `newer` at -1, `older` holds the oldest stored sample; with `older` at -1, `newer`
        // is the newest.
        if (newer < 0 || older < 0) {
            // `at` predates our whole window or follows it; the nearest end sample is all we have.
            final int only = newer < 0 ? older : newer;
            hx = tr.x[only]; hy = tr.y[only]; hz = tr.z[only];
            hang = tr.ang[only];
        } else {
            final long span = tr.t[older] - tr.t[newer];
            // For example, newer at t=100 and older at t=200 with at=150 give frac=0.5. The span
            // guard avoids dividing by zero for equal timestamps.
            final double frac = span > 0 ? (double) (at - tr.t[newer]) / span : 0;
            hx = tr.x[newer] + (tr.x[older] - tr.x[newer]) * frac;
            hy = tr.y[newer] + (tr.y[older] - tr.y[newer]) * frac;
            hz = tr.z[newer] + (tr.z[older] - tr.z[newer]) * frac;
            // No angle on either side of the turn, no turn to claim.
            hang = !Float.isNaN(tr.ang[newer]) && !Float.isNaN(tr.ang[older])
                    ? tr.ang[newer] + angleDelta(tr.ang[older], tr.ang[newer]) * frac
                    : Double.NaN;
        }
        out[0] = hx - c.getX();
        out[1] = hy - c.getY();
        out[2] = hz - c.getZ();
        if (out.length > 3) {
            final float nowAng = angleOf(c);
            // Like the position offsets, the turn is the angle then minus the angle now.
            out[3] = !Double.isNaN(hang) && !Float.isNaN(nowAng)
                    ? angleDelta(hang, nowAng) : 0;
        }
        // Sanity bound: more than 3 tiles horizontally or 0.75 vertically is discarded.
        if (out[0] * out[0] + out[1] * out[1] > 9.0 || Math.abs(out[2]) > 0.75) {
            // A rejected position also discards the turn.
            out[0] = out[1] = out[2] = 0;
            if (out.length > 3) out[3] = 0;
            return false;
        }
        return true;
    }

    /** Formats the offset and lookback for debug output, or "none". */
    public static String describe(IsoGameCharacter c, long shotNanos, long now) {
        final double[] o = new double[4];
        if (c == null || !offset(c, shotNanos, now, o)) return "none";
        // The reported milliseconds are the requested lookback, which can exceed the 500 ms
        // actually applied.
        return String.format("(%.3f, %.3f) turn %.1fdeg, %.0fms back",
            o[0], o[1], Math.toDegrees(o[3]), (now - shotNanos) / 1e6);
    }

    static void put(IsoGameCharacter c, long tc, float x, float y, float z) {
        // These samples have no angle, so offset reports no turn across them.
        put(c, tc, x, y, z, Float.NaN);
    }

    /** Plants a sample directly, bypassing the recording tick. */
    static void put(IsoGameCharacter c, long tc, float x, float y, float z, float ang) {
        // Skips the range check and the prune timer that record() applies.
        Track tr = tracks.get(c);
        if (tr == null) tracks.put(c, tr = new Track());
        tr.add(tc, x, y, z, ang);
    }

}
