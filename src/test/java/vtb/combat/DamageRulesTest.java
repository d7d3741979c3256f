/*
 * Tests DamageBridge.hitCharacter directly, without firing a real round. Each call passes a
 * ShotGroup with a pistol shooter, a 9 mm profile and a target zombie at full health. The weapon's
 * damage is pinned to 1, so each recorded damage is the rule's factor itself. zombie.hitsTaken
 * holds the damage each Hit call received, and the ShotGroup counts the character hits made
 * against the weapon's budget.
 */
package vtb.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.TestGame;
import vtb.projectile.ShotGroup;
import vtb.weapon.AmmoBallisticsResolver;
import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;

/** The damage rules of a character hit: energy falloff, piercing, the per-shot hit budget, PvP. */
class DamageRulesTest {
    private ShotGroup group;
    private IsoZombie zombie;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        HandWeapon w = Game.pistol();
        // With both minimum and maximum damage at 1, there is no random roll between them.
        w.minDamage = w.maxDamage = 1f;
        // A budget of two character hits for each shot group.
        w.maxHitCount = 2;
        group = new ShotGroup();
        group.shooter = Game.player(2.5f, 5.5f, 0, w);
        group.weapon = w;
        group.profile = AmmoBallisticsResolver.fromAmmoName("Base.Bullets9mm");
        zombie = Game.zombie(12.5f, 5.5f);
        zombie.health = 100f;
    }

    /** Torso hit (ragdoll part 1) with the given energy share; returns the damage asked of Hit. */
    private float hit(double speedRatio, boolean pierced) {
        int before = zombie.hitsTaken.size();
        DamageBridge.hitCharacter(group, zombie, 1, 6, speedRatio, pierced);
        // NaN stands for a call that reached no Hit, so such a case cannot pass for a damage
        // value.
        return zombie.hitsTaken.size() > before ? zombie.hitsTaken.get(before) : Float.NaN;
    }

    @Test
    void damageFallsWithRemainingEnergyAndAfterPiercing() {
        // At full speed the whole energy remains, so the damage is the full 1.
        assertEquals(1f, hit(1.0, false), 1e-6);
        // half the speed: a quarter of the energy, falloff 0.5 -> 1 - 0.5 * 0.75
        assertEquals(0.625f, hit(0.5, false), 1e-6);
    }

    @Test
    void piercedRoundsAreReducedAndTheHitBudgetIsShared() {
        // A round that has already pierced something does half damage: 0.5.
        assertEquals(0.5f, hit(1.0, true), 1e-6);
        // This second hit uses up the budget of two, together with the pierced hit before it.
        hit(1.0, false);
        // the weapon's two hits are spent
        assertEquals(DamageBridge.ABSORBED, DamageBridge.hitCharacter(group, zombie, 1, 6, 1.0, false));
        // The refused third hit never reached Hit, so only two damages are recorded.
        assertEquals(2, zombie.hitsTaken.size());
    }

    @Test
    void pvpRulesBlockWithoutSpendingTheBudget() {
        IsoPlayer other = new IsoPlayer();
        other.local = false;
        other.setPosition(12.5f, 6.5f, 0);
        // PvP is turned off only inside the try block, and finally restores it even if the
        // assertion fails. Otherwise the static setting would reach later tests.
        CombatManager.pvp = false;
        try {
            assertEquals(DamageBridge.ABSORBED, DamageBridge.hitCharacter(group, other, 1, 6, 1.0, false));
        } finally {
            CombatManager.pvp = true;
        }
        // A hit refused by the PvP rules does not count against the budget.
        assertEquals(0, group.characterHits);
        // With PvP back on, the same hit now damages the other player.
        assertEquals(DamageBridge.DAMAGED, DamageBridge.hitCharacter(group, other, 1, 6, 1.0, false));
    }
}
