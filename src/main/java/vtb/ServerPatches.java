package vtb;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Server-side anticheat and hit-validation hooks; the game's own validators
 * still run and their results are passed on to Hooks.
 */
public final class ServerPatches {
    @Patch(className = "zombie.network.anticheats.AntiCheatHitWeapon", methodName = "isDistanceExceeded")
    public static class WeaponDistance {
        /**
         * OnExit runs after the game's check, so the vanilla verdict is handed to Hooks and
         * replaced by its answer.
         */
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object weapon, @Patch.Argument(1) float distance,
                @Patch.Return(readOnly = false) boolean exceeded) {
            exceeded = Hooks.widenWeaponDistance(weapon, distance, exceeded);
        }
    }

    @Patch(className = "zombie.network.anticheats.AntiCheatHitLongDistance", methodName = "validate")
    public static class LongDistance {
        /**
         * Argument 1 is the hit packet; the game's error string, null or not, is handed to Hooks
         * and replaced by its verdict.
         */
        @Patch.OnExit
        public static void exit(@Patch.Argument(1) Object packet, @Patch.Return(readOnly = false) String error) {
            error = Hooks.widenLongDistance(packet, error);
        }
    }

    // Zombie and player hit packets share the same validation hook.
    @Patch(className = "zombie.network.packets.hit.PlayerHitZombiePacket", methodName = "isConsistent")
    public static class ZombieHitConsistent {
        /**
         * Runs after the game's consistency check, with the packet instance and its verdict, and
         * returns the validated verdict.
         */
        @Patch.OnExit
        public static void exit(@Patch.This Object packet, @Patch.Return(readOnly = false) boolean consistent) {
            consistent = Hooks.validateHit(packet, consistent);
        }
    }

    @Patch(className = "zombie.network.packets.hit.PlayerHitPlayerPacket", methodName = "isConsistent")
    public static class PlayerHitConsistent {
        @Patch.OnExit
        public static void exit(@Patch.This Object packet, @Patch.Return(readOnly = false) boolean consistent) {
            consistent = Hooks.validateHit(packet, consistent);
        }
    }

    private ServerPatches() {}
}
