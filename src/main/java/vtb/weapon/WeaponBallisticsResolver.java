package vtb.weapon;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import vtb.Log;
import vtb.config.BallisticsConfig;

import zombie.inventory.types.HandWeapon;
import zombie.scripting.objects.AmmoType;

/**
 * Public entry point: resolves (and caches) the {@link BallisticProfile} of a
 * {@link HandWeapon}, and manages the manual override registries.
 */
public final class WeaponBallisticsResolver {

    private static final Map<String, ProfileOverride> ammoOverrides = new ConcurrentHashMap<>();
    private static final Map<String, ProfileOverride> weaponOverrides = new ConcurrentHashMap<>();

    /** Cache keyed by weapon fullType + ammo key (invalidated on registry changes). */
    private static final Map<String, BallisticProfile> cache = new ConcurrentHashMap<>();

    private WeaponBallisticsResolver() {
    }

    // -- registries --------------------------------------------------------

    /** Profile override applied to every weapon loaded with the given ammo type. */
    public static synchronized void registerAmmo(String ammoKey, ProfileOverride override) {
        // Null arguments are ignored without logging and leave the cache intact.
        if (ammoKey == null || override == null) return;
        ammoOverrides.put(AmmoBallisticsResolver.normalise(ammoKey), override);
        // Cached profiles already include overrides, so every registry change drops them all.
        cache.clear();
    }

    /** Profile override applied to a single weapon fullType (e.g. {@code Base.AngelineProRifle}). */
    public static synchronized void registerWeapon(String weaponFullType, ProfileOverride override) {
        if (weaponFullType == null || override == null) return;
        // Lowercased here and at lookup, so weapon registration ignores case.
        weaponOverrides.put(weaponFullType.toLowerCase(), override);
        cache.clear();
    }

    // -- resolution --------------------------------------------------------

    /** The ammo item key of the weapon's currently loaded ammo type, or null. */
    public static String ammoKey(HandWeapon weapon) {
        try {
            AmmoType ammoType = weapon.getAmmoType();
            if (ammoType == null) return null;
            String key = ammoType.getItemKey();
            return key != null ? key : ammoType.toString();
        } catch (Throwable t) {
            // A failed read counts as no ammo, so resolution falls back to the ammo-less profile.
            Log.errorOnce("reading ammo type of " + weapon.getFullType(), t);
            return null;
        }
    }

    /** Resolves the ballistic profile for a weapon (ammo-based + overrides, cached). */
    public static synchronized BallisticProfile resolve(HandWeapon weapon) {
        String fullType = weapon.getFullType();
        String ammo = ammoKey(weapon);
        // Null ammo becomes the literal "null" in the key, so all ammo-less resolutions of a
        // fullType share one entry. The key keeps fullType's case, unlike the lowercased override
        // lookup.
        String cacheKey = fullType + "|" + ammo;

        // Resolving and registering are synchronized, so a registry change never lands between
        // this lookup and the put below.
        BallisticProfile cached = cache.get(cacheKey);
        if (cached != null) return cached;

        BallisticProfile profile = AmmoBallisticsResolver.resolve(
                ammo,
                weapon.getProjectileCount(),
                weapon.getMaxRange(),
                weapon.getMaxDamage(),
                weapon.getProjectileSpread());

        // overrides: ammo key first (exact and resource-name), then weapon-specific
        if (ammo != null) {
            // Exact item-key lookup first; if no entry, the ammo type's resource name is tried, so
            // an override registered under either form matches.
            ProfileOverride o = ammoOverrides.get(AmmoBallisticsResolver.normalise(ammo));
            if (o == null) {
                try {
                    AmmoType ammoType = weapon.getAmmoType();
                    if (ammoType != null) {
                        o = ammoOverrides.get(AmmoBallisticsResolver.normalise(ammoType.toString()));
                    }
                } catch (Throwable t) {
                    Log.errorOnce("reading ammo resource name of " + fullType, t);
                }
            }
            // At most one ammo override is applied, and the weapon override below is applied to
            // its result.
            if (o != null) profile = o.applyTo(profile);
        }
        ProfileOverride w = weaponOverrides.get(fullType.toLowerCase());
        if (w != null) profile = w.applyTo(profile);

        cache.put(cacheKey, profile);
        if (BallisticsConfig.verbose) {
            Log.info("profile " + fullType + " [" + ammo + "] -> " + profile);
        }
        return profile;
    }

    // -- ballistic range derivation ---------------------------------------

    /**
     * Maximum traced distance for a weapon's profile-driven shot pipeline.
     *
     * <ul>
     *   <li><b>full range</b>: profile range override, else
     *       weapon maxRange * multiplier, capped.</li>
     *   <li><b>vanilla range only</b>: weapon maxRange (at least 1) plus one.</li>
     * </ul>
     */
    public static double maxDistance(HandWeapon weapon, BallisticProfile profile, boolean vanillaRangeOnly) {
        // Example: maxRange 0.5 gives base 1, so vanilla range traces 2. With full range, maxRange
        // 20 with multiplier 1.5 gives 30, then the cap applies. A positive profile range replaces
        // that product but is still capped.
        double base = Math.max(1.0, weapon.getMaxRange());
        if (vanillaRangeOnly) return base + 1.0;
        return Math.min(profile.maxRange > 0
                ? profile.maxRange
                : base * BallisticsConfig.maxDistanceMultiplier,
                BallisticsConfig.maxDistanceCap);
    }

    /** Server-side traced distance for the weapon's resolved profile. */
    public static double serverMaxDistance(HandWeapon weapon) {
        return maxDistance(weapon, resolve(weapon), false);
    }

    // -- housekeeping ------------------------------------------------------

    /** Drops all cached profiles (registries unaffected). */
    public static synchronized void clearCache() {
        cache.clear();
    }

    public static int overrideCount() {
        return ammoOverrides.size() + weaponOverrides.size();
    }
}
