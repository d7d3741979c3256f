// Stand-in for the game's vehicle script: extents, centre of mass and physics shapes.
package zombie.scripting.objects;

import java.util.ArrayList;
import java.util.List;

import org.joml.Vector3f;

/**
 * Plain fields with default extents 2, 1.5, 4.5, no chassis shape and an empty shape list.
 */
public class VehicleScript {
    public final Vector3f extents = new Vector3f(2f, 1.5f, 4.5f);
    public final Vector3f centerOfMassOffset = new Vector3f();
    public Vector3f chassisShape;
    public boolean chassisPhysicsCollision;
    public final List<PhysicsShape> shapes = new ArrayList<>();

    public Vector3f getExtents() { return extents; }
    public Vector3f getCenterOfMassOffset() { return centerOfMassOffset; }
    public Vector3f getPhysicsChassisShape() { return chassisShape; }
    public boolean hasPhysicsChassisShape() { return chassisShape != null; }
    public boolean useChassisPhysicsCollision() { return chassisPhysicsCollision; }
    public int getPhysicsShapeCount() { return shapes.size(); }
    public PhysicsShape getPhysicsShape(int i) { return shapes.get(i); }

    /** type 1 is a box */
    public static class PhysicsShape {
        public int type;
        public Vector3f offset = new Vector3f(), rotate = new Vector3f(), extents = new Vector3f();
    }
}
