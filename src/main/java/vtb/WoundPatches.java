package vtb;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Carries the projectile's hit location into player wound handling, both
 * locally and for multiplayer weapon hits.
 */
public final class WoundPatches {
    @Patch(className = "zombie.characters.BodyDamage.BodyDamage",
            methodName = "DamageFromWeapon")
    public static class DamageFromWeapon {
        /**
         * OnEnter runs before the game uses the body-part argument, and replaces it with the part
         * the wound really lands on.
         */
        @Patch.OnEnter
        public static void enter(@Patch.This Object body,
                @Patch.Argument(value = 1, readOnly = false) int part) {
            part = Hooks.woundPart(body, part);
        }
    }

    @Patch(className = "zombie.network.fields.hit.WeaponHit", methodName = "process")
    public static class WeaponHitProcess {
        /**
         * Runs before process, with argument 1 as the wounded player.
         */
        @Patch.OnEnter
        public static void enter(@Patch.This Object hit, @Patch.Argument(1) Object woundedPlayer) {
            Hooks.weaponHitEnter(hit, woundedPlayer);
        }

        // Runs on normal and exceptional exit.
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit() { Hooks.weaponHitExit(); }
    }

    @Patch(className = "zombie.network.fields.hit.WeaponHit", methodName = "isHitHead")
    public static class IsHitHead {
        @Patch.OnExit
        public static void exit(@Patch.This Object hit,
                @Patch.Return(readOnly = false) boolean headHit) {
            // Flag code 1 means head; the vanilla verdict is the fallback.
            headHit = Hooks.hitPartFlag(hit, 1, headHit);
        }
    }

    @Patch(className = "zombie.network.fields.hit.WeaponHit", methodName = "isHitLegs")
    public static class IsHitLegs {
        @Patch.OnExit
        public static void exit(@Patch.This Object hit,
                @Patch.Return(readOnly = false) boolean legsHit) {
            // Flag code 2 means legs; the vanilla verdict is the fallback.
            legsHit = Hooks.hitPartFlag(hit, 2, legsHit);
        }
    }

    private WoundPatches() {}
}
