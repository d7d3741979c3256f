// Stand-in for the game's player-hits-zombie packet.
package zombie.network.packets.hit;

import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.network.fields.hit.WeaponHit;

public class PlayerHitZombiePacket extends PlayerHitCharacter {
    public PlayerHitZombiePacket(IsoPlayer wielder, IsoZombie target, HandWeapon weapon, List<WeaponHit> hits) {
        super(wielder, target, weapon, hits);
    }

    /** Vanilla: a live target and a weapon in hand. */
    @Override
    public boolean isConsistent() {
        return target != null && !target.isDead() && weapon != null;
    }
}
