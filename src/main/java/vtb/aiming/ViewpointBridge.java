/*
 * Connects to an optional camera mod's static state through reflection, so the game runs whether
 * or not that mod is loaded. init must run first: it resolves every field and method, picks one of
 * two field layouts and sets available, which the other methods check before they read anything.
 * Each accessor catches reflective and runtime failures, logs them and returns a neutral value
 * such as false, 0 or zero sway. Several accessors also clear their handle after a failure, so
 * that feature stays off for the rest of the run. captureCamera stores the latest camera position
 * in static state, and camera hands it out only while it is under a second old.
 */
package vtb.aiming;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;

import zombie.characters.IsoPlayer;

/** Viewpoint's camera, reached by reflection so there is no hard dependency */
public final class ViewpointBridge {

    /** Viewpoint build: 0.1.5 reads offsets only in third person, 0.1.6 always */
    public static String version = "?";

    private ViewpointBridge() {
    }

    /**
     * Set only by init, and only when every required class and field was found.
     */
    public static boolean available;

    private static Field viewEnabled;
    private static Field lookYaw;
    private static Field lookPitch;
    private static Field lookCaptured;
    private static Field tpActive;
    private static Field tpOffX;
    private static Field tpOffY;
    private static Field tpOffUp;
    private static Field freeCamActive;
    private static boolean offsetsAlways;
    /** Optional extras; each probe degrades alone */
    private static Object gunplayOn;
    private static Method looking;
    private static Method toggleGet;
    private static Method swayRightM;
    private static Method swayUpM;
    private static Method freshM;
    private static Field viewSwayRight;
    private static Field viewSwayUp;

    /**
     * The View, Look and Frame lookups are mandatory, so any failure among them disables the
     * bridge. The looking method, FreeCam and Gunplay are optional and each falls back on its own.
     */
    public static void init() {
        try {
            Class<?> view = cls("viewpoint.core.View");
            Class<?> look = cls("viewpoint.input.Look");
            Class<?> frame = cls("viewpoint.core.Frame");
            viewEnabled = view.getField("enabled");
            lookYaw = look.getField("yaw");
            lookPitch = look.getField("pitch");
            lookCaptured = look.getField("captured");
            try {
                looking = look.getMethod("looking");
            } catch (NoSuchMethodException e) {
                // no gate method; captured alone decides
                looking = null;
            }
            // Viewpoint 0.1.6 mirrors the input-time flag; 0.1.5 keeps it on
            // ThirdPerson and reads the offsets only in third person
            try {
                // The newer layout is tried first; a missing field on View switches to the
                // ThirdPerson class and marks offsets as read only in third person.
                tpActive = view.getField("thirdPerson");
                tpOffX = view.getField("cameraX");
                tpOffY = view.getField("cameraY");
                tpOffUp = view.getField("cameraUp");
                offsetsAlways = true;
                version = "0.1.6+";
            } catch (NoSuchFieldException e) {
                Class<?> tps = cls("viewpoint.input.ThirdPerson");
                tpActive = tps.getField("active");
                tpOffX = tps.getField("offsetX");
                tpOffY = tps.getField("offsetY");
                tpOffUp = tps.getField("offsetUp");
                offsetsAlways = false;
                version = "0.1.5";
            }
            fCamX = frame.getField("camX");
            fCamY = frame.getField("camY");
            fCamZ = frame.getField("camZ");
            fEyeX = frame.getField("eyeX");
            fEyeY = frame.getField("eyeY");
            fEyeZ = frame.getField("eyeZ");
            fOnCamera = frame.getField("onCamera");
            // independent of the rows above: if it fails only free-camera detection stops
            try {
                freeCamActive = cls("viewpoint.input.FreeCam").getField("active");
            } catch (ReflectiveOperationException e) {
                Log.warn("Viewpoint FreeCam not found (" + e + "); free-camera detection disabled");
            }
            initGunplay(view);
            available = true;
            Log.info("Viewpoint camera bridge ready (Viewpoint " + version
                    + (gunplayOn != null ? ", Gunplay Rework supported" : "") + ").");
        } catch (ClassNotFoundException e) {
            available = false;
            Log.info("Viewpoint classes not present (" + e.getMessage() + "); Viewpoint aiming disabled in this process.");
        } catch (ReflectiveOperationException | RuntimeException e) {
            available = false;
            Log.error("Viewpoint found but incompatible; Viewpoint aiming disabled", e);
        }
    }

    /** Lift from Viewpoint's relief at the given offsets; 0 when there is none or it cannot be read */
    private static boolean reliefResolved;
    private static Method reliefCurrent;
    private static Method liftScene;

    /**
     * Returns 0 until init has succeeded.
     */
    public static double lift(double forwardTiles, double sideTiles) {
        if (!available) {
            return 0;
        }
        // The relief method handles are looked up on the first call only. If that lookup fails,
        // reliefCurrent stays null and every later call returns 0 without trying again.
        if (!reliefResolved) {
            reliefResolved = true;
            try {
                reliefCurrent = cls("viewpoint.far.Relief").getMethod("current");
                liftScene = reliefCurrent.getReturnType().getMethod("scene", double.class, double.class);
                reliefCurrent.setAccessible(true);
                liftScene.setAccessible(true);
            } catch (ReflectiveOperationException | RuntimeException e) {
                reliefCurrent = null;
            }
        }
        if (reliefCurrent == null) {
            return 0;
        }
        try {
            Object rig = reliefCurrent.invoke(null); // null: no relief, no lift
            if (rig == null) {
                return 0;
            }
            double v = ((Number) liftScene.invoke(rig, forwardTiles, sideTiles)).doubleValue();
            // A NaN or infinite lift from the mod is reported as 0.
            return Double.isFinite(v) ? v : 0;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.lift", e);
            // After a failed call the handle is dropped, so the error is logged once and lift
            // stays 0 from then on.
            reliefCurrent = null;
            return 0;
        }
    }

    /**
     * The View sway fields and the Gunplay handles are resolved separately, so sway can still come
     * from View when Gunplay is missing.
     */
    private static void initGunplay(Class<?> view) {
        try {
            viewSwayRight = view.getField("swayRight");
            viewSwayUp = view.getField("swayUp");
        } catch (NoSuchFieldException | RuntimeException e) {
            viewSwayUp = null;
            viewSwayRight = null;
        }
        try {
            Class<?> gunplay = cls("viewpoint.gunplay.Gunplay");
            Field on = gunplay.getDeclaredField("ON");
            on.setAccessible(true);
            Object instance = on.get(null);
            Method get = instance.getClass().getMethod("get");
            get.setAccessible(true);
            Method right = gunplay.getDeclaredMethod("swayRight");
            Method up = gunplay.getDeclaredMethod("swayUp");
            Method fresh = gunplay.getDeclaredMethod("fresh");
            right.setAccessible(true);
            up.setAccessible(true);
            fresh.setAccessible(true);
            // probe now: a failure here keeps Gunplay off for the whole run
            get.invoke(instance);
            // The handles are stored only after every lookup and the probe have succeeded, so
            // gunplayOn being non-null means all four method handles are set.
            gunplayOn = instance;
            toggleGet = get;
            swayRightM = right;
            swayUpM = up;
            freshM = fresh;
        } catch (ClassNotFoundException e) {
            gunplayOn = null; // no Gunplay
        } catch (ReflectiveOperationException | RuntimeException e) {
            gunplayOn = null;
            Log.warn("Viewpoint Gunplay found but not readable (" + e + "); crosshair sway read from View only");
        }
    }

    /** True while Gunplay is switched on and reports a fresh aim */
    public static boolean gunplayAiming() {
        if (!available || gunplayOn == null) {
            return false;
        }
        try {
            return Boolean.TRUE.equals(toggleGet.invoke(gunplayOn)) && Boolean.TRUE.equals(freshM.invoke(null));
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.gunplayAiming", e);
            // Clearing gunplayOn also sends sway back to the View fields.
            gunplayOn = null;
            return false;
        }
    }

    /** Crosshair sway (right, up) from Gunplay, else from View; non-finite values or any above 0.5 read as zero */
    public static void sway(double[] out) {
        out[0] = 0;
        out[1] = 0;
        if (!available) {
            return;
        }
        try {
            if (gunplayOn != null) {
                out[0] = ((Number) swayRightM.invoke(null)).doubleValue();
                out[1] = ((Number) swayUpM.invoke(null)).doubleValue();
            } else if (viewSwayRight != null) {
                out[0] = viewSwayRight.getFloat(null);
                out[1] = viewSwayUp.getFloat(null);
            }
            // Both components are discarded together, so a single bad axis never produces sway on
            // one axis alone.
            if (!Double.isFinite(out[0]) || !Double.isFinite(out[1]) || Math.abs(out[0]) > 0.5 || Math.abs(out[1]) > 0.5) {
                out[0] = 0;
                out[1] = 0;
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.sway", e);
            out[0] = 0;
            out[1] = 0;
        }
    }

    /** Looks the class up through this class's loader first, then the thread's context loader */
    private static Class<?> cls(String name) throws ClassNotFoundException {
        // Initialization is skipped (false), so only the class object is loaded here.
        try {
            return Class.forName(name, false, ViewpointBridge.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            ClassLoader fromThread = Thread.currentThread().getContextClassLoader();
            if (fromThread == null) {
                throw e;
            }
            return Class.forName(name, false, fromThread);
        }
    }

    // Viewpoint Frame fields read by captureCamera
    private static Field fCamX;
    private static Field fCamY;
    private static Field fCamZ;
    private static Field fEyeX;
    private static Field fEyeY;
    private static Field fEyeZ;
    private static Field fOnCamera;

    /**
     * Four checks must all pass in order: the view is enabled, the mouse is captured or the mod
     * reports looking, the free camera is off, and the player is the first local player and not in
     * a vehicle.
     */
    public static boolean controls(IsoPlayer player) {
        if (!available || player == null) {
            return false;
        }
        try {
            if (!viewEnabled.getBoolean(null)) {
                return false;
            }
            // only while Viewpoint has the mouse captured or reports looking
            if (!lookCaptured.getBoolean(null) && (looking == null || !Boolean.TRUE.equals(looking.invoke(null)))) {
                return false;
            }
            // the free camera is not aiming from the player
            if (freeCamActive != null && freeCamActive.getBoolean(null)) {
                return false;
            }
            // first local player only, on foot
            return player == IsoPlayer.players[0] && player.getVehicle() == null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.controls", e);
            return false;
        }
    }

    public static boolean thirdPerson() {
        if (!available) {
            return false;
        }
        try {
            return tpActive.getBoolean(null);
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.thirdPerson", e);
            return false;
        }
    }

    /**
     * Does not check available; if init never resolved the field, the resulting exception is
     * caught and 0 is returned.
     */
    public static float yaw() {
        try {
            return lookYaw.getFloat(null);
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.yaw", e);
            return 0;
        }
    }

    public static float pitch() {
        try {
            return lookPitch.getFloat(null);
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.pitch", e);
            return 0;
        }
    }

    // last captured camera position, with the time of capture
    private static final V3      camera         = new V3();
    private static       long    cameraNanos;
    private static       boolean cameraThirdPerson;

    /** Records the camera position from a Viewpoint frame of the first local player; frames flagged onCamera are skipped. */
    public static void captureCamera(Object frame, Object character) {
        // Only the first local player is recorded, matching the check in controls.
        if (!available || frame == null || character != IsoPlayer.players[0]) {
            return;
        }
        try {
            // Frames flagged onCamera are ignored and leave the previous capture in place.
            if (fOnCamera.getBoolean(frame)) {
                return;
            }
            boolean third = tpActive.getBoolean(null);
            float cx = fCamX.getFloat(frame);
            float cy = fCamY.getFloat(frame);
            float cz = fCamZ.getFloat(frame);
            float ex = fEyeX.getFloat(frame);
            float ey = fEyeY.getFloat(frame);
            float ez = fEyeZ.getFloat(frame);
            // On the older layout the offsets apply only in third person; on the newer one they
            // always apply.
            boolean offsets = third || offsetsAlways;
            float ox = offsets ? tpOffX.getFloat(null)  : 0;
            float oy = offsets ? tpOffY.getFloat(null)  : 0;
            float ou = offsets ? tpOffUp.getFloat(null) : 0;
            // The frame's eye axes are crossed: eyeZ is subtracted from the y axis and eyeY is
            // added to the height. Camera z is in levels and is converted to meters before the eye
            // and up offsets are added.
            camera.set(cx - ex + ox, cy - ez + oy, BallisticsUnits.levelsToMeters(cz) + ey + ou);
            cameraThirdPerson = third;
            cameraNanos = System.nanoTime();
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("ViewpointBridge.captureCamera", e);
        }
    }

    /** False before the first capture or once the capture is more than a second old */
    public static boolean camera(V3 dst) {
        // Zero marks "never captured". The nanoTime difference stays correct even if the counter
        // wraps.
        if (cameraNanos == 0 || System.nanoTime() - cameraNanos > 1_000_000_000L) {
            return false;
        }
        dst.set(camera);
        return true;
    }

    public static boolean cameraIsThirdPerson() {
        // Reflects the last capture, even when that capture is older than a second.
        return cameraThirdPerson;
    }

    /** Unit direction from yaw and pitch; overwrites out */
    public static void direction(float yaw, float pitch, V3 out) {
        // Yaw is measured in the horizontal plane and pitch lifts toward z. Example: yaw 0 and
        // pitch 0 give (1, 0, 0), and pitch π/2 gives (0, 0, 1).
        double cp = Math.cos(pitch);
        out.set(Math.cos(yaw) * cp, Math.sin(yaw) * cp, Math.sin(pitch));
    }

    /** Direction from yaw and pitch shifted by right and up offsets, normalized into out */
    public static void direction(float yaw, float pitch, double right, double up, V3 out) {
        double cy = Math.cos(yaw);
        double sy = Math.sin(yaw);
        double cp = Math.cos(pitch);
        double sp = Math.sin(pitch);
        // The forward vector plus right times the horizontal right vector (-sin yaw, cos yaw, 0)
        // plus up times the camera up vector (-cos yaw sin pitch, -sin yaw sin pitch, cos pitch).
        // Example: yaw 0, pitch 0 and right 0.1 give (1, 0.1, 0), about (0.995, 0.0995, 0) after
        // normalizing.
        out.set(cy * cp - sy * right - cy * sp * up,
                sy * cp + cy * right - sy * sp * up,
                sp + cp * up);
        out.normalize();
    }

}
