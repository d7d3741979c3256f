// Stand-in for the game's vehicle: a box from its script, turned by its angle, that takes hits.
package zombie.vehicles;

import org.joml.Vector3f;

import zombie.characters.IsoPlayer;
import zombie.core.physics.Transform;
import zombie.core.physics.WorldSimulation;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoMovingObject;
import zombie.scripting.objects.VehicleScript;

public class BaseVehicle extends IsoMovingObject {
    private static final double LEVEL_HEIGHT = 2.4494896;

    public final VehicleScript script = new VehicleScript();
    /** heading around the vertical axis, radians */
    public float angle;
    public float health = 100f;
    public int hitsTaken;

    public VehicleScript getScript() {
        return script;
    }

    /**
     * Physics frame: x and z are the world's x and y less the simulation offset, y is up in metres;
     * the origin is the body's centre, half its height above the ground.
     */
    public Transform getWorldTransform(Transform out) {
        WorldSimulation ws = WorldSimulation.instance;
        out.origin.set(x - ws.offsetX, (float) (z * LEVEL_HEIGHT) + script.extents.y * 0.5f, y - ws.offsetY);
        out.basis.rotationY(angle);
        return out;
    }

    /** Where the segment a->b (world x, y, levels) first enters the script's box, or null. */
    public Vector3f getIntersectPoint(Vector3f a, Vector3f b, Vector3f out) {
        Transform t = getWorldTransform(new Transform());
        Vector3f la = new Vector3f(a.x - x, (float) (a.z * LEVEL_HEIGHT) - t.origin.y, a.y - y);
        Vector3f lb = new Vector3f(b.x - x, (float) (b.z * LEVEL_HEIGHT) - t.origin.y, b.y - y);
        t.basis.transformTranspose(la);
        t.basis.transformTranspose(lb);
        Vector3f half = new Vector3f(script.extents).mul(0.5f);
        float t0 = 0, t1 = 1;
        for (int i = 0; i < 3; i++) {
            float s = la.get(i), d = lb.get(i) - s;
            if (Math.abs(d) < 1e-9f) {
                if (Math.abs(s) > half.get(i)) return null;
                continue;
            }
            float u = (-half.get(i) - s) / d, v = (half.get(i) - s) / d;
            t0 = Math.max(t0, Math.min(u, v));
            t1 = Math.min(t1, Math.max(u, v));
            if (t0 > t1) return null;
        }
        return out.set(a).lerp(b, t0);
    }

    /** The vehicle takes the weapon's hit. */
    public boolean processHit(IsoPlayer attacker, HandWeapon weapon, float damage) {
        hitsTaken++;
        health -= damage;
        return true;
    }
}
