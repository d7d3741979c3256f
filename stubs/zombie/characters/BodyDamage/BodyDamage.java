// Stand-in for a character's body damage: a weapon wound lands on a body part (a random one for -1).
package zombie.characters.BodyDamage;

import zombie.characters.IsoGameCharacter;
import zombie.core.random.Rand;
import zombie.inventory.types.HandWeapon;

public class BodyDamage {
    private final IsoGameCharacter parent;
    /** wounds taken, by body part index */
    public final int[] wounds = new int[BodyPartType.values().length];
    public int lastWoundPart = -1;

    public BodyDamage(IsoGameCharacter parent) {
        this.parent = parent;
    }

    public IsoGameCharacter getParentChar() {
        return parent;
    }

    public void DamageFromWeapon(HandWeapon weapon, int part) {
        if (part < 0 || part >= wounds.length) part = Rand.Next(wounds.length);
        wounds[part]++;
        lastWoundPart = part;
    }
}
