/*
 * Checks that when CombatManager's hit-list building does not run during a shot, the mod switches
 * itself off and the shot falls back to vanilla. The first shot, with buildsHitList false, lands
 * as a vanilla hit and sets Hooks.disabled with a reason that VTB_status shows. The second shot,
 * with the list built again, still goes vanilla and adds no simulated shot, so the switch-off
 * lasts.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.projectile.BallisticsManager;
import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;

/** Job 3: a simulated attack whose hit-list hook did not run switches the mod off for good. */
class SelfSwitchOffTest {
    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
    }

    @Test
    void missingHitListHookSwitchesToVanilla() throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        Game.look(p, 0f, TestGame.CHEST_PITCH);
        Game.run(0.05);
        // shotsFired is recorded before any firing, so the end of the test can show that no
        // simulated shot followed.
        long shots = BallisticsManager.INSTANCE.shotsFired;
        CombatManager vanilla = CombatManager.getInstance();

        vanilla.buildsHitList = false;
        Game.fire(p);
        assertTrue(Hooks.disabled);
        assertTrue(((String) Game.lua("VTB_status")).contains(
                "DISABLED (the CombatManager.calculateHitInfoList hook did not run)"));
        assertEquals(1, vanilla.vanillaHits);

        vanilla.buildsHitList = true;
        Game.fire(p);
        TestGame.settle();
        assertEquals(2, vanilla.vanillaHits);
        assertEquals(shots, BallisticsManager.INSTANCE.shotsFired);
        // Both shots reached the zombie, each one as a vanilla hit.
        assertTrue(z.hitsTaken.size() == 2);
    }
}
