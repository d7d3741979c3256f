package vtb.weapon;

/** Immutable ammo/category flight model. */
public final class BallisticProfile {
    /** Family name. */
    public final String category;

    /** Muzzle velocity in m/s. */
    public final double muzzleVelocity;

    /** Quadratic drag coefficient. */
    public final double drag;

    /** Gravity multiplier. */
    public final double gravityScale;

    /** Projectile mass in grams. */
    public final double massGrams;

    /** Pellets per shot, at least 1. */
    public final int pelletCount;

    /** Pellet spread angle in degrees. */
    public final double pelletSpreadDeg;

    /** Base spread in milliradians. */
    public final double baseSpreadMrad;

    /** Damage multiplier. */
    public final double damageMultiplier;

    /** Max travel distance. */
    public final double maxRange;

    /** Projectile lifetime. */
    public final double lifetime;

    /** Penetration count, at least 0. */
    public final int penetration;

    /** Tracer round. */
    public final boolean tracer;

    /**
     * All fields are final, so one instance can be shared across shots. Changes need a new
     * instance, as applyTo and resolve build one.
     */
    public BallisticProfile(String category, double muzzleVelocity, double drag,
                            double gravityScale, double massGrams, int pelletCount,
                            double pelletSpreadDeg, double baseSpreadMrad, double damageMultiplier,
                            double maxRange, double lifetime,
                            int penetration, boolean tracer) {
        this.category = category;
        this.muzzleVelocity = muzzleVelocity;
        this.drag = drag;
        this.gravityScale = gravityScale;
        this.massGrams = massGrams;
        // Only pellet count and penetration are clamped: a zero or negative count becomes 1, and
        // negative penetration becomes 0. Every other value is stored as given.
        this.pelletCount = Math.max(1, pelletCount);
        this.pelletSpreadDeg = pelletSpreadDeg;
        this.baseSpreadMrad = baseSpreadMrad;
        this.damageMultiplier = damageMultiplier;
        this.maxRange = maxRange;
        this.lifetime = lifetime;
        this.penetration = Math.max(0, penetration);
        this.tracer = tracer;
    }

    /** Kinetic energy (J). */
    public double energy(double speed) {
        // For grams and m/s this gives joules: 28 g at 450 m/s gives 2835 J.
        return 0.5 * (massGrams / 1000.0) * speed * speed;
    }

    @Override
    public String toString() {
        // Lifetime is not included in this text.
        return category + " v0=" + muzzleVelocity + " drag=" + drag
                + " g*" + gravityScale + " mass=" + massGrams + "g"
                + " pellets=" + pelletCount + " spread=" + pelletSpreadDeg + "deg"
                + " base=" + baseSpreadMrad + "mrad dmg*" + damageMultiplier
                + " range=" + maxRange + " pen=" + penetration
                + (tracer ? " tracer" : "");
    }
}
