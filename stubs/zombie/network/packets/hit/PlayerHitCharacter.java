// Stand-in for the game's incoming player hit packet on the server: wielder, target, weapon, hits and
// distance, checked in the game's order (consistency, weapon range, long distance) and applied when
// it passes.
package zombie.network.packets.hit;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.network.anticheats.AntiCheatHitLongDistance;
import zombie.network.anticheats.AntiCheatHitWeapon;
import zombie.network.fields.hit.Hit;
import zombie.network.fields.hit.WeaponHit;

public abstract class PlayerHitCharacter implements AntiCheatHitLongDistance.IAntiCheat {
    protected final IsoPlayer wielder;
    protected final IsoGameCharacter target;
    protected final HandWeapon weapon;
    protected final List<WeaponHit> hits = new ArrayList<>();
    /** the shots the wielder's attack used up, counted when the hit is rejected */
    public int attacks;
    /** why the packet was dropped, or null when it was applied */
    public String rejection;

    protected PlayerHitCharacter(IsoPlayer wielder, IsoGameCharacter target, HandWeapon weapon, List<WeaponHit> hits) {
        this.wielder = wielder;
        this.target = target;
        this.weapon = weapon;
        this.hits.addAll(hits);
    }

    public HandWeapon getHandWeapon() { return weapon; }
    public IsoPlayer getWielder() { return wielder; }
    public IsoGameCharacter getTargetCharacter() { return target; }
    public int getHitCount() { return hits.size(); }
    public Hit getHit(int i) { return hits.get(i); }

    public float getDistance() {
        return (float) Math.hypot(target.getX() - wielder.getX(), target.getY() - wielder.getY());
    }

    /** The attack without its hits: the shot is still spent. */
    public void attack() {
        attacks++;
    }

    public abstract boolean isConsistent();

    /** The server's handling: the checks in order, then each hit applied to the target. */
    public boolean processOnServer() {
        if (!isConsistent()) rejection = "inconsistent";
        else if (AntiCheatHitWeapon.isDistanceExceeded(weapon, getDistance())) rejection = "weapon distance";
        else rejection = AntiCheatHitLongDistance.validate(wielder, this);
        if (rejection != null) return false;
        for (WeaponHit hit : hits) hit.process(wielder, target, weapon);
        return true;
    }
}
