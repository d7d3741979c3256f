// Stand-in for the camera mod's per-frame camera (viewpoint.core.Frame): the scene it draws, the
// camera's tile position and level, and the eye offset (x, up, z) from it in metres.
package viewpoint.core;

public class Frame {
    public Object scene = new Object();
    public float camX, camY, camZ, eyeX, eyeY, eyeZ;
    public boolean onCamera;
}
