// Stand-in for the game's per-player ballistics controller: the vanilla iso aim direction (the
// player's facing, level).
package zombie.core.physics;

import zombie.characters.IsoPlayer;
import zombie.iso.Vector3;

public class BallisticsController {
    private final IsoPlayer player;
    private final Vector3 direction = new Vector3();

    public BallisticsController(IsoPlayer player) {
        this.player = player;
    }

    public Vector3 getMuzzleDirection() {
        return direction.set(player.getForwardDirectionX(), player.getForwardDirectionY(), 0f);
    }
}
