/*
 * Tests the rules that a shot's profile and range are built on. AmmoBallisticsResolver maps an
 * ammo name to a shared profile instance; names it cannot map fall back on resolve's other
 * arguments. ProfileOverride reads a map of values and applies them to a profile, clamping numbers
 * and skipping values that are not numbers. WeaponBallisticsResolver.maxDistance gives the traced
 * distance, which differs between client and non-client.
 */
package vtb.weapon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Map;

import org.junit.jupiter.api.Test;

import host.Game;
import zombie.inventory.types.HandWeapon;

/** The rules a shot's profile and range rest on: ammo names, override clamps, traced distance. */
class WeaponRulesTest {
    @Test
    void ammoNamesPickTheirCalibreFirstRuleFirst() {
        // assertSame checks that each name returns the shared profile instance, not a copy.
        assertSame(AmmoBallisticsResolver.HANDGUN, AmmoBallisticsResolver.fromAmmoName("Base.Bullets9mm"));
        assertSame(AmmoBallisticsResolver.FULLPOWER, AmmoBallisticsResolver.fromAmmoName("Base.308Bullets"));
        assertSame(AmmoBallisticsResolver.INTERMED, AmmoBallisticsResolver.fromAmmoName("Base.556Bullets"));
        assertSame(AmmoBallisticsResolver.BUCKSHOT, AmmoBallisticsResolver.fromAmmoName("Base.ShotgunShells"));
        // a slug is not buckshot, though its name says shotgun
        assertSame(AmmoBallisticsResolver.SLUG, AmmoBallisticsResolver.fromAmmoName("Base.ShotgunSlug"));
        // 7.62x25 is a pistol round, 7.62 alone an intermediate one
        assertSame(AmmoBallisticsResolver.HANDGUN, AmmoBallisticsResolver.fromAmmoName("7.62x25 Tokarev"));
        assertSame(AmmoBallisticsResolver.INTERMED, AmmoBallisticsResolver.fromAmmoName("Base.762Bullets"));
        // A name that matches no rule returns null.
        assertNull(AmmoBallisticsResolver.fromAmmoName("Base.Nails"));

        // unmapped with several rounds: buckshot with that many pellets, spread clamped to 0.3..8
        BallisticProfile p = AmmoBallisticsResolver.resolve("Base.Nails", 6, 0, 0, 40);
        // Six rounds give six pellets. The spread of 40 is above the clamp and becomes 8.
        assertEquals(6, p.pelletCount);
        assertEquals(8.0, p.pelletSpreadDeg);
        // With a single round, resolve falls back on the other arguments. These values give the
        // shared FULLPOWER instance itself.
        assertSame(AmmoBallisticsResolver.FULLPOWER, AmmoBallisticsResolver.resolve("Base.Nails", 1, 35, 3, 0));
    }

    @Test
    void overridesAreClampedAndIgnoreNonNumbers() {
        // Each entry checks one rule: 5000 is above the velocity cap, 40 above the pellet cap, NaN
        // and "lots" are not usable numbers, and true is a boolean that applies as given.
        ProfileOverride o = ProfileOverride.fromMap(Map.of("muzzleVelocity", 5000.0, "pelletCount", 40.0,
                "drag", Double.NaN, "penetration", "lots", "tracer", true));
        BallisticProfile p = o.applyTo(AmmoBallisticsResolver.HANDGUN);
        // 5000 is clamped to 2000, and 40 pellets to 32.
        assertEquals(2000.0, p.muzzleVelocity);
        assertEquals(32, p.pelletCount);
        // The NaN drag and the text penetration are ignored, so the base profile's values remain.
        assertEquals(AmmoBallisticsResolver.HANDGUN.drag, p.drag);
        assertEquals(AmmoBallisticsResolver.HANDGUN.penetration, p.penetration);
        assertEquals(true, p.tracer);
    }

    @Test
    void tracedDistanceIsVanillaPlusOneOnAClientAndScaledAndCappedElsewhere() {
        HandWeapon pistol = Game.pistol();
        BallisticProfile p = AmmoBallisticsResolver.HANDGUN;
        // On a client the test expects the pistol to reach 21.
        assertEquals(21.0, WeaponBallisticsResolver.maxDistance(pistol, p, true));
        // Off the client the same pistol reaches 60.
        assertEquals(60.0, WeaponBallisticsResolver.maxDistance(pistol, p, false));
        pistol.maxRange = 100f;
        // With a range of 100 the non-client distance rises to 200.
        assertEquals(200.0, WeaponBallisticsResolver.maxDistance(pistol, p, false));
    }
}
