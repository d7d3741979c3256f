// Stand-in for the camera mod's free camera (viewpoint.input.FreeCam).
package viewpoint.input;

public final class FreeCam {
    public static boolean active;

    private FreeCam() {
    }
}
