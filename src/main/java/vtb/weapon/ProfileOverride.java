/*
 * Builds an optional per-field override from a loosely typed map and layers it onto a base
 * profile. fromMap reads each numeric key through readBounded, which clamps it to a fixed range,
 * and leaves a field null when the key is absent, non-numeric or non-finite. applyTo then builds a
 * new profile, taking each non-null override field and otherwise the base value.
 */
package vtb.weapon;

import java.util.Map;

/** User overrides read from a map; numeric values are clamped to fixed
 *  ranges and non-finite values are ignored. Unset fields keep the base
 *  profile's values. */
public final class ProfileOverride {
    public String category;
    public Double muzzleVelocity;
    public Double drag;
    public Double gravityScale;
    public Double massGrams;
    public Double pelletSpreadDeg;
    public Double baseSpreadMrad;
    public Double damageMultiplier;
    public Double maxRange;
    public Double lifetime;
    public Integer pelletCount;
    public Integer penetration;
    public Boolean tracer;

    /**
     * A null map yields an all-null override, and applyTo turns that into a field-for-field copy
     * of the base. Several map keys differ from the field names, for example projectileMass,
     * spread, maximumRange.
     */
    public static ProfileOverride fromMap(Map<String, Object> source) {
        ProfileOverride o = new ProfileOverride();
        if (source == null) return o;
        Object cat = source.get("category");
        // Any non-null value is accepted through toString, with no range or type check.
        if (cat != null) o.category = cat.toString();
        o.muzzleVelocity = readBounded(source, "muzzleVelocity", 20.0, 2000.0);
        o.drag = readBounded(source, "drag", 0.0, 0.1);
        o.gravityScale = readBounded(source, "gravityScale", 0.0, 10.0);
        o.massGrams = readBounded(source, "projectileMass", 0.1, 500.0);
        o.pelletSpreadDeg = readBounded(source, "spread", 0.0, 30.0);
        o.baseSpreadMrad = readBounded(source, "baseSpread", 0.0, 100.0);
        o.damageMultiplier = readBounded(source, "damageMultiplier", 0.0, 10.0);
        o.maxRange = readBounded(source, "maximumRange", 1.0, 1000.0);
        o.lifetime = readBounded(source, "projectileLifetime", 0.1, 20.0);
        // Clamping happens before rounding: 2.6 becomes 3, and 40 is clamped to 32.
        Double pellets = readBounded(source, "pelletCount", 1.0, 32.0);
        o.pelletCount = pellets == null ? null : (int) Math.round(pellets);
        Double pen = readBounded(source, "penetration", 0.0, 5.0);
        o.penetration = pen == null ? null : (int) Math.round(pen);
        // Only a real Boolean counts, so a string such as "true" leaves tracer unset.
        if (source.get("tracer") instanceof Boolean b) o.tracer = b;
        return o;
    }

    /**
     * Returns null for a missing key, a non-Number value, NaN or infinity. Otherwise the value is
     * clamped, so muzzleVelocity 5000 becomes 2000 and -3 becomes 20.
     */
    private static Double readBounded(Map<String, Object> m, String key, double min, double max) {
        if (m.get(key) instanceof Number n) {
            double v = n.doubleValue();
            if (!Double.isFinite(v)) return null;
            return Math.max(min, Math.min(max, v));
        }
        return null;
    }

    /**
     * The BallisticProfile constructor still raises pelletCount to at least 1 and penetration to
     * at least 0 for both override and base values.
     */
    BallisticProfile applyTo(BallisticProfile b) {
        return new BallisticProfile(
                category != null ? category : b.category,
                muzzleVelocity != null ? muzzleVelocity : b.muzzleVelocity,
                drag != null ? drag : b.drag,
                gravityScale != null ? gravityScale : b.gravityScale,
                massGrams != null ? massGrams : b.massGrams,
                pelletCount != null ? pelletCount : b.pelletCount,
                pelletSpreadDeg != null ? pelletSpreadDeg : b.pelletSpreadDeg,
                baseSpreadMrad != null ? baseSpreadMrad : b.baseSpreadMrad,
                damageMultiplier != null ? damageMultiplier : b.damageMultiplier,
                maxRange != null ? maxRange : b.maxRange,
                lifetime != null ? lifetime : b.lifetime,
                penetration != null ? penetration : b.penetration,
                tracer != null ? tracer : b.tracer);
    }
}
