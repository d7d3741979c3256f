package vtb.aiming;

import vtb.V3;
import vtb.api.ObjectHits;
import vtb.collision.ProjectileCollision;

import zombie.characters.IsoGameCharacter;

/** Adaptive common-ray scene intersection used for both display and launch. */
public final class SceneRay {

    /** Finds the nearest geometry/character hit along the ray. When no bridge
     *  lift applies and no object hits are tracked, one straight sweep is
     *  used; otherwise the ray is walked in lifted segments. */
    public static boolean sweep(ProjectileCollision collision, V3 origin, V3 direction,
                                 double maximum, IsoGameCharacter[] ignored, int bodyParts,
                                 ProjectileCollision.Result out) {
        // Lift is sampled only at the start, middle and end. All three being 0, with no object
        // hits tracked, selects the single straight sweep.
        double endHeight = ViewpointBridge.lift(
                origin.x + (direction.x * maximum), origin.y + (direction.y * maximum));
        double midHeight = ViewpointBridge.lift(
                origin.x + (direction.x * maximum * 0.5),
                origin.y + (direction.y * maximum * 0.5));
        double startHeight = ViewpointBridge.lift(origin.x, origin.y);
        if (endHeight == 0.0 && midHeight == 0.0 && startHeight == 0.0
                && !ObjectHits.active()) {
            end.set(origin.x + (direction.x * maximum),
                    origin.y + (direction.y * maximum),
                    origin.u + (direction.u * maximum));
            return piece(collision, origin, end, ignored, bodyParts, out);
        }

        start.set(origin.x, origin.y, origin.u - startHeight);
        double traveled = 0.0;
        // The segment count is capped at 600. Steps of 1, 2 and 4 m reach 20 m in 20 segments and
        // 80 m after 30 more, so 600 segments cover 2280 m. Beyond that the walk stops and reports
        // no hit.
        for (int i = 0;
             traveled < maximum && i++ < 600;
             traveled = Math.min(maximum, traveled + step(traveled))) {
            // This repeats the loop's update, so the last segment ends exactly at maximum.
            double t = Math.min(maximum, traveled + step(traveled));
            double x = origin.x + (direction.x * t);
            double y = origin.y + (direction.y * t);
            // Each endpoint is lowered by the lift at its own x/y, so the walked ray follows the
            // lift.
            end.set(x, y, origin.u + (direction.u * t) - ViewpointBridge.lift(x, y));
            if (piece(collision, start, end, ignored, bodyParts, out)) {
                return true;
            }
            // Each segment starts where the previous one ended, leaving no gaps along the ray.
            start.set(end);
        }
        return false;
    }

    private static boolean piece(ProjectileCollision collision, V3 first, V3 second,
                                 IsoGameCharacter[] ignored, int bodyParts,
                                 ProjectileCollision.Result out) {
        boolean worldHit = collision.sweep(first, second, ignored, bodyParts, false, true, true, out);
        if (!ObjectHits.active()) {
            return worldHit;
        }
        // Objects tracked by ObjectHits are not in the collision world, so
        // test them separately and keep the nearer hit.
        double t = ObjectHits.peek(first.x, first.y, first.u,
                second.x, second.y, second.u);
        // A negative t means no object hit. Otherwise t is a fraction of this segment, as the lerp
        // uses it. When t equals the world hit's t, the world hit is kept.
        if (t < 0.0 || worldHit && t >= out.t) {
            return worldHit;
        }
        out.kind = ProjectileCollision.WORLD;
        out.t = t;
        out.character = null;
        out.point.lerp(first, second, t);
        return true;
    }

    /** Segment length: fine near the origin, coarser further out. */
    private static double step(double traveled) {
        return traveled < 20.0 ? 1.0 : traveled < 80.0 ? 2.0 : 4.0;
    }

    /**
     * These scratch vectors are shared by every call, so sweep must not run on two threads at once
     * or call itself.
     */
    private static final V3 start = new V3();
    private static final V3 end = new V3();

    private SceneRay() {}
}
