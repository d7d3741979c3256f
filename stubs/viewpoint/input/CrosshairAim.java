// Stand-in for the camera mod's crosshair aim (viewpoint.input.CrosshairAim): snapshot() is called once
// a frame with the frame's camera, the subject it follows and the owner.
package viewpoint.input;

import viewpoint.core.Frame;

public final class CrosshairAim {
    public static Frame last;

    public static void snapshot(Frame frame, Object subject, Object owner) {
        last = frame;
    }

    private CrosshairAim() {
    }
}
