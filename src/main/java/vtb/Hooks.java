package vtb;

import java.lang.reflect.Field;

import vtb.aiming.CrosshairOverride;
import vtb.aiming.ViewpointBridge;
import vtb.collision.CharacterHistory;
import vtb.combat.TargetedWound;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;
import vtb.debug.BallisticsDebug;
import vtb.debug.DebugDraw;
import vtb.effects.ImpactDraw;
import vtb.effects.ImpactEffects;
import vtb.network.ServerValidator;
import vtb.npc.NpcBallistics;
import vtb.projectile.BallisticsManager;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.anticheats.AntiCheatHitLongDistance;
import zombie.network.packets.hit.PlayerHitCharacter;

/**
 * Runtime core of the mod: every hook lands here.
 *
 * Hook bodies must never crash the callsite: any throwable here is logged
 * (once per kind) and swallowed, and a safe default is returned.
 *
 * The combat bracket ({@link #attackEnter} .. {@link #attackExit}) applies one rule:
 *   - a simulated shot is active -> discard every vanilla target;
 *   - otherwise, nothing tracked - the attack stays exactly as vanilla made it.
 * If a required hook did not run during a simulated shot, the whole mod switches
 * itself off for the session and vanilla combat is used from then on.
 */
public final class Hooks {

    private static final BallisticsManager ballistics = BallisticsManager.INSTANCE;

    /** per-attack flags */
    private static boolean discardedThisAttack;
    /**
     * Set by the hooks during one attack and checked in attackExit to prove that the required
     * hooks ran.
     */
    private static boolean missSuppressedThisAttack;
    /**
     * True only between attackEnter and attackExit, and only for an attack the manager accepted.
     */
    private static boolean inAttack;

    /** set when a required hook did not run - everything reverts to vanilla */
    public static volatile boolean disabled;
    public static volatile String disabledReason = "";

    /** set on the first combat update - startup proof for the log */
    public static volatile boolean patchesLive;

    private Hooks() {
    }

    /** [CombatManager.attackCollisionCheck] enter */
    public static void attackEnter(Object attacker, Object weapon) {
        // Cleared before the disabled check, so a flag left over from an earlier attack never
        // leaks into the other hooks.
        inAttack = false;
        if (disabled) {
            return;
        }
        try {
            // If beginAttack throws, inAttack stays false from above, and the whole attack runs as
            // vanilla.
            inAttack = ballistics.beginAttack(attacker, weapon);
            discardedThisAttack = false;
            missSuppressedThisAttack = false;
        } catch (Throwable t) {
            Log.errorOnce("attackEnter", t);
        }
    }

    /** [CombatManager.calculateHitInfoList] exit - the hit-list build just ran */
    public static void hitListBuilt(Object attacker) {
        if (!inAttack) {
            return;
        }
        try {
            if (ballistics.attackActiveFor(attacker)) {
                ballistics.discardVanillaTargets(attacker);
                // attackExit requires this flag; without it the mod switches itself off.
                discardedThisAttack = true;
            }
        } catch (Throwable t) {
            Log.errorOnce("hitListBuilt", t);
        }
    }

    /** [CombatManager.CheckObjectHit] enter - true skips vanilla's object hit */
    public static boolean skipAdjacentObjectHit() {
        try {
            if (!inAttack || !ballistics.attackActive()) {
                return false;
            }
            return VanillaCombat.clearObjectHitState();
        } catch (Throwable t) {
            Log.errorOnce("skipAdjacentObjectHit", t);
            return false;
        }
    }

    /** [CombatManager.addTracerEffect] enter - skips vanilla's tracer while a simulated shot is active */
    public static boolean skipVanillaTracer() {
        try {
            return inAttack && ballistics.attackActive();
        } catch (Throwable t) {
            Log.errorOnce("skipVanillaTracer", t);
            return false;
        }
    }

    /**
     * Swallows the miss packet vanilla would send for a simulated shot without hit info.
     *
     * @return true to skip the method (the packet is not sent)
     */
    public static boolean skipInstantMissPacket(Object target) {
        try {
            // A non-null target is a real hit report and is always sent; only the empty miss
            // report is swallowed.
            if (!inAttack || !ballistics.attackActive() || target != null) {
                return false;
            }
            // Recorded so attackExit can prove this hook ran on a client.
            missSuppressedThisAttack = true;
            return true;
        } catch (Throwable t) {
            Log.errorOnce("skipInstantMissPacket", t);
            return false;
        }
    }

    /** [CombatManager.attackCollisionCheck] exit - finalize the attack */
    public static void attackExit(Object attacker) {
        if (!inAttack) {
            return;
        }
        // Cleared before the checks, so a throw below cannot leave the bracket open into the next
        // attack.
        inAttack = false;
        try {
            // The hit-list check comes first. On both fallback paths endAttack is still called,
            // with null instead of the attacker, so the manager's attack is closed.
            if (!discardedThisAttack) {
                // the vanilla hit list was not discarded - fall back to vanilla
                disable("the CombatManager.calculateHitInfoList hook did not run");
                ballistics.endAttack(null);
                return;
            }
            // Only a client sends this packet, so the check applies only when GameClient.client is
            // set.
            if (GameClient.client && !missSuppressedThisAttack) {
                // the vanilla miss packet was not suppressed - fall back to vanilla
                disable("the GameClient.sendPlayerHit hook did not run (vanilla would also report the shot)");
                ballistics.endAttack(null);
                return;
            }
            ballistics.endAttack(attacker);
        } catch (Throwable t) {
            Log.errorOnce("attackExit", t);
        }
    }

    /** switches everything off for the rest of the session, loudly and once */
    private static void disable(String reason) {
        // Only the first reason is kept and logged; later failures change nothing.
        if (disabled) {
            return;
        }
        disabled = true;
        disabledReason = reason;
        Log.error("True Ballistics switched itself off for this session: " + reason
                + ". Vanilla firearm combat is used.", null);
    }

    /** [CombatManager.update] exit */
    public static void combatUpdate() {
        // Kept outside the try, so a failing tick cannot suppress the startup log line.
        if (!patchesLive) {
            patchesLive = true;
            Log.info("ZombieBuddy patches are live: firearm shots are simulated while Viewpoint aiming is active.");
        }
        try {
            // flights are not advanced on the server
            if (!GameServer.server) {
                ballistics.tick();
            }
        } catch (Throwable t) {
            Log.errorOnce("combatUpdate", t);
        }
    }

    // =================================================================
    // Hit location and weapon condition
    // =================================================================

    /**
     * @return the part the wound really lands on
     */
    public static int woundPart(Object bodyDamage, int part) {
        try {
            return TargetedWound.resolve(bodyDamage, part);
        } catch (Throwable t) {
            Log.errorOnce("woundPart", t);
            // On failure the part vanilla chose is used unchanged.
            return part;
        }
    }

    /** opens the targeted-wound window when the weapon carries an encoded part */
    public static void weaponHitEnter(Object hit, Object woundedPlayer) {
        try {
            // A negative result means no encoded part. The window opens only for a player victim
            // and only when hit locations are enabled.
            int part = TargetedWound.decode(hit);
            if (part >= 0 && woundedPlayer instanceof IsoPlayer victim && BallisticsConfig.hitLocations) {
                TargetedWound.begin(victim, part);
            }
        } catch (Throwable t) {
            Log.errorOnce("weaponHitEnter", t);
        }
    }

    /** closes the targeted-wound window */
    public static void weaponHitExit() {
        try {
            TargetedWound.end();
        } catch (Throwable t) {
            Log.errorOnce("weaponHitExit", t);
        }
    }

    /**
     * Falls back to the vanilla flag if TargetedWound throws.
     */
    public static boolean hitPartFlag(Object hit, int part, boolean vanillaFlag) {
        try {
            return TargetedWound.flag(hit, part, vanillaFlag);
        } catch (Throwable t) {
            Log.errorOnce("hitPartFlag", t);
            return vanillaFlag;
        }
    }

    // =================================================================
    // Player crosshair gunplay
    // =================================================================

    /** may the crosshair-gunplay override drive this character's aim? */
    public static boolean overrideGunplay(Object character, Object handWeapon) {
        try {
            return CrosshairOverride.ownsAim(character, handWeapon);
        } catch (Throwable t) {
            Log.errorOnce("overrideGunplay", t);
            return false;
        }
    }

    public static void gunplayFrame() {
        try {
            CrosshairOverride.frame();
        } catch (Throwable t) {
            Log.errorOnce("gunplayFrame", t);
        }
    }

    /**
     * Returns the obscured flag to use; on failure the vanilla value passes through.
     */
    public static boolean gunplayReticle(Object reticle, boolean obscured) {
        try {
            return CrosshairOverride.reticle(reticle, obscured);
        } catch (Throwable t) {
            Log.errorOnce("gunplayReticle", t);
            return obscured;
        }
    }

    // =================================================================
    // Viewpoint: effects and debug viewer
    // =================================================================

    /**
     * Mirrors the camera of the Viewpoint, records the local player's position,
     * and captures impact effects and the debug overlay.
     *
     * @param subjectSource the subject, if it is a character
     * @param ownerFallback used when the subject source is not a character
     */
    public static void viewpointSnapshot(Object frame, Object subjectSource, Object ownerFallback) {
        try {
            Object subject = subjectSource instanceof IsoGameCharacter ? subjectSource : ownerFallback;
            ViewpointBridge.captureCamera(frame, subject);
            // Positions and impact effects are recorded only for the first local player slot.
            if (subject == IsoPlayer.players[0]) {
                // An inner try, so a failure in the history still lets effects and the debug
                // capture run.
                try {
                    CharacterHistory.noteSnapshot(System.nanoTime(), (IsoGameCharacter) subject);
                } catch (RuntimeException e) {
                    Log.errorOnce("recording character positions", e);
                }
                Viewpoint.captureEffects(frame);
            }

            // The debug capture is skipped only when debug is off, no player or NPC projectiles
            // are in flight, and no snapshots are held.
            if (!BallisticsDebug.enabled()
                    && ballistics.activeCount() == 0
                    && NpcBallistics.INSTANCE.activeCount() == 0
                    && !BallisticsDebug.hasSnapshots()) {
                return;
            }
            Viewpoint.captureDebug(frame, ballistics);
        } catch (Throwable t) {
            Log.errorOnce("viewpointSnapshot", t);
        }
    }

    /** true when the shot is simulated here instead of by Viewpoint */
    public static boolean skipViewpointShot(Object player, Object handWeapon) {
        // Once disabled, Viewpoint simulates every shot itself.
        if (disabled) {
            return false;
        }
        try {
            return ballistics.wouldSimulate(player, handWeapon);
        } catch (Throwable t) {
            Log.errorOnce("skipViewpointShot", t);
            return false;
        }
    }

    /** draws impacts and the debug overlay */
    public static void viewpointDraw(Object scene) {
        // Separate try blocks, so a failing impact draw does not hide the debug overlay, and each
        // failure logs under its own key.
        try {
            ImpactDraw.draw(scene);
        } catch (Throwable t) {
            Log.errorOnce("impactDraw", t);
        }
        try {
            DebugDraw.draw(scene);
        } catch (Throwable t) {
            Log.errorOnce("viewpointDraw", t);
        }
    }

    // =================================================================
    // Server-side anti-cheat widening
    // =================================================================

    /**
     * @return whether the distance check still rejects the hit; aimed firearms on
     *         the server are rejected only beyond the allowed distance.
     */
    public static boolean widenWeaponDistance(Object weapon, float distance, boolean vanillaRejects) {
        // A hit vanilla accepts is never rejected here; only rejections are reconsidered.
        if (!vanillaRejects) {
            return false;
        }
        try {
            // Off the server, or for anything but an aimed firearm, the vanilla rejection stands.
            if (!GameServer.server) {
                return true;
            }
            if (!(weapon instanceof HandWeapon handWeapon) || !handWeapon.isAimedFirearm()) {
                return true;
            }
            // Rejected only strictly beyond the limit. For example, with an allowed distance of
            // 60, hits at 55 and 60 pass, and a hit at 61 is still rejected.
            return distance > ServerValidator.allowedDistance(handWeapon);
        } catch (Throwable t) {
            Log.errorOnce("widenWeaponDistance", t);
            return vanillaRejects;
        }
    }

    /** @return null to clear a "distance=" verdict for an aimed firearm within the allowed distance */
    public static String widenLongDistance(Object packet, String vanillaVerdict) {
        // Only verdicts starting with "distance=" can be cleared. Null (already passed) and all
        // other verdicts are returned unchanged.
        if (vanillaVerdict == null || !vanillaVerdict.startsWith("distance=")) {
            return vanillaVerdict;
        }
        try {
            if (!GameServer.server) {
                return vanillaVerdict;
            }
            if (!(packet instanceof PlayerHitCharacter hit)) {
                return vanillaVerdict;
            }
            HandWeapon handWeapon = hit.getHandWeapon();
            if (handWeapon == null || !handWeapon.isAimedFirearm()) {
                return vanillaVerdict;
            }
            // The same boundary as widenWeaponDistance: a distance equal to the allowed one
            // passes. A failing cast lands in the catch and keeps the verdict.
            return ((AntiCheatHitLongDistance.IAntiCheat) hit).getDistance()
                    <= ServerValidator.allowedDistance(handWeapon) ? null : vanillaVerdict;
        } catch (Throwable t) {
            Log.errorOnce("widenLongDistance", t);
            return vanillaVerdict;
        }
    }

    /** Hits vanilla already passed are additionally checked by {@link ServerValidator}. */
    public static boolean validateHit(Object hit, boolean vanillaPassed) {
        // Validation can only tighten the result: a hit vanilla rejected stays rejected, and an
        // error also rejects.
        if (!vanillaPassed) {
            return false;
        }
        try {
            return ServerValidator.validate(hit);
        } catch (Throwable t) {
            Log.errorOnce("validateHit", t);
            return false;
        }
    }

    /** Reads the scene and camera fields of a Viewpoint frame by reflection. */
    static final class Viewpoint {

        /**
         * Looked up once from the first frame seen and then reused by both capture methods, on the
         * assumption that every frame passed here has the same class.
         */
        private static Field fScene, fCamX, fCamY, fCamZ;

        private Viewpoint() {
        }

        static void captureEffects(Object frame) {
            try {
                if (fScene == null) {
                    Class<?> c = frame.getClass();
                    fScene = c.getField("scene");
                    fCamX = c.getField("camX");
                    fCamY = c.getField("camY");
                    fCamZ = c.getField("camZ");
                }
                ImpactEffects.INSTANCE.frame(fScene.get(frame), fCamX.getFloat(frame), fCamY.getFloat(frame),
                        fCamZ.getFloat(frame));
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.errorOnce("impact effects frame", e);
            }
        }

        /**
         * Reflection errors propagate to the catch in viewpointSnapshot, whereas captureEffects
         * logs its own.
         */
        static void captureDebug(Object frame, BallisticsManager ballistics) throws ReflectiveOperationException {
            if (fScene == null) {
                Class<?> c = frame.getClass();
                fScene = c.getField("scene");
                fCamX = c.getField("camX");
                fCamY = c.getField("camY");
                fCamZ = c.getField("camZ");
            }
            BallisticsDebug.capture(fScene.get(frame), fCamX.getFloat(frame), fCamY.getFloat(frame), fCamZ.getFloat(frame),
                    ballistics.activeProjectiles(), NpcBallistics.INSTANCE.tracerRounds());
        }
    }
}
