/*
 * Computes the aim spread width in radians and tracks a shot-to-shot bloom that decays with time.
 * sigmaRadians takes a base width in milliradians, multiplies it by movement, moodle and wear
 * factors, adds the current bloom and converts the result. addBloom raises the static bloom after
 * each shot so that later calls see it.
 */
package vtb.aiming;

import vtb.config.BallisticsConfig;
import vtb.weapon.BallisticProfile;

import zombie.characters.IsoPlayer;
import zombie.characters.Moodles.Moodles;
import zombie.characters.skills.PerkFactory;
import zombie.inventory.types.HandWeapon;
import zombie.scripting.objects.MoodleType;

/** Aim spread cone from hit chance, aiming skill, movement, moodles, weapon condition and shot bloom */
public final class Spread {

    private Spread() {}

    public static double sigmaRadians(IsoPlayer player, HandWeapon weapon, BallisticProfile profile) {
        double baseMrad;
        if (profile.baseSpreadMrad > 0) {
            baseMrad = profile.baseSpreadMrad;
        } else {
            int aiming = player.getPerkLevel(PerkFactory.Perks.Aiming);
            double hitChance = weapon.getHitChance()
                                   + aiming * weapon.getAimingPerkHitChanceModifier();
            hitChance = Math.max(0, Math.min(100, hitChance));
            // With no profile value, hit chance is clamped to 0..100, so the base runs from 1 mrad
            // at 100 to 11 mrad at 0. Example: hit chance 75 gives 1 + 25 * 0.10 = 3.5 mrad.
            baseMrad = 1.0 + (100.0 - hitChance) * 0.10;
        }

        double mult = 1.0;
        // Sprinting or running takes precedence over walking, so the two never stack; sneaking
        // applies on top of either.
        if (player.isSprinting() || player.isRunning()) {
            mult *= 2.5;
        } else if (player.isPlayerMoving()) {
            mult *= 1.5;
        }
        if (player.isSneaking()) {
            mult *= 0.85;
        }

        Moodles moodles = player.getMoodles();
        if (moodles != null) {
            mult *= (1.0 + 0.15 * moodles.getMoodleLevel(MoodleType.PANIC))
                 * (1.0 + 0.05 * moodles.getMoodleLevel(MoodleType.STRESS))
                 * (1.0 + 0.05 * moodles.getMoodleLevel(MoodleType.TIRED))
                 * (1.0 + 0.08 * moodles.getMoodleLevel(MoodleType.ENDURANCE))
                 * (1.0 + 0.15 * moodles.getMoodleLevel(MoodleType.DRUNK))
                 * (1.0 + 0.10 * moodles.getMoodleLevel(MoodleType.PAIN));
        }

        int conditionMax = weapon.getConditionMax();
        if (conditionMax > 0) {
            // At half condition the factor is 1.25, and a broken weapon gets 1.5. A zero maximum
            // skips the factor rather than divide by zero.
            double condition = Math.max(0, Math.min(1, (double) weapon.getCondition() / conditionMax));
            mult *= 1.0 + 0.5 * (1.0 - condition);
        }

        // Bloom is added after the multipliers, so movement and moodles do not scale it.
        return (baseMrad * mult + currentBloom()) * BallisticsConfig.spreadScale / 1000.0;
    }

    private static double bloomMrad;
    private static long   bloomNanos;
    private static final double BLOOM_DECAY_SECONDS = 0.25;
    private static final double BLOOM_CAP_MRAD      = 12.0;

    public static void addBloom(BallisticProfile profile) {
        double add = 0.4 + profile.energy(profile.muzzleVelocity) / 1500.0;
        // Each shot adds at most 3 mrad, and the stored bloom never exceeds 12 mrad.
        bloomMrad = Math.min(BLOOM_CAP_MRAD, currentBloom() + Math.min(3.0, add));
        bloomNanos = System.nanoTime();
    }

    private static double currentBloom() {
        // A zero timestamp means no shot has been fired yet.
        if (bloomNanos == 0) {
            return 0;
        }
        double dt = (System.nanoTime() - bloomNanos) / 1.0e9;
        // Exponential decay with a 0.25 s time constant leaves about 37% of the bloom after a
        // quarter second.
        return bloomMrad * Math.exp(-dt / BLOOM_DECAY_SECONDS);
    }
}
