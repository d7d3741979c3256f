// Stand-in for the camera mod's reticle drawing (viewpoint.gunplay.Reticle): keeps the ring radius.
package viewpoint.gunplay;

import zombie.iso.sprite.IsoReticle;

public final class Reticle {
    static void set(IsoReticle reticle, double radians) {
        reticle.radius = radians;
    }

    private Reticle() {
    }
}
