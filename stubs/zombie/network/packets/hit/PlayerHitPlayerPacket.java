// Stand-in for the game's player-hits-player packet.
package zombie.network.packets.hit;

import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.network.fields.hit.WeaponHit;

public class PlayerHitPlayerPacket extends PlayerHitCharacter {
    public PlayerHitPlayerPacket(IsoPlayer wielder, IsoPlayer target, HandWeapon weapon, List<WeaponHit> hits) {
        super(wielder, target, weapon, hits);
    }

    /** Vanilla: a live target other than the wielder and a weapon in hand. */
    @Override
    public boolean isConsistent() {
        return target != null && target != wielder && !target.isDead() && weapon != null;
    }
}
