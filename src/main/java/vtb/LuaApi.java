/*
 * Exposes static methods as global Lua functions for console commands, macros and the mod's Lua
 * scripts. Each takes untyped Lua values, checks or coerces them (numbers through d or an
 * instanceof Number test, tables through toMap) and hands them on to shared static state or
 * singletons: settings in BallisticsConfig, projectiles in BallisticsManager, NPC rounds in
 * NpcBallistics, impact effects in ImpactEffects and network flags in BallisticsNetwork. Settings
 * commands persist a change with saveLocal once their switch falls through. The NPC and impact
 * calls catch runtime errors, log them and return nil, so a Lua caller never gets a Java
 * exception; VTB_onGameStart clears per-game state.
 */
package vtb;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import me.zed_0xff.zombie_buddy.Exposer;

import se.krka.kahlua.integration.annotations.LuaMethod;
import se.krka.kahlua.vm.KahluaTable;
import se.krka.kahlua.vm.KahluaTableIterator;

import vtb.aiming.ViewpointBridge;
import vtb.api.BallisticsAPI;
import vtb.config.BallisticsConfig;
import vtb.effects.ImpactEffects;
import vtb.network.BallisticsNetwork;
import vtb.network.ServerValidator;
import vtb.npc.NpcBallistics;
import vtb.projectile.BallisticsManager;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameServer;

/**
 * Console / macro-facing Lua surface.
 */
@Exposer.LuaClass(name = "TrueBallisticsJ")
public final class LuaApi {

    @LuaMethod(name = "VTB_version", global = true)
    public static String version() { return BallisticsAPI.VERSION; }

    /**
     * Returns true unconditionally, so any call that succeeds shows these Java functions are
     * registered.
     */
    @LuaMethod(name = "VTB_available", global = true)
    public static Boolean available() { return Boolean.TRUE; }

    @LuaMethod(name = "VTB_registerWeaponProfile", global = true)
    public static void registerWeaponProfile(Object type, Object table) {
        // A null type or a non-table profile only logs a warning and registers nothing; any other
        // type value is keyed by its toString, so a Lua number gives a key such as "5.0".
        if (type == null || !(table instanceof KahluaTable t)) {
            Log.warn("VTB_registerWeaponProfile(type, table) expected");
            return;
        }
        BallisticsAPI.registerWeaponProfile(type.toString(), toMap(t));
    }

    @LuaMethod(name = "VTB_registerAmmoProfile", global = true)
    public static void registerAmmoProfile(Object ammo, Object table) {
        if (ammo == null || !(table instanceof KahluaTable t)) {
            Log.warn("VTB_registerAmmoProfile(ammo, table) expected");
            return;
        }
        BallisticsAPI.registerAmmoProfile(ammo.toString(), toMap(t));
    }

    @LuaMethod(name = "VTB_describeHeldWeapon", global = true)
    public static String describeHeldWeapon() {
        // Only the first local player slot is inspected; an empty slot yields a message string
        // instead of an exception.
        IsoPlayer p = IsoPlayer.players[0];
        if (p == null) return "no player";
        // The pattern match yields null for empty hands and for non-weapon items, which then get
        // the not-a-firearm reply.
        HandWeapon w = p.getPrimaryHandItem() instanceof HandWeapon hw ? hw : null;
        if (w == null || !w.isAimedFirearm()) return "not holding a firearm";
        var prof = WeaponBallisticsResolver.resolve(w);
        // Builds one line from the full type, the ammo key in brackets, the resolved profile's
        // toString and the maximum distance rounded to whole meters by %.0f, passing the flag from
        // BallisticsNetwork.vanillaRangeOnly() through to maxDistance.
        return w.getFullType() + " [" + WeaponBallisticsResolver.ammoKey(w) + "] " + prof
                + " | range " + String.format("%.0f", WeaponBallisticsResolver.maxDistance(w, prof,
                BallisticsNetwork.vanillaRangeOnly())) + "m";
    }

    @LuaMethod(name = "VTB_setZero", global = true)
    public static void setZero(Object meters) {
        // Any non-number argument, nil included, passes -1; Lua integers also arrive as Number and
        // are widened by doubleValue.
        BallisticsAPI.setCurrentZero(meters instanceof Number n ? n.doubleValue() : -1);
    }

    @LuaMethod(name = "VTB_getZero", global = true)
    public static Double getZero() { return BallisticsAPI.getCurrentZero(); }

    @LuaMethod(name = "VTB_debug", global = true)
    public static String debug(Object what, Object onOff) {
        // Only a real Boolean true turns a flag on; nil, numbers and the string "true" all mean
        // off.
        boolean v = Boolean.TRUE.equals(onOff);
        // Lowercased with the default locale; nil becomes the empty string, which ends in the
        // usage reply.
        String w = what == null ? "" : what.toString().toLowerCase();
        switch (w) {
            case "trajectories" -> BallisticsConfig.debugTrajectories = v;
            case "impacts" -> BallisticsConfig.debugImpacts = v;
            case "network" -> BallisticsConfig.debugNetwork = v;
            case "verbose" -> BallisticsConfig.verbose = v;
            case "hitboxes" -> {
                // Session-only: not saved to the local settings.
                BallisticsConfig.debugHitboxes = v;
                // Returning here skips the saveLocal call below, which is how this flag stays out
                // of the saved settings.
                return "hitboxes = " + v + " (this session only)";
            }
            // Sets the four saved debug flags together; the hitbox flag is left as it was.
            case "all" -> {
                BallisticsConfig.debugTrajectories = v;
                BallisticsConfig.debugImpacts = v;
                BallisticsConfig.debugNetwork = v;
                BallisticsConfig.verbose = v;
            }
            // Unknown names return usage before the save, so no setting changes.
            default -> {
                return "use trajectories | impacts | network | verbose | hitboxes | all";
            }
        }
        // Reached only by the cases that fall through the switch, so each saved flag change is
        // written straight away.
        BallisticsConfig.saveLocal();
        // Echoes the lowercased name, e.g. VTB_debug("Impacts", true) returns "impacts = true".
        return w + " = " + v;
    }

    @LuaMethod(name = "VTB_tracers", global = true)
    public static void tracers(Object every) {
        // Truncates with intValue and clamps to 0..100, e.g. 2.7 becomes 2 and 250 becomes 100; a
        // non-number gives 0.
        BallisticsConfig.tracerEvery = every instanceof Number n
                ? Math.max(0, Math.min(100, n.intValue())) : 0;
        BallisticsConfig.saveLocal();
    }

    /**
     * Fire test rounds as the local player with the held firearm.
     * Use with VTB_stats() to watch the load.
     */
    @LuaMethod(name = "VTB_stress", global = true)
    public static String stress(Object rounds) {
        IsoPlayer p = IsoPlayer.players[0];
        if (p == null) return "no player";
        HandWeapon w = p.getPrimaryHandItem() instanceof HandWeapon hw ? hw : null;
        if (w == null || !w.isAimedFirearm()) return "hold a firearm first";
        // The round count is truncated and clamped to 1..2000, e.g. 0 becomes 1 and 5000 becomes
        // 2000; a non-number defaults to 100.
        int n = rounds instanceof Number d ? Math.max(1, Math.min(2000, d.intValue())) : 100;
        // Counters are cleared before spawning so that VTB_stats afterwards covers only this burst
        // and what follows.
        BallisticsManager.INSTANCE.resetStats();
        // The reported figure is the manager's return value, not the requested count n.
        int spawned = BallisticsManager.INSTANCE.stress(p, w, n);
        return "spawned " + spawned + " test rounds; check VTB_stats() over the next seconds";
    }

    /** Number of pending real shots. */
    @LuaMethod(name = "VTB_pendingRounds", global = true)
    public static Double pendingRounds() {
        // Widened to double because Kahlua represents Lua numbers as Double.
        return (double) BallisticsManager.INSTANCE.net.pendingRealShots();
    }

    @LuaMethod(name = "VTB_stats", global = true)
    public static String stats() {
        String line = BallisticsManager.INSTANCE.stats();
        // Validator counters are appended only when running as the game server.
        if (GameServer.server) {
            line += " | server checked=" + ServerValidator.checked
                    + " rejected=" + ServerValidator.rejected;
        }
        // The line is logged as well as returned, so it appears in the log even if the caller
        // ignores the result.
        Log.info(line);
        return line;
    }

    @LuaMethod(name = "VTB_status", global = true)
    public static String status() {
        // Assembles one pipe-separated line from static state: disabled reason, whether the hooks
        // have run, bridge availability, server confirmation and version, override count, NPC
        // round counts and the config summary.
        String line = "True Ballistics " + BallisticsAPI.VERSION
                + (Hooks.disabled ? " DISABLED (" + Hooks.disabledReason + ")" : "")
                + " | hooks " + (Hooks.patchesLive ? "live"
                    : "NOT RUNNING (patches not applied?)")
                + " | viewpoint bridge " + (ViewpointBridge.available ? "ok" : "unavailable")
                + " | server " + (BallisticsNetwork.serverConfirmed
                    ? "confirmed " + BallisticsNetwork.serverVersion : "not confirmed")
                + " | overrides "
                + WeaponBallisticsResolver.overrideCount()
                + " | NPC rounds " + NpcBallistics.INSTANCE.activeCount()
                + " live, " + NpcBallistics.INSTANCE.fired + " fired"
                + " | " + BallisticsConfig.describe();
        Log.info(line);
        return line;
    }

    // ---- MP / connection ----

    /** Records whether the server runs the Java component, and its version. */
    @LuaMethod(name = "VTB_setServerConfirmed", global = true)
    public static void setServerConfirmed(Object confirmed, Object version) {
        // Only Boolean true confirms; any other value, nil included, records the server as
        // unconfirmed, and a nil version is stored as an empty string.
        BallisticsNetwork.serverConfirmed = Boolean.TRUE.equals(confirmed);
        BallisticsNetwork.serverVersion = version == null ? "" : version.toString();
        Log.info(BallisticsNetwork.serverConfirmed
                ? "server runs True Ballistics " + BallisticsNetwork.serverVersion + " - full ballistic range enabled"
                : "server does not run the True Ballistics Java component - hits limited to vanilla weapon range");
    }

    @LuaMethod(name = "VTB_serverInfo", global = true)
    public static String serverInfo() { return BallisticsAPI.VERSION; }

    // ---- NPC / MP effects ----

    /**
     * Fire one NPC round from the shooter at the target character, or at the point (x, y, level)
     * when the target is not a character. Returns the table produced by the fire, or null on error.
     */
    @LuaMethod(name = "VTB_npcFire", global = true)
    public static KahluaTable npcFire(Object shooter, Object target,
            Object x, Object y, Object level, Object weapon,
            Object accuracy, Object maxRange, Object tracer, Object visualOnly) {
        // The authoritative flag derived from visualOnly is passed before the tracer flag, the
        // reverse of the Lua argument order.
        try {
            // Non-finite or missing numbers fall back to their defaults (accuracy 0.5, range 0 = no
            // limit). A tracer is drawn unless explicitly false, and the shot is authoritative
            // unless visualOnly is explicitly true.
            return NpcBallistics.INSTANCE.fire(shooter, target,
                    d(x, 0.0), d(y, 0.0), d(level, 0.0),
                    weapon, d(accuracy, 0.5), d(maxRange, 0.0),
                    !Boolean.TRUE.equals(visualOnly), !Boolean.FALSE.equals(tracer));
        } catch (RuntimeException e) {
            // Logged under the key "VTB_npcFire" and turned into a nil return, so the failure
            // stays on the Java side.
            Log.errorOnce("VTB_npcFire", e);
            return null;
        }
    }

    /** Advance NPC rounds one tick. */
    @LuaMethod(name = "VTB_npcTick", global = true)
    public static KahluaTable npcTick() {
        try {
            return NpcBallistics.INSTANCE.tick();
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_npcTick", e);
            return null;
        }
    }

    /** Spawn visual rounds from relayed NPC fires. */
    @LuaMethod(name = "VTB_npcVisual", global = true)
    public static void npcVisual(Object data) {
        try {
            // Any argument that is not a table is ignored without a log entry.
            if (data instanceof KahluaTable t) NpcBallistics.INSTANCE.visual(t);
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_npcVisual", e);
        }
    }

    // ---- MP impacts ----

    /** Drain queued world impacts for broadcast, or null. */
    @LuaMethod(name = "VTB_takeImpacts", global = true)
    public static KahluaTable takeImpacts() {
        try {
            // A null array from takeForNetwork becomes a nil result for Lua.
            double[] a = ImpactEffects.INSTANCE.takeForNetwork();
            if (a == null) return null;
            var t = LuaManager.platform.newTable();
            for (int i = 0; i < a.length; i++) {
                // Lua arrays are 1-based, so element i goes under key i + 1 as a double; a
                // 26-value array fills keys 1..26, the layout remoteImpacts reads back.
                t.rawset((double) (i + 1), a[i]);
            }
            return t;
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_takeImpacts", e);
            return null;
        }
    }

    /** Replay relayed world impacts locally. */
    @LuaMethod(name = "VTB_remoteImpacts", global = true)
    public static void remoteImpacts(Object data) {
        try {
            if (!(data instanceof KahluaTable t)) return;
            double[] a = new double[832]; // up to 64 impacts of 13 values each
            int n = 0;
            // Reads consecutive keys from 1 and stops at the first missing or non-number entry or
            // after 832 values, so anything past 64 impacts is dropped.
            while (n < a.length && t.rawget((double) (n + 1)) instanceof Number num) {
                a[n++] = num.doubleValue();
            }
            // Integer division drops a trailing partial impact, e.g. 30 values give 2 impacts and
            // the last 4 values are ignored.
            ImpactEffects.INSTANCE.remote(a, n / 13);
        } catch (RuntimeException e) {
            Log.errorOnce("VTB_remoteImpacts", e);
        }
    }

    @LuaMethod(name = "VTB_effects", global = true)
    public static String effects(Object cmdObj, Object valueObj) {
        // Trimmed and lowercased with Locale.ROOT so matching does not depend on the system
        // locale; nil becomes empty, which only reports the current state.
        String cmd = cmdObj == null ? "" : cmdObj.toString().trim().toLowerCase(Locale.ROOT);
        switch (cmd) {
            case "on" -> ImpactEffects.enabled = true;
            case "off" -> ImpactEffects.enabled = false;
            // Clamped to 0..2000 before truncation, with 400 for a missing or non-finite value,
            // e.g. 2500.9 becomes 2000.
            case "holes" -> ImpactEffects.maxHoles = (int) Math.max(0,
                    Math.min(2000, d(valueObj, 400)));
            // Clamped to 0.5..1440 minutes, with 30 as the default.
            case "minutes" -> ImpactEffects.holeMinutes =
                    Math.max(0.5, Math.min(1440, d(valueObj, 30)));
            case "debris" -> ImpactEffects.debrisAmount =
                    Math.max(0, Math.min(3, d(valueObj, 1)));
            case "trace" -> BallisticsConfig.bulletTrace =
                    Math.max(0, Math.min(1, d(valueObj, 0.35)));
            case "clear" -> ImpactEffects.INSTANCE.clear();
            // An empty command only describes the current state and saves nothing.
            case "" -> { return ImpactEffects.describe(); }
            // Unknown commands return usage before the save, so nothing changes.
            default -> {
                return "use on | off | holes <0-2000> | minutes <0.5-1440> | "
                        + "debris <0-3> | trace <0-1> | clear";
            }
        }
        // Every case that falls through the switch, clear included, saves the local settings.
        BallisticsConfig.saveLocal();
        return ImpactEffects.describe();
    }

    /**
     * Non-numbers and NaN or infinite numbers fall back to def, so d(null, 0.5) and d(Double.NaN,
     * 0.5) both give 0.5.
     */
    private static double d(Object o, double def) {
        return o instanceof Number n && Double.isFinite(n.doubleValue()) ? n.doubleValue() : def;
    }

    // ---- lifecycle (called by Lua) ----

    @LuaMethod(name = "VTB_onGameStart", global = true)
    public static void onGameStart() {
        // Live rounds, NPC rounds and effects are cleared and the server flag dropped before the
        // sandbox settings are reread; reapplyZero then runs after that refresh.
        BallisticsManager.INSTANCE.reset();
        NpcBallistics.INSTANCE.reset();
        ImpactEffects.INSTANCE.clear();
        // Each game starts unconfirmed until VTB_setServerConfirmed is called again.
        BallisticsNetwork.serverConfirmed = false;
        BallisticsConfig.refreshSandbox();
        BallisticsAPI.reapplyZero();
        Log.info("game start: " + BallisticsConfig.describe());
    }

    /**
     * Keys are stringified, so a numeric key 1 becomes "1.0", null keys are skipped and a key
     * whose string form collides with an earlier one overwrites it; values, nested tables
     * included, pass through unchanged.
     */
    private static Map<String, Object> toMap(KahluaTable t) {
        Map<String, Object> out = new HashMap<>();
        KahluaTableIterator it = t.iterator();
        while (it.advance()) {
            Object k = it.getKey();
            if (k != null) out.put(k.toString(), it.getValue());
        }
        return out;
    }

    private LuaApi() {}
}
