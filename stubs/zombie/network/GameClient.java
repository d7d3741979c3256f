// Stand-in for the game's client connection: whether this is a client, and the hit packets that
// sendPlayerHit would put on the wire, kept to be read back.
package zombie.network;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.characters.NetworkPlayerAI;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoObject;
import zombie.network.fields.hit.TracerInfo;
import zombie.network.fields.hit.WeaponHit;

public class GameClient {
    public static boolean client;
    public static final List<SentHit> sent = new ArrayList<>();

    /** One hit packet: a null target is a miss. */
    public record SentHit(IsoPlayer shooter, IsoObject target, HandWeapon weapon, boolean critical,
            List<TracerInfo> tracers, List<WeaponHit> hits, boolean helmetFall, byte shotId) {
    }

    public static void sendPlayerHit(IsoPlayer shooter, IsoObject target, HandWeapon weapon, boolean critical,
            ArrayList<TracerInfo> tracers, ArrayList<WeaponHit> hits, boolean helmetFall) {
        byte shotId = shooter.getNetworkCharacterAI() instanceof NetworkPlayerAI ai ? ai.getShotID() : 0;
        sent.add(new SentHit(shooter, target, weapon, critical, List.copyOf(tracers), List.copyOf(hits), helmetFall,
                shotId));
    }
}
