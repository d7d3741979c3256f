package vtb.aiming;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import vtb.BallisticsUnits;
import vtb.Hooks;
import vtb.Log;
import vtb.V3;
import vtb.collision.ProjectileCollision;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;
import vtb.network.BallisticsNetwork;
import vtb.weapon.BallisticProfile;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.InventoryItem;
import zombie.inventory.types.HandWeapon;
import zombie.iso.sprite.IsoReticle;
import zombie.network.GameServer;

/**
 * Overrides Viewpoint Gunplay's crosshair for simulated firearms: the aim
 * ring radius comes from {@link Spread} and the on-target colour from the ray
 * the shot actually uses (the ADS sight ray when available, else the view
 * ray). Everything is reflection-resolved so this class runs as a no-op
 * without Viewpoint. All of it is gated by {@link #ownsAim}.
 */
public final class CrosshairOverride {

    /** How long a verdict computed by {@link #frame()} stays valid, in
     *  nanoseconds; afterwards {@link #reticle} returns the fallback. */
    private static final long FRESH = 1_000_000_000L;
    /** Eye heights, mirroring AimProvider. */
    private static final double EYE = 1.55;
    /**
     * These must match AimProvider's eyeLift values, or the crosshair's third-person ray start
     * drifts from the shot's.
     */
    private static final double SNEAK_EYE = 1.15;

    private static boolean resolved;
    private static boolean ok;
    private static Field onTarget;
    private static Object ringToggle;
    private static Method toggleGet;
    private static Method reticleSet;

    private static final ProjectileCollision collision = new ProjectileCollision();
    private static final ProjectileCollision.Result res = new ProjectileCollision.Result();
    private static final IsoGameCharacter[] ignore = new IsoGameCharacter[1];
    private static final V3 camera = new V3();
    private static final V3 forward = new V3();
    private static final V3 start = new V3();
    private static final V3 end = new V3();
    private static final V3 head = new V3();
    private static final double[] sight = new double[7];

    // Cached ownership verdict and ring radius, refreshed by frame().
    private static volatile boolean owned;     // we own the aim this frame
    private static volatile boolean targetFlag; // the gun ray hits a live character
    private static volatile double ringRadians; // ring radius from our spread
    private static volatile long ownedNanos;    // System.nanoTime() of that frame()
    private static boolean announced;

    private static void resolve() {
        if (resolved) {
            return;
        }
        // There is one resolution attempt per session. A partial failure leaves ok false for good.
        resolved = true;
        try {
            ClassLoader loader = CrosshairOverride.class.getClassLoader();
            Class<?> view = cls("viewpoint.core.View", loader);
            onTarget = view.getField("crosshairOnTarget");

            Class<?> gp = cls("viewpoint.gunplay.Gunplay", loader);
            Field ringField = gp.getDeclaredField("RING");
            ringField.setAccessible(true);
            ringToggle = ringField.get(null);
            toggleGet = ringToggle.getClass().getMethod("get");
            toggleGet.setAccessible(true);

            Class<?> reticle = cls("viewpoint.gunplay.Reticle", loader);
            reticleSet = reticle.getDeclaredMethod("set", IsoReticle.class, double.class);
            reticleSet.setAccessible(true);
            ok = true;
        } catch (ClassNotFoundException absent) {
            ok = false;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            ok = false;
            Log.warn("Viewpoint Gunplay crosshair override unavailable (" + ex
                    + "); Viewpoint's own crosshair is used");
        }
    }

    /** Loads a class from the given loader, falling back to the thread's
     *  context class loader. */
    private static Class<?> cls(String name, ClassLoader loader)
            throws ClassNotFoundException {
        try {
            // Passing false loads the class without running its static initialiser.
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException direct) {
            ClassLoader context = Thread.currentThread().getContextClassLoader();
            if (context == null) {
                throw direct;
            }
            return Class.forName(name, false, context);
        }
    }

    /**
     * Recomputes the ownership verdict and the ring radius, and sets
     * Viewpoint's "crosshair on target" flag. No-op on the server, where
     * {@link #ownsAim} is always false.
     */
    public static void frame() {
        resolve();
        if (!ok) {
            return;
        }
        // Only the first local player is considered; ownsAim rejects any other.
        IsoPlayer p = IsoPlayer.players[0];
        InventoryItem weapon = p == null ? null : p.getPrimaryHandItem();
        if (p != null && ownsAim(p, weapon)) {
            // ownsAim has already required a HandWeapon, so this cast matches what it checked.
            HandWeapon gun = (HandWeapon) weapon;
            if (!announced) {
                announced = true;
                Log.info("Viewpoint Gunplay Rework overridden for simulated firearms: "
                        + "crosshair, aim ring and target colour come from True Ballistics.");
            }
            BallisticProfile profile = WeaponBallisticsResolver.resolve(gun);

            // Same sight source as AimProvider: the ADS sight ray in first
            // person, else Viewpoint's view ray.
            boolean ads = false;
            if (!ViewpointBridge.thirdPerson() && AdsSightBridge.ray(sight)) {
                camera.set(sight[0], sight[1], sight[2]);
                forward.set(sight[3], sight[4], sight[5]).normalize();
                // Only finiteness decides here; there is no distance-from-eye check as in
                // AimProvider.
                ads = camera.finite() && forward.finite();
            }
            if (!ads) {
                ViewpointBridge.direction(ViewpointBridge.yaw(),
                        ViewpointBridge.pitch(), forward);
                if (!ViewpointBridge.camera(camera)) {
                    camera.set(p.getX(), p.getY(), BallisticsUnits.levelsToMeters(p.getZ()) + EYE);
                }
            }

            // Ring radius = 2 x sigma of our spread, with ADS applying the same
            // tightening it applies to the shot, plus the pellet spread.
            double sigma = Spread.sigmaRadians(p, gun, profile) * (ads ? AimProvider.ADS_SPREAD : 1.0);
            // For example, sigma 0.002 rad without ADS gives 0.004. An 8-pellet load at 5° adds
            // about 0.0873, giving roughly 0.0913. With ADS, 0.002 × 0.15 × 2 = 0.0006.
            ringRadians = 2.0 * sigma + (profile.pelletCount > 1
                    ? Math.toRadians(profile.pelletSpreadDeg) : 0.0);

            // On target when our ray strikes a live character.
            targetFlag = aimedAtBody(p, gun, profile);
            // ringRadians and targetFlag are written before owned and the timestamp, so reticle
            // never pairs a fresh stamp with an old ring.
            owned = true;
            ownedNanos = System.nanoTime();
            try {
                onTarget.setBoolean(null, targetFlag);
            } catch (IllegalAccessException | RuntimeException ex) {
                Log.errorOnce("CrosshairOverride.onTarget", ex);
            }
        } else {
            // Once ownership is lost, reticle hands back the caller's fallback immediately.
            owned = false;
        }
    }

    /** True when this actor's aim is the simulated-firearm ray to override:
     *  the local player with an aimed firearm, on foot, under Viewpoint. */
    public static boolean ownsAim(Object character, Object weapon) {
        // Any global switch being off, or running as the server, means Viewpoint's own crosshair
        // is left alone.
        if (Hooks.disabled || !BallisticsConfig.enabled
                || GameServer.server || !VanillaCombat.objectHitControl) {
            return false;
        }
        if (!(character instanceof IsoPlayer p) || p != IsoPlayer.players[0]) {
            return false;
        }
        if (!(weapon instanceof HandWeapon hw) || !hw.isAimedFirearm()) {
            return false;
        }
        // While in a vehicle the aim is never owned.
        if (p.getVehicle() != null) {
            return false;
        }
        return ViewpointBridge.controls(p);
    }

    /**
     * Would the aim ray strike a live character? In third person the ray
     * starts where it passes closest to the actor's eye.
     */
    private static boolean aimedAtBody(IsoPlayer player, HandWeapon weapon,
                                       BallisticProfile profile) {
        try {
            double pz = BallisticsUnits.levelsToMeters(player.getZ());
            start.set(camera);
            if (ViewpointBridge.thirdPerson()) {
                head.set(player.getX() - camera.x, player.getY() - camera.y,
                        pz + (player.isSneaking() ? SNEAK_EYE : EYE) - camera.u);
                double behindActor = Math.max(0.0, head.dot(forward));
                start.set(camera.x + (behindActor * forward.x),
                        camera.y + (behindActor * forward.y),
                        camera.u + (behindActor * forward.u));
            }
            double reach = WeaponBallisticsResolver.maxDistance(
                    weapon, profile, BallisticsNetwork.vanillaRangeOnly());
            ignore[0] = player;
            collision.world.bind();
            if (!SceneRay.sweep(collision, start, forward, reach, ignore, 1, res)) {
                return false;
            }
            // Only a living character counts as on target; a dead body or a non-character hit
            // leaves the crosshair uncoloured.
            return res.kind == ProjectileCollision.CHARACTER
                    && res.character != null && !res.character.isDead();
        } catch (RuntimeException ex) {
            Log.errorOnce("CrosshairOverride.aimedAtBody", ex);
            return false;
        }
    }

    /**
     * While we own the aim, draws Viewpoint's reticle with our ring radius.
     * Returns the caller's fallback unchanged if ownership lapsed.
     */
    public static boolean reticle(Object reticle, boolean fallback) {
        // A verdict older than FRESH is ignored, so a frame() that stopped
        // running never pins a stale ring.
        if (!ok || !owned || (System.nanoTime() - ownedNanos) >= FRESH) {
            return fallback;
        }
        try {
            if (!Boolean.TRUE.equals(toggleGet.invoke(ringToggle))) {
                return true;                       // ring off -> plain cursor
            }
            reticleSet.invoke(null, reticle, ringRadians);
            return false;
        } catch (ReflectiveOperationException | RuntimeException ex) {
            Log.errorOnce("CrosshairOverride.reticle", ex);
            // Since resolve() never runs again, this also turns frame() into a no-op for the rest
            // of the session.
            ok = false;                           // disable further, fail back
            return fallback;
        }
    }

    private CrosshairOverride() {}
}
