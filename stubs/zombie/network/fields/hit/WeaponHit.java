// Stand-in for the game's weapon hit field: damage, force and direction, and the hit-part byte whose
// low three bits are 1 for a head hit and 2 for a leg hit. process() applies it to the victim.
package zombie.network.fields.hit;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;

public class WeaponHit extends Hit {
    public float damageMod, hitForce, dirX, dirY;
    public boolean critical, helmetFall;
    private byte hitPart;

    public void set(float damage, float damageMod, float hitForce, float dirX, float dirY, boolean head, boolean legs,
            boolean critical, boolean helmetFall) {
        this.damage = damage;
        this.damageMod = damageMod;
        this.hitForce = hitForce;
        this.dirX = dirX;
        this.dirY = dirY;
        this.hitPart = (byte) (head ? 1 : legs ? 2 : 0);
        this.critical = critical;
        this.helmetFall = helmetFall;
    }

    public boolean isHitHead() {
        return (hitPart & 7) == 1;
    }

    public boolean isHitLegs() {
        return (hitPart & 7) == 2;
    }

    /**
     * The server applies the hit: a player's wound lands on the head or a leg when the packet says
     * so (through its body damage), and the damage comes off the victim's health.
     */
    public void process(IsoPlayer wielder, IsoGameCharacter victim, HandWeapon weapon) {
        if (victim instanceof IsoPlayer) {
            int part = isHitHead() ? 8 : isHitLegs() ? 11 : -1;
            victim.getBodyDamage().DamageFromWeapon(weapon, part);
        }
        victim.health = Math.max(0f, victim.health - damage);
        if (victim.health <= 0f) victim.dead = true;
    }
}
