package vtb;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * The ZombieBuddy patches of the combat path; each one forwards to {@link Hooks}.
 *
 *   [CombatManager.attackCollisionCheck] brackets the attack ->
 *   [CombatManager.calculateHitInfoList] vanilla hit list discarded for simulated shots ->
 *   [CombatManager.addTracerEffect] / [CombatManager.CheckObjectHit] vanilla tracer and object hit skipped ->
 *   [GameClient.sendPlayerHit] the instant miss packet is suppressed ->
 *   [CombatManager.update] advances the flights.
 */
public final class ClientPatches {

    private ClientPatches() {
    }

    @Patch(className = "zombie.CombatManager", methodName = "attackCollisionCheck")
    public static class AttackCollisionCheck {
        @Patch.OnEnter
        public static void enter(@Patch.Argument(0) Object attacker,
                @Patch.Argument(1) Object weapon) {
            Hooks.attackEnter(attacker, weapon);
        }

        /**
         * Runs on an exceptional exit too, so the per-attack bracket in Hooks is closed even when
         * vanilla throws.
         */
        @Patch.OnExit(onThrowable = Throwable.class)
        public static void exit(@Patch.Argument(0) Object attacker) {
            Hooks.attackExit(attacker);
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "calculateHitInfoList")
    public static class CalculateHitInfoList {
        /**
         * Runs after the list is built, so Hooks can discard the vanilla targets it now holds.
         */
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object attacker) {
            Hooks.hitListBuilt(attacker);
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "addTracerEffect")
    public static class AddTracerEffect {
        /**
         * With skipOn = true, a true return skips the vanilla method body.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Hooks.skipVanillaTracer();
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "CheckObjectHit")
    public static class CheckObjectHit {
        @Patch.OnEnter(skipOn = true)
        public static boolean enter() {
            return Hooks.skipAdjacentObjectHit();
        }
    }

    @Patch(className = "zombie.network.GameClient", methodName = "sendPlayerHit")
    public static class SendPlayerHit {
        /**
         * Argument 1 is the hit target; Hooks suppresses the packet only when it is null.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(1) Object target) {
            return Hooks.skipInstantMissPacket(target);
        }
    }

    @Patch(className = "zombie.CombatManager", methodName = "update")
    public static class Update {
        @Patch.OnExit
        public static void exit() {
            // Advances flights once per combat update and marks the patches as live.
            Hooks.combatUpdate();
        }
    }
}
