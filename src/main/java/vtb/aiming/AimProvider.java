package vtb.aiming;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.collision.ProjectileCollision;
import vtb.config.BallisticsConfig;
import vtb.projectile.ProjectilePhysics;
import vtb.weapon.BallisticProfile;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.core.physics.BallisticsController;
import zombie.inventory.types.HandWeapon;
import zombie.iso.Vector3;

/**
 * Computes where the bullet should go.
 *
 * <p>{@link #solve} answers three questions at once:
 * <ol>
 *   <li><b>Where is the shooter aiming?</b> With Viewpoint, {@code aimPoint}
 *       is the nearest hit along the view ray (or the ADS sight ray), or the
 *       ray's end when nothing is hit. Without it, the point is taken along
 *       the vanilla aim direction from the muzzle.</li>
 *   <li><b>Where does the bullet leave the gun?</b> At the muzzle found by
 *       {@link MuzzleResolver}; {@code muzzleBlocked} tells whether the
 *       corridor from the chest to the muzzle is obstructed.</li>
 *   <li><b>Which way does it point?</b> The aim direction, pitched up by the
 *       zero angle so gravity carries the trajectory through the aim point at
 *       the zero distance.</li>
 * </ol>
 */
public final class AimProvider {

    private final MuzzleResolver muzzles = new MuzzleResolver();
    private final ProjectileCollision.Result res = new ProjectileCollision.Result();
    private final IsoGameCharacter[] ignore = new IsoGameCharacter[1];
    private final V3 start = new V3();
    private final V3 end = new V3();
    private final V3 head = new V3();
    private final V3 body = new V3();
    private final double[] sight = new double[7];
    private final double[] sway = new double[2];

    /** Fraction of bullet spread left once the ADS sights are raised. */
    public static final double ADS_SPREAD = 0.15;

    /**
     * Fills {@code out} for {@code player}/{@code weapon}.
     *
     * @return {@code true} when the resulting direction and muzzle are finite
     */
    public boolean solve(IsoPlayer player, HandWeapon weapon, BallisticProfile profile,
            double maxRange, double muzzleVelocity, double gravity, double drag,
            ProjectileCollision collision, AimSolution out) {
        // Excludes the shooter from both the aim sweep and the muzzle-corridor sweep, so the
        // shooter's own body never becomes the aim hit or the blocker.
        ignore[0] = player;
        double px = player.getX();
        double py = player.getY();
        double pz = BallisticsUnits.levelsToMeters(player.getZ());
        // Eye heights in metres above the feet. CrosshairOverride copies these values, so change
        // both together.
        double eyeLift = player.isSneaking() ? 1.15 : 1.55;

        float facing = 0f;
        out.viewpoint = ViewpointBridge.controls(player);
        out.thirdPerson = false;
        out.adsSight = false;
        out.gunplay = false;
        double adsZero = BallisticsConfig.zeroDistance;
        if (out.viewpoint) {
            facing = ViewpointBridge.yaw();
            // Viewpoint's own predicate for Gunplay aiming.
            out.gunplay = ViewpointBridge.gunplayAiming();
            // The view direction includes Gunplay's current sway.
            ViewpointBridge.sway(sway);
            ViewpointBridge.direction(facing, ViewpointBridge.pitch(), sway[0], sway[1], out.forward);
            if (!ViewpointBridge.camera(out.camera)) {
                out.camera.set(px, py, pz + eyeLift);
            }
            // The ADS sight ray is only used in first person.
            out.thirdPerson = ViewpointBridge.thirdPerson();
            if (!out.thirdPerson && AdsSightBridge.ray(sight)) {
                // Trust the sight ray only when it is finite and its origin is
                // near the eye; otherwise fire as the plain view-ray shot.
                out.camera.set(sight[0], sight[1], sight[2]);
                out.forward.set(sight[3], sight[4], sight[5]).normalize();
                // The sight origin must lie within 1.5 m of the eye. For example, an origin 0.3 m
                // forward and 0.1 m low is about 0.32 m away and passes.
                boolean sane = out.forward.finite() && out.camera.finite()
                        && Math.hypot(Math.hypot(out.camera.x - px, out.camera.y - py),
                                out.camera.u - (pz + eyeLift)) < 1.5;
                if (sane) {
                    out.adsSight = true;
                    // sight[6] is the sight's zero distance, scaled down when
                    // the velocity scale is below 1.
                    if (sight[6] > 0.0) {
                        // For example, a 100 m sight zero with velocityScale 0.5 gives 50 m. A
                        // scale above 1 leaves it at 100 m.
                        adsZero = sight[6] * Math.min(1.0,
                                BallisticsConfig.velocityScale);
                    }
                } else {
                    // Restore the complete view ray rather than mixing the
                    // sight origin with Viewpoint's direction.
                    ViewpointBridge.direction(facing, ViewpointBridge.pitch(),
                            sway[0], sway[1], out.forward);
                    if (!ViewpointBridge.camera(out.camera)) {
                        out.camera.set(px, py, pz + eyeLift);
                    }
                }
            }
        } else {
            facing = player.getLookAngleRadians();
            if (!isoForward(player, out.forward)) {
                // Pitch 0 gives a level direction along the look angle.
                ViewpointBridge.direction(facing, 0f, out.forward);
            }
        }

        muzzles.resolve(player, facing, out.muzzle, out.barrel);
        out.muzzleSource = muzzles.lastSource;

        out.aimHit = false;
        out.aimKind = 0;
        out.aimCharacter = null;
        out.aimPart = -1;
        if (out.viewpoint) {
            start.set(out.camera);
            if (out.thirdPerson) {
                // Start the ray where it passes closest to the actor's eye, so
                // nothing between the camera and the actor is hit.
                head.set(px - out.camera.x, py - out.camera.y, pz + eyeLift - out.camera.u);
                // This is the camera-to-eye offset projected onto the view direction. If the
                // camera is 3 m behind the eye along the ray, the start moves 3 m forward. A
                // negative value means the camera is already ahead, so the start stays at the
                // camera.
                double behindActor = Math.max(0.0, head.dot(out.forward));
                start.set(out.camera.x + (behindActor * out.forward.x),
                        out.camera.y + (behindActor * out.forward.y),
                        out.camera.u + (behindActor * out.forward.u));
            }
            end.set(start.x + (out.forward.x * maxRange),
                    start.y + (out.forward.y * maxRange),
                    start.u + (out.forward.u * maxRange));
            if (SceneRay.sweep(collision, start, out.forward, maxRange, ignore, 1, res)) {
                out.aimHit = true;
                out.aimPoint.set(res.point);
                out.aimKind = res.kind;
                // Only a character hit carries a character and body part; other kinds leave null
                // and -1.
                if (res.kind == ProjectileCollision.CHARACTER) {
                    out.aimCharacter = res.character;
                    out.aimPart = res.bodyPart;
                }
            } else {
                // No hit: aim at the ray's end, lowered by the bridge lift there.
                out.aimPoint.set(end.x, end.y, end.u - ViewpointBridge.lift(end.x, end.y));
            }
        } else {
            // Vanilla has no view ray besides the iso aim direction, so the
            // aim point is taken along it from the muzzle.
            out.camera.set(out.muzzle);
            out.aimHit = false;
            out.aimPoint.set(out.muzzle.x + (out.forward.x * maxRange),
                    out.muzzle.y + (out.forward.y * maxRange),
                    out.muzzle.u + (out.forward.u * maxRange));
        }

        // Check whether the corridor from the chest to the muzzle is blocked.
        body.set(px, py, out.muzzle.u);
        // This reuses res, so the aim hit's data was copied into out beforehand.
        out.muzzleBlocked = collision.sweep(body, out.muzzle, ignore, 1,
                false, false, true, res);
        if (out.muzzleBlocked) {
            out.blockPoint.set(res.point);
        }

        // Bullet direction = world ray from the muzzle to the aim point.
        out.direction.set(out.aimPoint.x - out.muzzle.x,
                out.aimPoint.y - out.muzzle.y,
                out.aimPoint.u - out.muzzle.u);
        // The length is taken before normalising, because afterwards it is always 1.
        double len = out.direction.length();
        out.direction.normalize();
        // Degenerate aim (aim point too close, or far off the forward ray):
        // fire along the forward ray instead.
        if (len < 0.25 || out.direction.dot(out.forward) < 0.1) {
            out.direction.set(out.forward);
        }

        out.zeroDistance = adsZero;
        // The zero angle uses adsZero, so a raised sight's zero replaces the configured distance
        // for this shot.
        out.zeroAngle = ProjectilePhysics.zeroAngle(muzzleVelocity, gravity, drag, adsZero);
        ProjectilePhysics.pitchUp(out.direction, out.zeroAngle);

        out.sigma = Spread.sigmaRadians(player, weapon, profile);
        // When the ADS sight and Gunplay are both active, the ADS reduction wins and Gunplay's
        // zero spread is not applied.
        if (out.adsSight) {
            out.sigma *= ADS_SPREAD;
        } else if (out.gunplay) {
            // Gunplay aiming fires without extra spread.
            out.sigma = 0;
        }
        return out.direction.finite() && out.muzzle.finite();
    }

    /**
     * Reads the vanilla aim direction from the player's ballistics
     * controller.
     */
    private static boolean isoForward(IsoPlayer player, V3 out) {
        try {
            BallisticsController controller = player.getBallisticsController();
            if (controller == null) {
                return false;
            }
            Vector3 dir = controller.getMuzzleDirection();
            if (dir == null) {
                return false;
            }
            out.set(dir.x, dir.y, BallisticsUnits.levelsToMeters(dir.z));
            // The length is checked before normalising so that a near-zero vector is never divided
            // by.
            if (out.length() < 1.0e-6 || !out.finite()) {
                return false;
            }
            out.normalize();
            return true;
        } catch (RuntimeException ex) {
            Log.errorOnce("reading the vanilla aim direction", ex);
            return false;
        }
    }
}
