// Stand-in for the camera mod's mouse look (viewpoint.input.Look): yaw and pitch in radians, and
// whether the mouse is captured.
package viewpoint.input;

public final class Look {
    public static float yaw, pitch;
    public static boolean captured;

    private Look() {
    }
}
