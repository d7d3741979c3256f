// Stand-in for the game's physics transform: an origin and a rotation basis.
package zombie.core.physics;

import org.joml.Matrix3f;
import org.joml.Vector3f;

public class Transform {
    public final Vector3f origin = new Vector3f();
    public final Matrix3f basis = new Matrix3f();
}
