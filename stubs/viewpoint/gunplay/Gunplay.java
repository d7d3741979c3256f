// Stand-in for the camera mod's Gunplay (viewpoint.gunplay.Gunplay): its switches, the crosshair sway,
// whether it drives a player's aim, the per-frame snapshot and the reticle with its own ring.
package viewpoint.gunplay;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.sprite.IsoReticle;

public final class Gunplay {
    static final Toggle ON = new Toggle(true);
    static final Toggle RING = new Toggle(true);
    public static double swayRightValue, swayUpValue, ringRadians = 0.05;
    public static boolean freshAim = true;
    public static int snapshots;

    static Number swayRight() { return swayRightValue; }
    static Number swayUp() { return swayUpValue; }
    static Boolean fresh() { return freshAim; }

    /** Gunplay drives the aim of a player holding an aimed firearm while it is on. */
    public static boolean active(IsoPlayer player, HandWeapon weapon) {
        return ON.get() && weapon != null && weapon.isAimedFirearm();
    }

    public static void snapshot() {
        snapshots++;
    }

    /**
     * Draws the reticle with Gunplay's own ring while its aim is fresh; true asks for the plain
     * cursor instead.
     */
    public static boolean reticle(IsoReticle reticle) {
        if (!RING.get() || !freshAim) return true;
        Reticle.set(reticle, ringRadians);
        return false;
    }

    private Gunplay() {
    }
}
