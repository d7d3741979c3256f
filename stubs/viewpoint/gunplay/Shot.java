// Stand-in for the camera mod's own shot (viewpoint.gunplay.Shot): begin() resolves a shot itself;
// each shot it began is counted.
package viewpoint.gunplay;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

public final class Shot {
    public static int begun;

    public static void begin(IsoPlayer player, HandWeapon weapon) {
        begun++;
    }

    private Shot() {
    }
}
