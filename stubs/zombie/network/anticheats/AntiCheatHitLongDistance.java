// Stand-in for the game's long-distance anticheat: a "distance=" verdict past its limit, null when
// the hit passes.
package zombie.network.anticheats;

import zombie.characters.IsoPlayer;

public class AntiCheatHitLongDistance {
    public static float limit = 30f;

    public interface IAntiCheat {
        float getDistance();
    }

    public static String validate(IsoPlayer wielder, IAntiCheat packet) {
        float d = packet.getDistance();
        return d > limit ? "distance=" + d : null;
    }
}
