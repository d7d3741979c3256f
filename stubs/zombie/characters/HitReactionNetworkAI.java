// Stand-in for the game's network hit reaction: the target's reaction named after the weapon.
package zombie.characters;

import zombie.inventory.types.HandWeapon;

public final class HitReactionNetworkAI {
    public static void calculateHitReactionFromWeapon(IsoPlayer attacker, IsoGameCharacter target, HandWeapon weapon) {
        if (target.hitReaction == null || !target.hitReaction.contains("Death")) {
            target.hitReaction = target.isDead() ? "ShotDeath" : "Shot";
        }
    }

    private HitReactionNetworkAI() {
    }
}
