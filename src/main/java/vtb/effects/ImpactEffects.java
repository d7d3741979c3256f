/*
 * Keeps one shared store of bullet holes and debris particles for world impacts, without altering
 * world blocks. A local impact() or a replayed remote() packet reaches spawn(), which settles a
 * unit surface normal, writes one hole into a ring buffer and bursts particles into flat parallel
 * arrays. Each frame() call then advances the particles, retires expired or unsupported holes a
 * few slots at a time, and packs a viewer-relative float array into snapshots for rendering. The
 * instance arrays are not synchronised, while the settings are static volatiles and snapshots is a
 * synchronised weak map. Local impacts can be queued, drained by takeForNetwork() at most every
 * 100 ms, and replayed elsewhere through remote().
 */
package vtb.effects;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;

import vtb.BallisticsUnits;
import vtb.V3;
import vtb.aiming.ViewpointBridge;
import vtb.api.ObjectHits;
import vtb.collision.PzWorld;
import vtb.collision.WorldCollision;
import vtb.collision.WorldQuery;
import vtb.config.BallisticsConfig;
import vtb.weapon.BallisticProfile;

import zombie.iso.IsoGridSquare;

/**
 * World-side procedural damage layer.
 *
 * <p>World geometry stays undamaged; impact evidence lives here as fixed-capacity
 * holes plus pooled, material-coloured debris, packed per viewer into flat float
 * arrays for rendering.</p>
 */
public final class ImpactEffects {
    /**
     * Single shared instance, because the constructor is private.
     */
    public static final ImpactEffects INSTANCE = new ImpactEffects();

    /**
     * Runtime settings. Wherever they are read, maxHoles is clamped to HARD_MAX_HOLES, holeMinutes
     * is raised to at least 0.5 and a negative debrisAmount counts as zero.
     */
    public static volatile boolean enabled = true;
    public static volatile int maxHoles = 400;
    public static volatile double holeMinutes = 30.0;
    public static volatile double debrisAmount = 1.0;

    /**
     * Fixed length of every hole array; maxHoles can only use a prefix of it.
     */
    static final int HARD_MAX_HOLES = 2000;
    static final int MAX_PARTICLES = 3000;
    static final double DRAW_DISTANCE = 90.0;
    /**
     * Holes are placed 4 mm out along the surface normal.
     */
    static final double SURFACE_OFFSET = 0.004;
    static final double G = BallisticsConfig.GRAVITY;

    // ── Persistent surface holes. All caches are fixed capacity and reused. ───
    final double[] hx = new double[HARD_MAX_HOLES], hy = new double[HARD_MAX_HOLES], hu = new double[HARD_MAX_HOLES];
    /**
     * Parallel per-hole arrays indexed by ring slot. A slot is live while hBorn is non-zero and
     * hSize is positive.
     */
    final float[] hnx = new float[HARD_MAX_HOLES], hny = new float[HARD_MAX_HOLES], hnu = new float[HARD_MAX_HOLES];
    final float[] hSize = new float[HARD_MAX_HOLES], hCore = new float[HARD_MAX_HOLES], hSeed = new float[HARD_MAX_HOLES];
    final byte[] hFamily = new byte[HARD_MAX_HOLES], hKind = new byte[HARD_MAX_HOLES];
    final int[] hTx = new int[HARD_MAX_HOLES], hTy = new int[HARD_MAX_HOLES], hTz = new int[HARD_MAX_HOLES];
    final byte[] hEdx = new byte[HARD_MAX_HOLES], hEdy = new byte[HARD_MAX_HOLES];
    final long[] hBorn = new long[HARD_MAX_HOLES];
    /**
     * holeHead is the next slot to overwrite. holeCount counts filled slots up to capacity, not
     * live holes, so expiry never lowers it; only clear() resets it.
     */
    int holeHead, holeCount;
    /**
     * Rotating slot index for the amortised validation in expireAndValidate, which runs at most
     * every 100 ms.
     */
    private int validateCursor;
    private long lastValidate;

    // ── Debris simulation and render pack (12 floats per particle). ────────────
    static final int P_DUST = 0, P_CHIP = 1, P_SPARK = 2, P_SPLINTER = 3, P_GLINT = 4;
    /**
     * Live particles occupy indices 0 to particleCount - 1. simulate() compacts survivors to the
     * front in their original order.
     */
    final double[] px = new double[MAX_PARTICLES], py = new double[MAX_PARTICLES], pu = new double[MAX_PARTICLES];
    final double[] pvx = new double[MAX_PARTICLES], pvy = new double[MAX_PARTICLES], pvu = new double[MAX_PARTICLES];
    /**
     * Age and lifetime are in seconds. Size grows by pGrow per second for dust only.
     */
    final float[] pAge = new float[MAX_PARTICLES], pLife = new float[MAX_PARTICLES], pSize = new float[MAX_PARTICLES], pGrow = new float[MAX_PARTICLES];
    final float[] pR = new float[MAX_PARTICLES], pG = new float[MAX_PARTICLES], pB = new float[MAX_PARTICLES], pA = new float[MAX_PARTICLES];
    /**
     * pFloor is the height at which a particle bounces, fixed at spawn from the impact's level.
     */
    final float[] pDrag = new float[MAX_PARTICLES], pGrav = new float[MAX_PARTICLES], pFloor = new float[MAX_PARTICLES];
    final byte[] pType = new byte[MAX_PARTICLES];
    int particleCount;
    private long lastNanos;

    private final Random rnd = new Random();
    private final PzWorld world = new PzWorld();
    /**
     * Latest packed array per viewer. Keys are held weakly, so an entry lasts only while its
     * viewer object stays reachable, and each capture replaces the whole array.
     */
    static final Map<Object, float[]> snapshots = Collections.synchronizedMap(new WeakHashMap<Object, float[]>());
    /**
     * A hole entry packs position (3), mirrored normal (3), size, seed, family, fade, core and a
     * zero pad. A particle entry packs position (3), velocity (3), size, RGB, alpha and type.
     */
    static final int HOLE_FLOATS = 12, PARTICLE_FLOATS = 12;
    /**
     * One network impact packs position (3), normal (3), velocity (3), kind, material, calibre and
     * energy.
     */
    static final int NET_FLOATS = 13;

    private ImpactEffects() {}

    /**
     * Create local damage/debris. When {@code queueNet} is true the impact is
     * also queued for {@link #takeForNetwork()}.
     */
    public void impact(V3 world, double nx, double ny, double nu,
                       V3 velocity, int kind, int tx, int ty, int tz,
                       int edx, int edy, int material, BallisticProfile bullet,
                       double energyJ, boolean queueNet) {
        // A void hit never produces holes or debris.
        if (!enabled || world == null || !world.finite() || kind == WorldCollision.HIT_VOID) return;
        // calibreMm falls back to 9 mm when no profile is given.
        double calibre = calibreMm(bullet);
        // Multi-pellet shots get 0.35 of a debris share. The value is read and reset to 1 by the
        // next addDebris call.
        pelletScale = bullet == null ? 1.0 : (bullet.pelletCount > 1 ? 0.35 : 1.0);
        // Passes bindWorld as true, so the hole's tile is sampled for light.
        spawn(world.x, world.y, world.u, nx, ny, nu, velocity.x, velocity.y, velocity.u,
                kind, tx, ty, tz, edx, edy, material, calibre, energyJ, true);
        // Queues even when spawn produced nothing, such as when holes are disabled or the particle
        // pool is full.
        if (queueNet) queue(world, nx, ny, nu, velocity, kind, material, calibre, energyJ);
    }

    /** Debris only: no hole is left and nothing is queued for the network. */
    public void debrisOnly(V3 point, V3 velocity, int tx, int ty, int tz,
                            int material, BallisticProfile bullet, double energyJ) {
        // The flag makes spawn skip addHole. The finally block clears it even if impact throws. A
        // zero normal makes spawn use the reversed velocity as the surface normal.
        skipHole = true;
        try { impact(point, 0, 0, 0, velocity, WorldCollision.HIT_FURNITURE, tx, ty, tz, 0, 0, material, bullet, energyJ, false); }
        finally { skipHole = false; }
    }
    private double pelletScale = 1;
    private boolean skipHole;

    /**
     * Common path for local and replayed impacts. It settles the normal, then adds a hole (unless
     * suppressed) and debris.
     */
    void spawn(double ox, double oy, double ou, double nx, double ny, double nu,
               double vx, double vy, double vu, int kind, int tx, int ty, int tz,
               int edx, int edy, int material, double calibreMm,
               double energyJ, boolean bindWorld) {
        double nl = Math.sqrt(nx * nx + ny * ny + nu * nu);
        // The negated test also catches NaN. With no usable normal, the reversed velocity
        // direction stands in; if both are near zero, nothing spawns.
        if (!(nl > 1e-6)) {
            double vl = Math.sqrt(vx * vx + vy * vy + vu * vu);
            if (!(vl > 1e-6)) return;
            nx = -vx / vl; ny = -vy / vl; nu = -vu / vl;
        } else { nx /= nl; ny /= nl; nu /= nl; }
        int family = ImpactMaterial.family(material);
        // Energy saturates: every impact of 1 J or more gets severity 1, and 0.3 J gives 0.3.
        double severity = clamp(energyJ, 0.05, 1.0);
        // Both callers pass true. The 0.6 branch is a neutral brightness when no world lookup is
        // wanted.
        double light = bindWorld ? lightAt(tx, ty, tz) : 0.6;
        if (!skipHole) addHole(ox, oy, ou, nx, ny, nu, kind, tx, ty, tz,
                edx, edy, family, calibreMm, severity);
        addDebris(ox, oy, ou, nx, ny, nu, vx, vy, vu, tz, material, family,
                calibreMm, severity, light);
    }

    private void addHole(double ox, double oy, double ou, double nx, double ny, double nu,
                         int kind, int tx, int ty, int tz, int edx, int edy,
                         int family, double calibreMm, double severity) {
        // Capacity 0 disables holes; glass never leaves one.
        int capacity = clamp(maxHoles, 0, HARD_MAX_HOLES);
        if (capacity == 0 || family == ImpactMaterial.F_GLASS) return;
        // Larger calibre leaves a physically larger mark, not merely a stronger one.
        double familyScale = family == ImpactMaterial.F_MASONRY ? 5 + 3 * severity
                : family == ImpactMaterial.F_WOOD ? 3 + 1.5 * severity
                : family == ImpactMaterial.F_EARTH ? 5 + 2 * severity : family == ImpactMaterial.F_CERAMIC ? 6
                : family == ImpactMaterial.F_METAL ? 1.8 : 1.6;
        // calibreMm / 2000 is half the calibre in metres, scaled by family. For 9 mm on wood
        // at full severity: 0.0045 × 4.5 = 0.02025. A 5.7 mm round on the default family gives
        // 0.00456 and is raised to 0.006.
        double size = Math.max(0.006, calibreMm / 2000.0 * familyScale);
        // Ring advance. With capacity 400 and head 399, slot 399 is written and head wraps to 0,
        // so the next hole overwrites the oldest.
        int slot = holeHead;
        holeHead = (holeHead + 1) % capacity;
        if (holeCount < capacity) holeCount++;
        hx[slot] = ox + nx * SURFACE_OFFSET;
        hy[slot] = oy + ny * SURFACE_OFFSET;
        hu[slot] = ou + nu * SURFACE_OFFSET;
        hnx[slot] = (float) nx; hny[slot] = (float) ny; hnu[slot] = (float) nu;
        hSize[slot] = (float) size;
        // Fraction of the mark taken by the bullet's own radius, capped at 0.9. For 9 mm on wood
        // at full severity: 0.0045 / 0.02025 ≈ 0.22.
        hCore[slot] = (float) Math.min(0.9, calibreMm / 2000.0 / size);
        // Random value in 0 to 100, packed for the renderer to vary each mark.
        hSeed[slot] = rnd.nextFloat() * 100f;
        hFamily[slot] = (byte) family; hKind[slot] = (byte) kind;
        hTx[slot] = tx; hTy[slot] = ty; hTz[slot] = tz;
        hEdx[slot] = (byte) edx; hEdy[slot] = (byte) edy;
        // A non-zero timestamp marks the slot live and is the start of its age.
        hBorn[slot] = System.nanoTime();
    }

    private void addDebris(double ox, double oy, double ou, double nx, double ny, double nu,
                           double vx, double vy, double vu, int tz, int material, int family,
                           double calibreMm, double severity, double light) {
        // For debrisAmount 1, one projectile, severity 1 and 9 mm: 1 × 1 × 1.35 = 1.35, so masonry
        // asks for 9.45 dust particles. The calibre term caps at 1.6 from 12 mm upwards, and
        // each pellet gets 0.35 of a full share.
        double amount = Math.max(0, debrisAmount) * pelletScale * (0.55 + 0.45 * severity)
                * Math.min(1.6, 0.6 + calibreMm / 12.0);
        // Reset so only one spawn uses a pellet share.
        pelletScale = 1;
        if (amount <= 0) return;
        double vm = Math.sqrt(vx * vx + vy * vy + vu * vu);
        // Normalises velocity, then reflects it about the normal. A shot straight down, (0,0,-1),
        // onto a floor with normal (0,0,1) has dot -1 and reflects to (0,0,1).
        if (vm > 1e-9) { vx /= vm; vy /= vm; vu /= vm; }
        double dot = vx * nx + vy * ny + vu * nu;
        double rx = vx - 2 * dot * nx, ry = vy - 2 * dot * ny, ru = vu - 2 * dot * nu;
        // The height below which particles bounce; for tz = 2 it is about 4.899.
        float floor = (float) (tz * BallisticsUnits.LEVEL_HEIGHT_M);
        // Material dust colour scaled by local light, so debris darkens in unlit squares.
        float[] colour = dustColour(material);
        float cr = colour[0] * (float) light, cg = colour[1] * (float) light, cb = colour[2] * (float) light;

        // Family selects the particle mix. n() turns each expected count into a whole number. The
        // burst arguments after the reflection are the speed range, spread, size, growth, life
        // range, RGBA, drag, gravity factor and floor.
        switch (family) {
            case ImpactMaterial.F_MASONRY: // Dust and chips, with occasional sparks on some materials.
                burst(P_DUST, n(7 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, .4, 1.4, .55, .06, .32, 1.4, 2.6, cr, cg, cb, .55f, 3.5f, .05f, floor);
                burst(P_CHIP, n(8 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, 2, 5.5, .9, .008, 0, 1.2, 2.0, cr * .8f, cg * .8f, cb * .8f, 1f, .4f, 1f, floor);
                // Only these four hard masonry materials may add sparks, with chance 0.35 ×
                // severity.
                if ((material == ImpactMaterial.CONCRETE || material == ImpactMaterial.STONE || material == ImpactMaterial.BRICK
                        || material == ImpactMaterial.CINDERBLOCK) && rnd.nextDouble() < .35 * severity) sparks(n(3 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, floor);
                break;
            case ImpactMaterial.F_WOOD: // Splinters with a little dust.
                burst(P_SPLINTER, n(8 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, 2, 5, .8, .012, 0, 1f, 1.8, cr, cg, cb, 1f, .5f, 1f, floor);
                burst(P_DUST, n(3 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, .3, 1, .5, .05, .22, 1, 1.8, cr, cg, cb, .4f, 3.5f, .05f, floor);
                break;
            case ImpactMaterial.F_METAL: // Sparks dominate; grey dust.
                sparks(n(12 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, floor);
                burst(P_DUST, n(2 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, .3, .8, .5, .04, .15, .6, 1, .45f * (float) light, .45f * (float) light, .45f * (float) light, .35f, 3.5f, .05f, floor);
                break;
            case ImpactMaterial.F_EARTH: // Heavy shards with a lower dust component.
                burst(P_CHIP, n(12 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, 2, 5.0, .6, .012, 0, .9, 1.5, cr * .7f, cg * .7f, cb * .7f, 1f, .3f, 1f, floor);
                burst(P_DUST, n(6 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, .6, 1.8, .45, .07, .38, 1.2, 2.2, cr, cg, cb, .5f, 3f, .08f, floor);
                break;
            case ImpactMaterial.F_GLASS: // Crystalline glints; this family never leaves a hole.
                burst(P_GLINT, n(8 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, 1.5, 4, .9, .008, 0, .8, 1.4, .9f, .95f, 1f, 1f, .3f, 1f, floor);
                break;
            case ImpactMaterial.F_CERAMIC: // Pale chips and dust.
                burst(P_CHIP, n(9 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, 2, 5, .9, .009, 0, 1f, 1.6, .9f * (float) light, .9f * (float) light, .88f * (float) light, 1f, .4f, 1f, floor);
                burst(P_DUST, n(3 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, .3, 1, .5, .05, .2, .9, 1.6, .85f * (float) light, .85f * (float) light, .83f * (float) light, .4f, 3.5f, .05f, floor);
                break;
            default: // Muted dust with readable splinters.
                burst(P_DUST, n(3 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, .2, .8, .5, .04, .14, .6, 1.2, cr, cg, cb, .35f, 3.5f, .05f, floor);
                burst(P_SPLINTER, n(4 * amount), ox, oy, ou, nx, ny, nu, rx, ry, ru, 1, 2.5, .8, .008, 0, .7, 1.2, cr, cg, cb, 1f, 1f, .7f, floor);
        }
    }

    /**
     * Stochastic rounding keeps the average count exact: an expected 9.45 always gives 9, plus a
     * tenth particle with probability 0.45.
     */
    private int n(double expected) { int base = (int) Math.floor(expected); return base + (rnd.nextDouble() < expected - base ? 1 : 0); }

    private void sparks(int count, double ox, double oy, double ou, double nx, double ny,
                        double nu, double rx, double ry, double ru, float floor) {
        // Sparks are fast (4 to 11 m/s), short-lived (0.25 to 0.6 s) and fall at 0.6 of gravity.
        burst(P_SPARK, count, ox, oy, ou, nx, ny, nu, rx, ry, ru, 4, 11, 1.1,
                .006, 0, .25, .6, 2.6f, 1.5f, .55f, 1f, .6f, .6f, floor);
    }

    private void burst(int type, int count, double ox, double oy, double ou,
                       double nx, double ny, double nu, double rx, double ry, double ru,
                       double v0, double v1, double spread, double size, double grow,
                       double life0, double life1, float r, float g, float b, float a,
                       float drag, float gravity, float floor) {
        // When the pool reaches MAX_PARTICLES, further particles are dropped; existing ones are
        // never displaced.
        for (int i = 0; i < count && particleCount < MAX_PARTICLES; i++) {
            int k = particleCount++;
            // Each direction mixes 35 to 75 % of the reflection with the normal, plus Gaussian
            // jitter scaled by spread.
            double blend = .35 + .4 * rnd.nextDouble(); // hemisphere, not isotropic sphere
            double tx = nx * (1 - blend) + rx * blend + rnd.nextGaussian() * spread * .5;
            double ty = ny * (1 - blend) + ry * blend + rnd.nextGaussian() * spread * .5;
            double tu = nu * (1 - blend) + ru * blend + rnd.nextGaussian() * spread * .5;
            double along = tx * nx + ty * ny + tu * nu;
            // Forces at least 0.05 of the direction along the normal so debris leaves the surface.
            // For along = -0.2, 0.25 × normal is added, giving exactly 0.05.
            if (along < .05) { tx -= (along - .05) * nx; ty -= (along - .05) * ny; tu -= (along - .05) * nu; }
            double length = Math.sqrt(tx * tx + ty * ty + tu * tu);
            // Degenerate direction falls back to the normal.
            if (length < 1e-9) { tx = nx; ty = ny; tu = nu; length = 1; }
            double speed = v0 + (v1 - v0) * rnd.nextDouble();
            // Particles start 1 cm off the surface.
            px[k] = ox + nx * 0.01; py[k] = oy + ny * 0.01; pu[k] = ou + nu * 0.01;
            pvx[k] = tx / length * speed; pvy[k] = ty / length * speed; pvu[k] = tu / length * speed;
            pAge[k] = 0; pLife[k] = (float) (life0 + (life1 - life0) * rnd.nextDouble());
            pSize[k] = (float) (size * (.7 + .6 * rnd.nextDouble())); pGrow[k] = (float) grow;
            // Sparks and glints keep their exact colour; every other type varies brightness by ±15
            // %.
            float variance = type == P_SPARK || type == P_GLINT ? 1f : (float) (.85 + .3 * rnd.nextDouble());
            pR[k] = r * variance; pG[k] = g * variance; pB[k] = b * variance; pA[k] = a;
            pDrag[k] = drag; pGrav[k] = gravity; pFloor[k] = floor; pType[k] = (byte) type;
        }
    }

    /**
     * Base RGB per material. Unlisted materials get a neutral grey, and a new array is returned on
     * each call.
     */
    static float[] dustColour(int material) {
        switch (material) {
            case ImpactMaterial.PLASTER: return new float[]{.86f, .84f, .8f};
            case ImpactMaterial.STONE: case ImpactMaterial.GRAVEL: return new float[]{.55f, .53f, .5f};
            case ImpactMaterial.WOOD: case ImpactMaterial.WOOD_SOLID: return new float[]{.62f, .46f, .3f};
            case ImpactMaterial.BRICK: return new float[]{.62f, .36f, .27f};
            case ImpactMaterial.METAL: case ImpactMaterial.METAL_LARGE: case ImpactMaterial.METAL_LIGHT:
            case ImpactMaterial.METAL_SOLID: return new float[]{.5f, .5f, .52f};
            case ImpactMaterial.CINDERBLOCK: return new float[]{.62f, .61f, .58f};
            case ImpactMaterial.PLASTIC: case ImpactMaterial.RUBBER: return new float[]{.35f, .35f, .36f};
            case ImpactMaterial.CERAMIC: return new float[]{.9f, .9f, .88f};
            case ImpactMaterial.FABRIC: case ImpactMaterial.CARPET: return new float[]{.5f, .48f, .46f};
            case ImpactMaterial.DIRT: return new float[]{.42f, .33f, .22f};
            case ImpactMaterial.GRASS: return new float[]{.36f, .34f, .2f};
            case ImpactMaterial.SAND: return new float[]{.76f, .68f, .5f};
            case ImpactMaterial.SNOW: return new float[]{.95f, .96f, .98f};
            default: return new float[]{.62f, .6f, .57f};
        }
    }

    /**
     * Test order matters: pellets win over any category, then the first matching substring decides
     * (case-sensitive, so only "PDW" matches). Otherwise mass decides: 40 g → 13, 15 g → 9, 8 g →
     * 8, 4 g → 5.7.
     */
    static double calibreMm(BallisticProfile b) {
        if (b == null) return 9;
        String c = b.category == null ? "" : b.category;
        if (b.pelletCount > 1) return 8.4;
        if (c.contains("slug")) return 18.5;
        if (c.contains("heavy")) return 12.7;
        if (c.contains("full-power")) return 7.8;
        if (c.contains("subsonic")) return 7.8;
        if (c.contains("intermediate")) return 5.7;
        if (c.contains("PDW")) return 5.7;
        if (c.contains("rimfire")) return 5.6;
        if (c.contains("magnum")) return 10.9;
        if (c.contains("handgun")) return 9;
        return b.massGrams > 30 ? 13 : b.massGrams > 12 ? 9 : b.massGrams > 6 ? 8 : 5.7;
    }

    /**
     * Light is clamped to 0.06 to 1. A missing square, a non-finite level or a failure binding the
     * world gives 0.6 instead.
     */
    private double lightAt(int x, int y, int z) {
        try { world.bind();
            IsoGridSquare square = world.square(x, y, z);
            if (square == null) return .6;
            double level = square.getLightLevel(0);
            return Double.isFinite(level) ? clamp(level, .06, 1) : .6;
        } catch (RuntimeException | LinkageError ignored) { return .6; }
    }

    /** Advance simulation and cache the view-centred render payload. */
    public void frame(Object viewer, float vx, float vy, float viewU) {
        // The first frame gets dt 0. Gaps are capped at 0.25 s, so a stall never launches
        // particles through the floor in one step.
        long now = System.nanoTime();
        double dt = lastNanos == 0 ? 0 : Math.min(.25, (now - lastNanos) * 1e-9);
        lastNanos = now;
        // Disabling wipes all holes, particles and queued network impacts, and drops this viewer's
        // snapshot.
        if (!enabled) { if (holeCount > 0 || particleCount > 0) clear(); snapshots.remove(viewer); return; }
        simulate(dt);
        expireAndValidate(now);
        capture(viewer, vx, vy, viewU, now);
    }

    /**
     * Integrates surviving particles and compacts them in place. Expired ones are skipped without
     * being copied.
     */
    void simulate(double dt) {
        if (dt <= 0) return;
        int write = 0;
        for (int i = 0; i < particleCount; i++) {
            pAge[i] += (float) dt;
            if (pAge[i] >= pLife[i]) continue;
            // Exponential drag is frame-rate independent. With drag 3.5 and dt 0.016, speed keeps
            // exp(-0.056) ≈ 0.946.
            double drag = Math.exp(-pDrag[i] * dt);
            pvx[i] *= drag; pvy[i] *= drag; pvu[i] *= drag; pvu[i] -= G * pGrav[i] * dt;
            px[i] += pvx[i] * dt; py[i] += pvy[i] * dt; pu[i] += pvu[i] * dt;
            if (pType[i] == P_DUST) pSize[i] += pGrow[i] * (float) dt;
            // Floor bounce: sparks keep 35 % of vertical speed and half their horizontal speed;
            // other types keep 25 % and 35 %.
            if (pu[i] < pFloor[i]) {
                pu[i] = pFloor[i];
                if (pType[i] == P_SPARK) { pvu[i] = -pvu[i] * .35; pvx[i] *= .5; pvy[i] *= .5; }
                else { pvu[i] = -pvu[i] * .25; pvx[i] *= .35; pvy[i] *= .35; }
            }
            // Copying only happens once some earlier particle has expired.
            if (write != i) copyParticle(i, write);
            write++;
        }
        particleCount = write;
    }

    private void copyParticle(int from, int to) {
        px[to] = px[from]; py[to] = py[from]; pu[to] = pu[from];
        pvx[to] = pvx[from]; pvy[to] = pvy[from]; pvu[to] = pvu[from];
        pAge[to] = pAge[from]; pLife[to] = pLife[from]; pSize[to] = pSize[from]; pGrow[to] = pGrow[from];
        pR[to] = pR[from]; pG[to] = pG[from]; pB[to] = pB[from]; pA[to] = pA[from];
        pDrag[to] = pDrag[from]; pGrav[to] = pGrav[from]; pFloor[to] = pFloor[from]; pType[to] = pType[from];
    }

    /** Amortised expiry + support validation. No block is changed. */
    private void expireAndValidate(long now) {
        // Runs at most every 100 ms and only while any slot has ever been filled.
        if (holeCount == 0 || now - lastValidate < 100_000_000L) return;
        lastValidate = now;
        // Lifetime in nanoseconds: 30 minutes is 1.8e12 ns, and the floor is 0.5 minutes.
        long maxAge = (long) (Math.max(.5, holeMinutes) * 60_000_000_000L);
        // The minimum of 1 keeps the modulo below from dividing by zero.
        int capacity = clamp(maxHoles, 1, HARD_MAX_HOLES);
        try { world.bind(); } catch (RuntimeException | LinkageError ignored) { return; }
        if (!world.ready()) return;
        // Checks at most 48 slots per pass. With 400 slots, a full sweep takes 9 passes, so
        // roughly 0.9 s at the 100 ms throttle.
        for (int tested = 0; tested < 48 && holeCount > 0; tested++) {
            validateCursor = (validateCursor + 1) % capacity;
            int hole = validateCursor;
            if (!live(hole)) continue;
            // Retiring only zeroes hBorn; the slot is reused when the ring head comes round.
            if (now - hBorn[hole] > maxAge || !surfaceStillThere(hole)) hBorn[hole] = 0;
        }
    }

    boolean live(int h) { return hBorn[h] != 0 && hSize[h] > 0; }

    private boolean surfaceStillThere(int h) {
        int tx = hTx[h], ty = hTy[h], tz = hTz[h];
        // When neither the square nor its edge neighbour is present, keep the hole.
        if (!world.exists(tx, ty, tz) && !world.exists(tx + hEdx[h], ty + hEdy[h], tz)) return true;
        // Hit kind decides what surface must still exist. Unknown kinds keep their hole.
        switch (hKind[h]) {
            case WorldCollision.HIT_WALL: case WorldCollision.HIT_LOW: int e = world.edge(tx, ty, tz, hEdx[h], hEdy[h]);
                // Solid, low, frame and doorway edges keep the hole; a clear edge keeps it only when
                // the neighbouring square is absent.
                return e == WorldQuery.EDGE_SOLID || e == WorldQuery.EDGE_LOW
                        || e == WorldQuery.EDGE_FRAME || e == WorldQuery.EDGE_DOORWAY
                        || (e == WorldQuery.EDGE_CLEAR && !world.exists(tx + hEdx[h], ty + hEdy[h], tz));
            // A ceiling mark is supported by the floor of the level above.
            case WorldCollision.HIT_FLOOR: return world.solidFloor(tx, ty, tz);
            case WorldCollision.HIT_CEILING: return world.solidFloor(tx, ty, tz + 1);
            case WorldCollision.HIT_TREE: return world.cell(tx, ty, tz) == WorldQuery.CELL_TREE;
            // Furniture marks stay while the cell is non-empty or ObjectHits still reports cover
            // there.
            case WorldCollision.HIT_FURNITURE: return world.cell(tx, ty, tz) != WorldQuery.CELL_EMPTY || ObjectHits.covers(tx, ty, tz);
            default: return true;
        }
    }

    /** Pack the holes within draw distance and all live particles for one viewer. */
    void capture(Object viewer, float vx, float vy, float viewU, long now) {
        // A null viewer stores nothing and leaves existing snapshots alone.
        if (viewer == null) return;
        int visibleHoles = 0; int capacity = clamp(maxHoles, 0, HARD_MAX_HOLES);
        double draw2 = DRAW_DISTANCE * DRAW_DISTANCE;
        // A first counting pass sizes the output exactly. Distance is horizontal only, within 90
        // m.
        for (int i = 0; i < capacity; i++) if (live(i) && sq(hx[i] - vx, hy[i] - vy) < draw2) visibleHoles++;
        // Particles are not distance-culled; every live one is packed.
        int visibleParticles = particleCount;
        if (visibleHoles + visibleParticles == 0) { snapshots.remove(viewer); return; }
        // For example, 3 holes and 10 particles give 2 + 36 + 120 = 158 floats.
        float[] out = new float[2 + visibleHoles * HOLE_FLOATS + visibleParticles * PARTICLE_FLOATS];
        out[0] = visibleHoles; out[1] = visibleParticles;
        double viewerMeters = BallisticsUnits.levelsToMeters(viewU);
        long lifetime = (long) (Math.max(.5, holeMinutes) * 60_000_000_000L);
        int o = 2;
        for (int i = 0; i < capacity; i++) {
            if (!live(i) || sq(hx[i] - vx, hy[i] - vy) >= draw2) continue;
            double offset = ViewpointBridge.lift(hx[i], hy[i]);
            // Positions are viewer-relative, with x and y mirrored and height placed second.
            // Height adds the lift offset and subtracts the viewer height in metres. The normal is
            // negated to match.
            out[o] = (float) (vx - hx[i]); out[o + 1] = (float) (hu[i] + offset - viewerMeters); out[o + 2] = (float) (vy - hy[i]);
            out[o + 3] = -hnx[i]; out[o + 4] = hnu[i]; out[o + 5] = -hny[i];
            out[o + 6] = hSize[i]; out[o + 7] = hSeed[i]; out[o + 8] = hFamily[i];
            double age = (double) (now - hBorn[i]) / lifetime;
            // Full opacity until 85 % of lifetime, then a linear fade. At age 0.925, the fade is
            // 0.5.
            out[o + 9] = (float) (age > .85 ? Math.max(0, (1 - age) / .15) : 1);
            out[o + 10] = hCore[i]; out[o + 11] = 0; o += HOLE_FLOATS;
        }
        for (int i = 0; i < visibleParticles; i++) {
            double offset = ViewpointBridge.lift(px[i], py[i]);
            // Dust fades quadratically over its whole life, sparks linearly, and others only in
            // the last 30 %. At t = 0.85, a chip has a fade of 0.5.
            float t = pAge[i] / Math.max(.001f, pLife[i]);
            float fade = pType[i] == P_DUST ? (1 - t) * (1 - t) : (t > .7f ? (1 - t) / .3f : 1);
            if (pType[i] == P_SPARK) fade = 1 - t;
            out[o] = (float) (vx - px[i]); out[o + 1] = (float) (pu[i] + offset - viewerMeters); out[o + 2] = (float) (vy - py[i]);
            // Velocity in the same mirrored axes as the position above.
            out[o + 3] = (float) -pvx[i]; out[o + 4] = (float) pvu[i]; out[o + 5] = (float) -pvy[i];
            out[o + 6] = pSize[i]; out[o + 7] = pR[i]; out[o + 8] = pG[i]; out[o + 9] = pB[i];
            out[o + 10] = pA[i] * fade; out[o + 11] = pType[i]; o += PARTICLE_FLOATS;
        }
        // Replaces the viewer's previous array whole, so a reader never sees a half-written one.
        snapshots.put(viewer, out);
    }

    private static double sq(double x, double y) { return x * x + y * y; }

    private static double clamp(double value, double min, double max) { return Math.max(min, Math.min(max, value)); }

    private static int clamp(int value, int min, int max) { return Math.max(min, Math.min(max, value)); }

    /**
     * Resets every hole slot, the particle pool, the network queue and the snapshots of all
     * viewers. Settings are untouched.
     */
    public void clear() {
        for (int i = 0; i < HARD_MAX_HOLES; i++) hBorn[i] = 0;
        holeHead = holeCount = 0; particleCount = 0; netCount = 0; snapshots.clear();
    }

    // ── Optional multiplayer replay. Packet: 13 numbers per impact. ───────────
    private final double[] netQueue = new double[64 * NET_FLOATS];
    /**
     * The queue holds at most 64 impacts until takeForNetwork drains it.
     */
    private int netCount; private long netLastSend;

    private void queue(V3 p, double nx, double ny, double nu, V3 velocity,
                       int kind, int material, double calibreMm, double energyJ) {
        // When full, new impacts are dropped rather than overwriting queued ones.
        if (netCount >= netQueue.length / NET_FLOATS) return;
        int o = netCount++ * NET_FLOATS;
        // Quantisation: position to 1 mm, normal and velocity to 0.01, calibre to 0.1 mm and
        // energy to 0.01 J. For example, 12.34567 becomes 12.346.
        netQueue[o] = round(p.x, 1000); netQueue[o + 1] = round(p.y, 1000); netQueue[o + 2] = round(p.u, 1000);
        netQueue[o + 3] = round(nx, 100); netQueue[o + 4] = round(ny, 100); netQueue[o + 5] = round(nu, 100);
        netQueue[o + 6] = round(velocity.x, 100); netQueue[o + 7] = round(velocity.y, 100); netQueue[o + 8] = round(velocity.u, 100);
        netQueue[o + 9] = kind; netQueue[o + 10] = material; netQueue[o + 11] = round(calibreMm, 10); netQueue[o + 12] = round(energyJ, 100);
    }

    private static double round(double value, double scale) { return Math.round(value * scale) / scale; }

    /** Returns the queued impacts at most once every 100 ms, otherwise null. */
    public double[] takeForNetwork() {
        if (netCount == 0) return null;
        long now = System.nanoTime();
        if (now - netLastSend < 100_000_000L) return null;
        // Returns a trimmed copy and empties the queue. Calls within 100 ms of the last send leave
        // queued impacts waiting.
        netLastSend = now; double[] out = Arrays.copyOf(netQueue, netCount * NET_FLOATS); netCount = 0; return out;
    }

    public void remote(double[] packet, int count) {
        if (!enabled || packet == null) return;
        for (int i = 0; i < count; i++) {
            // Stops at the packet's end even if count claims more entries.
            int o = i * NET_FLOATS; if (o + NET_FLOATS > packet.length) break;
            double ox = packet[o], oy = packet[o + 1], ou = packet[o + 2], nx = packet[o + 3], ny = packet[o + 4], nu = packet[o + 5];
            // A single sum test rejects NaN or infinity in any of the six coordinates.
            if (!Double.isFinite(ox + oy + ou + nx + ny + nu)) continue;
            int kind = (int) packet[o + 9];
            // Only kinds from wall to furniture are replayed.
            if (kind <= WorldCollision.HIT_NONE || kind >= WorldCollision.HIT_VOID) continue;
            // Out-of-range material indices are clamped to a valid index, and fractions are
            // truncated.
            int material = (int) clamp(packet[o + 10], 0, ImpactMaterial.NAMES.length - 1);
            // The tile is taken from the point 2 cm along the normal. For ox = 10.999 and nx = 1,
            // floor(11.019) gives 11.
            int tx = (int) Math.floor(ox + nx * 0.02), ty = (int) Math.floor(oy + ny * 0.02);
            int tz = BallisticsUnits.levelOf(ou + nu * 0.02);
            // The wall edge points against the rounded normal: nx = 0.98 gives edx = -1, while nx
            // = 0.4 rounds to 0 and gives no edge.
            int edx = kind == WorldCollision.HIT_WALL || kind == WorldCollision.HIT_LOW ? (int) -Math.signum(Math.round(nx)) : 0;
            int edy = kind == WorldCollision.HIT_WALL || kind == WorldCollision.HIT_LOW ? (int) -Math.signum(Math.round(ny)) : 0;
            // Calibre is clamped to 4 to 20 mm. Energy is passed raw, because spawn clamps
            // severity itself.
            spawn(ox, oy, ou, nx, ny, nu, packet[o + 6], packet[o + 7], packet[o + 8],
                    kind, tx, ty, tz, edx, edy, material,
                    clamp(packet[o + 11], 4, 20), packet[o + 12], true);
        }
    }

    /**
     * Produces a one-line summary of the current settings, including the trace flag from
     * BallisticsConfig.
     */
    public static String describe() {
        return "impactEffects=" + enabled + " bulletHoles=" + maxHoles
                + " bulletHoleMinutes=" + holeMinutes + " debrisAmount=" + debrisAmount
                + " bulletTrace=" + BallisticsConfig.bulletTrace;
    }

}
