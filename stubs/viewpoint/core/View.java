// Stand-in for the camera mod's view settings (viewpoint.core.View): first person on, third person,
// the third-person camera offsets, crosshair sway and the crosshair's on-target flag.
package viewpoint.core;

public final class View {
    public static boolean enabled, thirdPerson, crosshairOnTarget;
    public static float cameraX, cameraY, cameraUp, swayRight, swayUp;

    private View() {
    }
}
