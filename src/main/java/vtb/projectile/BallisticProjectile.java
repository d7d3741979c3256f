package vtb.projectile;

import vtb.V3;

import zombie.characters.IsoGameCharacter;

/** Single in-flight projectile. Pooled via ProjectilePool; {@link #alive} doubles
 *  as the free-list flag. */
public final class BallisticProjectile {
    // ---- ballistic state ----
    public final V3 position = new V3();
    public final V3 previousPosition = new V3();
    public final V3 velocity = new V3();
    public final V3 origin = new V3();

    // ---- ballistic profile (cached at fire time) ----
    public double age;
    public double maxLifetime;
    public double traveled;
    public double maxDistance;
    public double muzzleVelocity;
    public double gravity;
    public double drag;
    public double massGrams;
    public int penetrationLeft;
    public int pellet;
    public boolean tracer;
    public long shotSeq;
    /** Distance past an object that did not stop the round before objects are tested again. */
    public double flyOn;

    // ---- characters this projectile must not hit ----
    public final IsoGameCharacter[] ignore = new IsoGameCharacter[6];
    public int ignoreCount;
    public ShotGroup group;

    /** Free / alive flag. Reset clears it. */
    public boolean alive;

    // ---- aim target state ----
    public IsoGameCharacter aimTarget;
    public final V3 aimPoint = new V3();
    public double aimTargetX;
    public double aimTargetY;
    public double aimDistance;
    public float aimTargetAngle;
    public int aimPart = -1;
    public boolean aimChecked;

    // ---- trajectory trail ----
    public final float[] trail = new float[64 * 3];   // (x, y, u) triplets
    public int trailCount;

    public double speed() { return velocity.length(); }

    /**
     * This gives joules for grams and m/s: 8 g at 360 m/s gives 518.4 J.
     */
    public double energy() {
        double v = speed();
        return 0.5 * (massGrams / 1000.0) * v * v;
    }

    public void addIgnore(IsoGameCharacter c) {
        if (ignoreCount < ignore.length) ignore[ignoreCount++] = c;
    }

    public void recordTrail() {
        if (trailCount >= trail.length / 3) return;
        trail[trailCount * 3] = (float) position.x;
        trail[trailCount * 3 + 1] = (float) position.y;
        trail[trailCount * 3 + 2] = (float) position.u;
        trailCount++;
    }

    /**
     * Every reference is nulled so a pooled projectile holds no characters or group. Position,
     * velocity, origin and the cached profile values are left untouched, so whoever fires must set
     * them.
     */
    void reset() {
        // Only the first ignoreCount slots can be non-null, because addIgnore fills them in order.
        for (int i = 0; i < ignoreCount; i++) ignore[i] = null;
        ignoreCount = 0;
        group = null;
        alive = false;
        age = 0;
        traveled = 0;
        flyOn = 0;
        trailCount = 0;
        tracer = false;
        penetrationLeft = 0;
        aimTarget = null;
        aimChecked = false;
    }
}
