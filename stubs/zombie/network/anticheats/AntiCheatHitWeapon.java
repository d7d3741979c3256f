// Stand-in for the game's weapon-range anticheat: a hit beyond the weapon's range is rejected.
package zombie.network.anticheats;

import zombie.inventory.types.HandWeapon;

public class AntiCheatHitWeapon {
    public static boolean isDistanceExceeded(HandWeapon weapon, float distance) {
        return distance > weapon.getMaxRange();
    }
}
