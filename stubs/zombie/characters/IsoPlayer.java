// Stand-in for the game's player: local or remote, the held item, aim, moodles, perks, network AI.
package zombie.characters;

import zombie.characters.Moodles.Moodles;
import zombie.characters.skills.PerkFactory;
import zombie.core.physics.BallisticsController;
import zombie.inventory.InventoryItem;
import zombie.vehicles.BaseVehicle;

public class IsoPlayer extends IsoGameCharacter {
    public static IsoPlayer[] players = new IsoPlayer[4];

    public float knockbackAttackMod = 1f;
    public boolean local = true, npc, sprinting, running, moving, rangedWeaponEmpty, doShove, shoveAnimation,
            criticalHit;
    public String username = "player";
    public InventoryItem primaryHandItem;
    public BaseVehicle vehicle;
    public int aimingLevel;
    public final Moodles moodles = new Moodles();
    public final Stats stats = new Stats();
    public final AttackVars attackVars = new AttackVars();
    public final NetworkPlayerAI networkAI = new NetworkPlayerAI();
    private final BallisticsController ballisticsController = new BallisticsController(this);

    public static boolean isLocalPlayer(Object o) {
        return o instanceof IsoPlayer p && p.isLocalPlayer();
    }

    public boolean isLocalPlayer() { return local && !npc; }
    public boolean isLocal() { return local; }
    public boolean isNpc() { return npc; }
    public boolean isSprinting() { return sprinting; }
    public boolean isRunning() { return running; }
    public boolean isPlayerMoving() { return moving; }
    public boolean isRangedWeaponEmpty() { return rangedWeaponEmpty; }
    public boolean isDoShove() { return doShove; }
    public boolean isPerformingShoveAnimation() { return shoveAnimation; }
    public boolean isCriticalHit() { return criticalHit; }
    public void setCriticalHit(boolean v) { criticalHit = v; }
    public String getUsername() { return username; }
    public float getLookAngleRadians() { return (float) Math.atan2(forwardY, forwardX); }
    public BallisticsController getBallisticsController() { return ballisticsController; }
    public Moodles getMoodles() { return moodles; }
    public InventoryItem getPrimaryHandItem() { return primaryHandItem; }
    public BaseVehicle getVehicle() { return vehicle; }
    public NetworkCharacterAI getNetworkCharacterAI() { return networkAI; }
    public AttackVars getAttackVars() { return attackVars; }
    public Stats getStats() { return stats; }

    /**
     * Only Aiming has a level in this stub and every other perk reads 0, unlike the game, where
     * each perk keeps the character's own level.
     */
    public int getPerkLevel(PerkFactory.Perks perk) {
        return perk == PerkFactory.Perks.Aiming ? aimingLevel : 0;
    }

    /** Crit chance in percent: 5 plus 3 per aiming level. */
    public int calculateCritChance(IsoGameCharacter target) {
        return 5 + 3 * aimingLevel;
    }

    /** Whether this player stands behind the other, judged from the other's facing. */
    public boolean isBehind(IsoGameCharacter other) {
        float dx = x - other.getX(), dy = y - other.getY();
        return dx * other.getForwardDirectionX() + dy * other.getForwardDirectionY() < 0;
    }

    /** A player's wound lands on a body part through its body damage. */
    @Override
    public float Hit(zombie.inventory.types.HandWeapon weapon, IsoGameCharacter attacker, float damage,
            boolean ignoreDamage, float modDelta) {
        bodyDamage.DamageFromWeapon(weapon, -1);
        return super.Hit(weapon, attacker, damage, ignoreDamage, modDelta);
    }

    /**
     * Only counts the call in stats.worldSounds; the game adds an actual world sound here.
     */
    public void addWorldSoundUnlessInvisible(int radius, int volume, boolean stressHumans) {
        stats.worldSounds++;
    }

    public void syncVisuals() {
    }

    /** The attack's close-kill flag. */
    public static class AttackVars {
        public boolean closeKill;
    }
}
