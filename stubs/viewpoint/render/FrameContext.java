// Stand-in for the camera mod's per-frame render context (viewpoint.render.FrameContext): the
// view-projection and view matrices and the eye, in the renderer's view-centred space (x = camera x -
// world x, y = height above the camera's level, z = camera y - world y).
package viewpoint.render;

import org.joml.Matrix4f;

public class FrameContext {
    public Matrix4f viewProjection, view;
    public float eyeX, eyeY, eyeZ;
}
