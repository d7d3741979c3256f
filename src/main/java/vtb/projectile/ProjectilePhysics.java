package vtb.projectile;

import vtb.V3;

/** Ballistic model: gravity plus quadratic velocity drag. */
public final class ProjectilePhysics {

    /** Advance one tick. Gravity is applied to the vertical velocity, then
     *  drag scales the new velocity by 1 / (1 + drag * speed * dt); the
     *  position moves by the average of the old and new velocity. */
    public static void step(V3 position, V3 velocity, V3 previousPosition, double dt, double gravity, double drag) {
        // Keeps the start of this tick's movement segment before the position moves.
        previousPosition.set(position);
        double oldVx = velocity.x;
        double oldVy = velocity.y;
        double oldVz = velocity.u;

        double newVx = oldVx;
        double newVy = oldVy;
        // Gravity changes only the vertical component; u is the vertical axis here.
        double newVz = oldVz - gravity * dt;
        if (drag > 0.0) {
            double speed = Math.sqrt(newVx * newVx + newVy * newVy + newVz * newVz);
            // Example: drag 0.0016, speed 360 m/s and dt 0.01 s give a factor of 1 / 1.00576,
            // about 0.9943. For non-negative drag the factor stays in (0, 1], so drag never
            // reverses direction.
            double factor = 1.0 / (1.0 + drag * speed * dt);
            newVx *= factor;
            newVy *= factor;
            newVz *= factor;
        }

        // Moving by the mean of the old and new velocity follows the in-tick slowdown more closely
        // than the old velocity alone.
        position.x += (oldVx + newVx) * 0.5 * dt;
        position.y += (oldVy + newVy) * 0.5 * dt;
        position.u += (oldVz + newVz) * 0.5 * dt;
        velocity.set(newVx, newVy, newVz);
    }

    /** Bore angle that compensates gravity drop over the given range, using
     *  the flight time under quadratic drag (or vacuum when drag is ~0). */
    public static double zeroAngle(double muzzleVelocity, double gravity, double drag, double forwardRange) {
        if (forwardRange <= 0.0 || muzzleVelocity <= 0.0 || gravity <= 0.0) return 0.0;
        // Example: drag 0.0016, v0 360 and range 25 give (e^0.04 - 1) / 0.576, about 0.0709 s,
        // against 0.0694 s in vacuum. With gravity 9.81 the drop is about 0.0246 m and the angle
        // about 0.98 mrad. The threshold avoids dividing by a near-zero drag.
        double flightTime = drag > 1.0e-9
                ? (Math.exp(drag * forwardRange) - 1.0) / (drag * muzzleVelocity)
                : forwardRange / muzzleVelocity;
        double gravityProjection = 0.5 * gravity * flightTime * flightTime;
        return Math.atan2(gravityProjection, forwardRange);
    }

    /** Pitch a velocity vector up by angle theta in its own vertical plane. */
    public static void pitchUp(V3 velocity, double theta) {
        if (theta == 0.0) return;
        // The result is a unit vector: the input speed is discarded, so callers must rescale it.
        double horizontal = Math.hypot(velocity.x, velocity.y);
        double pitch = Math.atan2(velocity.u, horizontal);
        double azimuth = Math.atan2(velocity.y, velocity.x);
        double newPitch = pitch + theta;
        double newHorizontal = Math.cos(newPitch);
        velocity.set(newHorizontal * Math.cos(azimuth),
                newHorizontal * Math.sin(azimuth),
                Math.sin(newPitch));
    }

    /** Deflect the direction vector by yaw and pitch angles around its local
     *  horizontal side axis and the axis perpendicular to it, then normalise. */
    public static void deflect(V3 velocity, double totalYaw, double totalPitch) {
        if (totalYaw == 0.0 && totalPitch == 0.0) return;
        double sideX = velocity.y, sideY = -velocity.x;
        double horizontalLength = Math.hypot(sideX, sideY);
        // A vertical direction has no horizontal side axis, so the x axis is used and the result
        // stays finite.
        if (horizontalLength < 1.0e-9) { sideX = 1.0; sideY = 0.0; horizontalLength = 1.0; }
        double sx = sideX / horizontalLength, sy = sideY / horizontalLength;

        // second axis = side x velocity
        double rx = sy * velocity.u - 0.0 * velocity.y;
        double ry = 0.0 * velocity.x - sx * velocity.u;
        double rz = sx * velocity.y - sy * velocity.x;

        double tanYaw = Math.tan(totalYaw);
        double tanPitch = Math.tan(totalPitch);
        velocity.set(velocity.x + sx * tanYaw + rx * tanPitch,
                velocity.y + sy * tanYaw + ry * tanPitch,
                velocity.u + 0.0 * tanYaw + rz * tanPitch);
        // The output is unit length whatever the input speed.
        velocity.normalize();
    }

    private ProjectilePhysics() {}
}
