/*
 * Holds the mod's settings as volatile statics that other code reads directly, filled from two
 * sources. Gameplay values come from the game's sandbox options through refreshSandbox, and each
 * is clamped to a range. Developer values, plus several ImpactEffects fields, come from a
 * key=value file in the cache directory through loadLocal and are written back by saveLocal. Every
 * reader passes the field's current value as its fallback, so an absent or unusable entry leaves
 * that setting unchanged instead of resetting it.
 */
package vtb.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import vtb.Log;
import vtb.effects.ImpactEffects;

import zombie.SandboxOptions;
import zombie.ZomboidFileSystem;

/**
 * Runtime configuration. Gameplay values are sandbox options (keys VTB.*) cached into
 * plain statics by {@link #refreshSandbox()}; developer settings are local-only and
 * kept in settings.ini.
 */
public final class BallisticsConfig {

    // ---- gameplay options (defaults until the first sandbox read) --------------------
    public static volatile boolean enabled = true;
    /**
     * The fields are volatile so that a refresh on one thread is visible to readers on another. A
     * refresh still updates them one at a time, so a reader can briefly see a mix of old and new
     * values.
     */
    public static volatile boolean useInIsoView = false;

    // projectile & flight
    public static volatile double gravityScale = 1.0;
    /**
     * After refreshSandbox this stays within 0.05 to 3.0; 0.4 applies only until the first
     * successful read.
     */
    public static volatile double velocityScale = 0.4;
    public static volatile double dragScale = 1.0;
    /**
     * Clamped to 0.0 to 1.0 by refreshSandbox.
     */
    public static volatile double damageFalloff = 0.5;
    public static volatile double projectileLifetime = 3.0;
    /**
     * refreshSandbox keeps the multiplier within 1.0 to 20.0 and the cap within 10.0 to 1000.0.
     */
    public static volatile double maxDistanceMultiplier = 3.0;
    public static volatile double maxDistanceCap = 200.0;

    // impacts
    public static volatile boolean penetration = true;
    public static volatile boolean hitLocations = true;
    /**
     * Clamped to 0.0 to 1000.0 by refreshSandbox.
     */
    public static volatile double zeroDistance = 0.0;
    public static volatile double spreadScale = 1.0;
    public static volatile boolean serverValidation = true;

    // world interaction
    public static volatile boolean furnitureCollision = true;

    // ---- developer settings: local-only (settings.ini), never part of a savegame.
    public static volatile boolean debugTrajectories = false;
    public static volatile boolean debugImpacts = false;
    public static volatile boolean debugNetwork = false;
    public static volatile boolean debugHitboxes = false;
    public static volatile boolean verbose = false;
    /**
     * loadLocal clamps this to 0 to 100 and then truncates it, so "7.9" in the file becomes 7.
     */
    public static volatile int tracerEvery = 0;
    // Ballistic trace strength: 0 = off, 1 = full effect.
    public static volatile double bulletTrace = 0.35;
    // how long debug shapes stay in the world, in seconds
    public static volatile double debugLifetime = 4.0;

    // ---- fixed physics constants ------------------------------------------------------
    public static final double GRAVITY = 9.81;               // m/s^2
    public static final double MIN_SPEED = 40.0;             // m/s
    public static final double MAX_SEGMENT = 4.0;            // m
    public static final double LOW_OBSTACLE_HEIGHT = 1.0;    // m
    public static final double WINDOW_VELOCITY_KEEP = 0.85;  // velocity multiplier at a window

    /**
     * The class has only static members and is never instantiated.
     */
    private BallisticsConfig() {
    }

    // ===================================================================================
    //  Sandbox options
    // ===================================================================================

    // Sandbox option names without the "VTB." prefix.
    private static final String[] SANDBOX_KEYS = {
        "Enabled", "UseInIsoView", "GravityScale", "VelocityScale", "DragScale",
        "DamageFalloff", "ProjectileLifetime", "MaxDistanceMultiplier", "MaxDistanceCap",
        "Penetration", "HitLocations", "ZeroDistance", "SpreadScale", "ServerValidation",
        "FurnitureCollision",
    };

    /** Cache the sandbox options, clamped to their valid ranges. On failure the current
     *  values stay in use and the error is logged once. */
    public static void refreshSandbox() {
        try {
            SandboxOptions options = SandboxOptions.instance;
            // With no sandbox instance yet, the method returns and leaves every field unchanged.
            if (options == null) return;
            // Each read passes the field's own value as the fallback, so a missing or wrongly
            // typed option keeps the previous value.
            enabled = bool(options, "Enabled", enabled);
            useInIsoView = bool(options, "UseInIsoView", useInIsoView);
            // Out-of-range values are pinned to the nearest bound: GravityScale 25 becomes 10.0
            // and -1 becomes 0.0.
            gravityScale = num(options, "GravityScale", gravityScale, 0.0, 10.0);
            velocityScale = num(options, "VelocityScale", velocityScale, 0.05, 3.0);
            dragScale = num(options, "DragScale", dragScale, 0.0, 10.0);
            damageFalloff = num(options, "DamageFalloff", damageFalloff, 0.0, 1.0);
            projectileLifetime = num(options, "ProjectileLifetime", projectileLifetime, 0.2, 20.0);
            maxDistanceMultiplier = num(options, "MaxDistanceMultiplier", maxDistanceMultiplier, 1.0, 20.0);
            maxDistanceCap = num(options, "MaxDistanceCap", maxDistanceCap, 10.0, 1000.0);
            penetration = bool(options, "Penetration", penetration);
            hitLocations = bool(options, "HitLocations", hitLocations);
            zeroDistance = num(options, "ZeroDistance", zeroDistance, 0.0, 1000.0);
            spreadScale = num(options, "SpreadScale", spreadScale, 0.0, 10.0);
            serverValidation = bool(options, "ServerValidation", serverValidation);
            furnitureCollision = bool(options, "FurnitureCollision", furnitureCollision);
        } catch (Throwable error) {
            // Fields assigned before the failing read keep their new values, so a failed refresh
            // can leave them partly updated.
            if (!sandboxWarned) {
                sandboxWarned = true;
                Log.error("reading sandbox options failed; defaults stay in use", error);
            }
        }
    }

    /**
     * Set by the first failed refresh and never cleared, so that error is logged at most once
     * while the class is loaded.
     */
    private static boolean sandboxWarned;

    /** The raw option value, or null if the option is absent. */
    private static Object raw(SandboxOptions options, String key) {
        // Options are registered under their full "VTB."-prefixed names; an unregistered name
        // yields null.
        SandboxOptions.SandboxOption option = options.getOptionByName("VTB." + key);
        // The boxed value is returned as is; bool and num check its type themselves.
        return option == null ? null : option.asConfigOption().getValueAsObject();
    }

    private static boolean bool(SandboxOptions options, String key, boolean fallback) {
        Object value = raw(options, key);
        // Only a Boolean is accepted; any other type, such as a String "true", falls back.
        return value instanceof Boolean b ? b : fallback;
    }

    private static double num(SandboxOptions options, String key, double fallback, double min, double max) {
        Object value = raw(options, key);
        // Any Number subtype is accepted, so an Integer 5 becomes 5.0.
        double result = value instanceof Number n ? n.doubleValue() : fallback;
        // NaN must be replaced here, because Math.min and Math.max pass NaN through and it would
        // survive the clamp.
        if (!Double.isFinite(result)) result = fallback;
        // Example: with min 0.05 and max 3.0, a stored 0.01 becomes 0.05.
        return Math.max(min, Math.min(max, result));
    }

    // ===================================================================================
    //  Developer settings: plain key=value file at
    //  <cache dir>/ViewpointTrueBallistics/settings.ini
    // ===================================================================================

    /** The local settings file in the game's cache directory. */
    public static File localFile() {
        // The file path is built under the cache directory the game reports.
        String base = ZomboidFileSystem.instance.getCacheDir();
        return new File(new File(base, "ViewpointTrueBallistics"), "settings.ini");
    }

    /**
     * Load the local developer settings and apply them. Without a file the current values
     * are written out; a file missing newer keys is rewritten.
     */
    public static void loadLocal() {
        try {
            File file = localFile();
            // On first run there is no file, so the current in-memory values are written out and
            // nothing is read.
            if (!file.exists()) {
                saveLocal();
                return;
            }
            Properties props = new Properties();
            // try-with-resources closes the stream even if load throws.
            try (InputStream input = new FileInputStream(file)) {
                props.load(input);
            }
            // Keys absent from the file keep their current values.
            debugTrajectories = pb(props, "debugTrajectories", debugTrajectories);
            debugImpacts = pb(props, "debugImpacts", debugImpacts);
            debugNetwork = pb(props, "debugNetwork", debugNetwork);
            verbose = pb(props, "verbose", verbose);
            // The cast comes after clamping, so the int value stays within 0 to 100.
            tracerEvery = (int) pd(props, "tracerEvery", tracerEvery, 0.0, 100.0);
            bulletTrace = pd(props, "bulletTrace", bulletTrace, 0.0, 1.0);
            debugLifetime = pd(props, "debugLifetime", debugLifetime, 0.5, 60.0);
            // The ImpactEffects fields are read here and written by saveLocal, so both methods
            // must list the same keys.
            ImpactEffects.enabled = pb(props, "impactEffects", ImpactEffects.enabled);
            ImpactEffects.maxHoles = (int) pd(props, "bulletHoles", ImpactEffects.maxHoles, 0.0, 2000.0);
            ImpactEffects.holeMinutes = pd(props, "bulletHoleMinutes", ImpactEffects.holeMinutes, 0.5, 1440.0);
            ImpactEffects.debrisAmount = pd(props, "debrisAmount", ImpactEffects.debrisAmount, 0.0, 3.0);
            // Only these two keys trigger a rewrite. Because the loaded values are already
            // applied, saveLocal keeps them and adds the missing keys with their current values.
            if (props.getProperty("impactEffects") == null || props.getProperty("bulletTrace") == null) {
                saveLocal(); // migrate files from before a given setting existed
            }
        } catch (Throwable error) {
            // Fields assigned before the failure keep their new values.
            Log.error("could not read " + localFile(), error);
        }
    }

    /** Write the current local developer settings as key=value; failures are logged,
     *  never thrown. */
    public static void saveLocal() {
        try {
            File file = localFile();
            File dir = file.getParentFile();
            // Directories are created only when missing; if creation fails, a warning is logged
            // and nothing is written.
            if (dir != null && !dir.isDirectory() && !dir.mkdirs()) {
                Log.warn("could not create " + dir);
                return;
            }
            Properties props = new Properties();
            props.setProperty("debugTrajectories", Boolean.toString(debugTrajectories));
            props.setProperty("debugImpacts", Boolean.toString(debugImpacts));
            props.setProperty("debugNetwork", Boolean.toString(debugNetwork));
            props.setProperty("verbose", Boolean.toString(verbose));
            props.setProperty("tracerEvery", Integer.toString(tracerEvery));
            props.setProperty("bulletTrace", Double.toString(bulletTrace));
            props.setProperty("debugLifetime", Double.toString(debugLifetime));
            props.setProperty("impactEffects", Boolean.toString(ImpactEffects.enabled));
            props.setProperty("bulletHoles", Integer.toString(ImpactEffects.maxHoles));
            props.setProperty("bulletHoleMinutes", Double.toString(ImpactEffects.holeMinutes));
            props.setProperty("debrisAmount", Double.toString(ImpactEffects.debrisAmount));
            // FileOutputStream truncates the existing file, so every save replaces the whole file.
            try (OutputStream output = new FileOutputStream(file)) {
                props.store(output, "Viewpoint True Ballistics - personal/developer settings. "
                        + "Gameplay values are sandbox options (page VTB).");
            }
        } catch (Throwable error) {
            Log.error("could not write " + localFile(), error);
        }
    }

    private static boolean pb(Properties props, String key, boolean fallback) {
        String value = props.getProperty(key);
        // parseBoolean gives true only for "true" in any letter case; "yes" or "1" give false, not
        // the fallback.
        return value == null ? fallback : Boolean.parseBoolean(value.trim());
    }

    private static double pd(Properties props, String key, double fallback, double min, double max) {
        String value = props.getProperty(key);
        // An absent key returns the fallback unclamped; callers pass the current field value, so
        // it stays as it was.
        if (value == null) return fallback;
        try {
            // Example: debugLifetime=90 with bounds 0.5 to 60.0 yields 60.0.
            return Math.max(min, Math.min(max, Double.parseDouble(value.trim())));
        } catch (NumberFormatException error) {
            // A malformed value logs a warning on every load and keeps the fallback.
            Log.warn("settings.ini: " + key + " is not a number");
            return fallback;
        }
    }

    /** One-line summary of the gameplay settings. */
    public static String describe() {
        // Only the gameplay fields appear here; the developer settings from settings.ini are not
        // included.
        return "enabled=" + enabled + " iso=" + useInIsoView
                + " gravity=" + gravityScale + " velocity=" + velocityScale
                + " drag=" + dragScale + " falloff=" + damageFalloff
                + " lifetime=" + projectileLifetime
                + " maxDist=" + maxDistanceMultiplier + "x/cap " + maxDistanceCap
                + " penetration=" + penetration + " hitLocations=" + hitLocations
                + " zero=" + zeroDistance + " spread=" + spreadScale
                + " serverValidation=" + serverValidation
                + " furniture=" + furnitureCollision;
    }

    /** A copy of the sandbox option keys (without the "VTB." prefix). */
    public static String[] sandboxKeys() {
        // Returns a clone so callers cannot change the private key list.
        return SANDBOX_KEYS.clone();
    }
}
