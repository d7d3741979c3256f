/*
 * Runs once at load: reads saved settings, starts the vanilla combat bridge, then probes by
 * reflection for each game method the patches hook. The required probes are joined with the
 * non-short-circuit &, so every one runs and logs even after an earlier failure. A missing
 * required method sets Hooks.disabled with a reason, which VTB_status reports; missing optional
 * methods are only logged. On clients the viewpoint bridge is initialised and, when it is
 * available, its hook targets are probed too, the gunplay ones only when its version is not
 * "0.1.5".
 */
package vtb;

import java.lang.reflect.Method;

import vtb.aiming.ViewpointBridge;
import vtb.api.BallisticsAPI;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;

import zombie.network.GameServer;

/**
 * Zombie Buddy entry point. Loads settings, checks that the hooked game
 * methods exist and disables True Ballistics when a required one is missing.
 */
public class Main {

    public static void main(String[] args) {
        Log.info("Viewpoint True Ballistics " + BallisticsAPI.VERSION
                + " loading (" + (GameServer.server ? "dedicated server" : "client") + ")");

        // Each bring-up step is individually fail-safe.
        try {
            // A failure leaves the config defaults in place; catching Throwable keeps even a
            // linkage error from stopping the remaining steps.
            BallisticsConfig.loadLocal();
        } catch (Throwable t) {
            Log.error("settings could not be loaded; defaults in use", t);
        }

        // A failure here is logged and loading goes on to the hook checks.
        try { VanillaCombat.init(); } catch (Throwable t) {
            Log.error("vanilla combat bridge failed", t);
        }

        // Required hooks: if any is missing, fall back to vanilla combat.
        boolean requiredOk = true
                & check("zombie.CombatManager", "attackCollisionCheck",
                        "Firearm hook", true)
                & check("zombie.CombatManager", "calculateHitInfoList",
                        "Vanilla hit suppression", true)
                & check("zombie.CombatManager", "CheckObjectHit",
                        "Vanilla adjacent-object hit suppression", true)
                & check("zombie.network.GameClient", "sendPlayerHit",
                        "Network hit hook", true)
                & check("zombie.CombatManager", "update",
                        "Projectile update hook", true);

        // Optional hooks: absence only costs a feature.
        check("zombie.CombatManager", "addTracerEffect", "Vanilla tracer suppression", false);
        // Server-side anticheat widening for long-distance shots.
        check("zombie.network.anticheats.AntiCheatHitWeapon", "isDistanceExceeded",
                "Server weapon-range widening", false);
        // Its result is ignored like the other optional checks; only the log line shows whether
        // the feature can work.
        check("zombie.network.anticheats.AntiCheatHitLongDistance", "validate",
                "Server long-distance widening", false);
        // Server hit validation for zombie and player hits.
        check("zombie.network.packets.hit.PlayerHitZombiePacket", "isConsistent",
                "Server zombie-hit validation", false);
        check("zombie.network.packets.hit.PlayerHitPlayerPacket", "isConsistent",
                "Server PvP-hit validation", false);
        check("zombie.characters.BodyDamage.BodyDamage", "DamageFromWeapon",
                "Exact player wound location", false);
        check("zombie.network.fields.hit.WeaponHit", "process",
                "Exact player wound location (multiplayer)", false);

        // Only a flag and a reason are set; nothing is thrown, so loading continues to the client
        // steps and the final log line.
        if (!requiredOk) {
            Hooks.disabled = true;
            Hooks.disabledReason = "a required game method is missing (game update?)";
            Log.error("True Ballistics disabled: " + Hooks.disabledReason
                    + ". Vanilla firearm combat is used.", null);
        }

        // The bridge and its hook probes are client-only; a dedicated server skips them.
        if (!GameServer.server) {
            ViewpointBridge.init();
            // The Gunplay hooks are only checked on Viewpoint builds other than 0.1.5.
            if (ViewpointBridge.available) {
                check("viewpoint.input.CrosshairAim", "snapshot",
                        "Viewpoint camera hook", false);
                check("viewpoint.render.WorldRenderer", "drawWeather",
                        "Viewpoint 3D debug drawing", false);
                // Putting the constant first keeps a null version from throwing; a null version
                // therefore gets the gunplay probes.
                if (!"0.1.5".equals(ViewpointBridge.version)) {
                    check("viewpoint.gunplay.Shot", "begin",
                            "Viewpoint Gunplay hand-off (projectile decides the hit)", false);
                    check("viewpoint.gunplay.Gunplay", "active",
                            "Viewpoint Gunplay override (TB crosshair, ring and target colour)", false);
                }
            }
        }

        Log.info("Ready. Sandbox defaults: " + BallisticsConfig.describe());
    }

    /**
     * Loads the class with initialize false through this class's loader, so the probe does not run
     * game static initialisers, and reports true on the first declared method with a matching
     * name.
     */
    private static boolean check(String clazz, String method, String label,
            boolean required) {
        try {
            // getDeclaredMethods also sees non-public members.
            Class<?> c = Class.forName(clazz, false, Main.class.getClassLoader());
            // Only the name is compared, not the parameter types, so any overload with that name
            // counts as found.
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(method)) {
                    Log.info(label + ": target found (" + c.getSimpleName() + "." + method + ").");
                    return true;
                }
            }
            // Required checks leave out the "feature disabled" suffix because main decides what a
            // failure means for them.
            Log.warn(label + " unavailable: " + clazz + "." + method + " not found"
                    + (required ? "" : "; feature disabled"));
            return false;
        } catch (ClassNotFoundException | LinkageError t) {
            // LinkageError covers classes that exist but cannot be loaded; either way the probe
            // returns false instead of throwing.
            Log.warn(label + " unavailable: " + clazz + " not found (" + t
                    + ")" + (required ? "" : "; feature disabled"));
            return false;
        }
    }
}
