// Stand-in for the game's hand weapon: the script values the mod reads, as plain fields, and wear.
package zombie.inventory.types;

import zombie.characters.IsoPlayer;
import zombie.core.random.Rand;
import zombie.inventory.InventoryItem;
import zombie.scripting.objects.AmmoType;

public class HandWeapon extends InventoryItem {
    public boolean aimedFirearm = true, melee, rangeFalloff;
    public AmmoType ammoType;
    public int projectileCount = 1, maxHitCount = 1, hitChance = 60, aimingPerkHitChanceModifier = 5;
    public int condition = 10, conditionMax = 10, conditionLowerChance = 1;
    public float maxRange = 20f, projectileSpread, minDamage = 0.8f, maxDamage = 1.6f;
    public String zombieHitSound = "BulletHitBody";
    public int syncs;

    public HandWeapon(String fullType, String ammo) {
        super(fullType);
        ammoType = ammo == null ? null : new AmmoType(ammo);
    }

    public boolean isAimedFirearm() { return aimedFirearm; }
    public boolean isMelee() { return melee; }
    public boolean isRangeFalloff() { return rangeFalloff; }
    public AmmoType getAmmoType() { return ammoType; }
    public int getProjectileCount() { return projectileCount; }
    public float getMaxRange() { return maxRange; }
    public float getProjectileSpread() { return projectileSpread; }
    public float getMinDamage() { return minDamage; }
    public float getMaxDamage() { return maxDamage; }
    public int getMaxHitCount() { return maxHitCount; }
    public String getZombieHitSound() { return zombieHitSound; }
    public int getHitChance() { return hitChance; }
    public int getAimingPerkHitChanceModifier() { return aimingPerkHitChanceModifier; }
    public int getCondition() { return condition; }
    public int getConditionMax() { return conditionMax; }

    /**
     * Wear from use: one condition point is lost with a 1-in-conditionLowerChance roll. Returns
     * whether the condition dropped.
     */
    public boolean damageCheck(int skill, float multiplier, boolean checkSkill, boolean isRanged, IsoPlayer owner) {
        if (condition <= 0 || Rand.Next(Math.max(1, conditionLowerChance)) != 0) return false;
        condition--;
        return true;
    }

    /** Sends the item's fields to the server when they changed. */
    public void checkSyncItemFields(boolean changed) {
        if (changed) syncs++;
    }
}
