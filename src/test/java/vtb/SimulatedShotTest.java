/*
 * Checks that a local player's aimed firearm shot becomes a flying projectile from
 * BallisticsManager. The round stops on, or passes through, what it meets: a zombie, a wall, a
 * window, a second zombie, a vehicle or nothing at all. The manager's counters keep counting
 * across tests, so each test compares them before and after its shot. The usual steps are to look
 * along +x, run briefly so the aim is picked up, fire, and settle until nothing is in flight;
 * TestGame.shoot bundles these steps. The last test covers the iso view, where the shot stays
 * vanilla unless UseInIsoView is on.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.projectile.BallisticsManager;
import vtb.projectile.ShotRandom;
import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoWindow;
import zombie.vehicles.BaseVehicle;

/** Job 2: an aimed shot of the local player flies as a projectile and stops at what it meets. */
class SimulatedShotTest {
    /**
     * This is the single manager whose counters every test reads.
     */
    private static final BallisticsManager M = BallisticsManager.INSTANCE;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
    }

    @Test
    void chestShotHitsTheZombieAndNotVanilla() throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        Game.look(p, 0f, TestGame.CHEST_PITCH);
        Game.run(0.05);
        // The counters are cumulative, so the test checks differences from these starting values.
        long shots = M.shotsFired, chars = M.impactsCharacter;

        Game.fire(p);
        // the vanilla hit list was dropped: nothing landed at once
        assertEquals(1.8f, z.health);
        assertEquals(0, CombatManager.getInstance().vanillaHits);
        TestGame.settle();

        // Once settled, exactly one shot and one character impact are counted, and vanilla never
        // landed a hit.
        assertTrue(z.health < 1.8f, "health " + z.health);
        assertEquals(1, M.shotsFired - shots);
        assertEquals(1, M.impactsCharacter - chars);
        assertEquals(0, CombatManager.getInstance().vanillaHits);
    }

    @Test
    void shotgunShotLeavesAsSeveralPellets() throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.shotgun());
        // The zombie stands six tiles ahead and the pitch aims at its chest from there. Its health
        // of 100 keeps it alive through several pellets.
        IsoZombie z = Game.zombie(8.5f, 5.5f);
        z.health = 100f;
        Game.look(p, 0f, (float) Math.atan2(1.25 - 1.55, 6.0));
        Game.run(0.05);
        long rounds = M.roundsSpawned;
        Game.fire(p);
        // A single shotgun fire spawns five rounds, and at least one of them has to land.
        assertEquals(5, M.roundsSpawned - rounds);
        TestGame.settle();
        assertTrue(z.hitsTaken.size() >= 1, "pellets hit " + z.hitsTaken.size());
    }

    @Test
    void reseededRandomRepeatsTheShotsDeviation() {
        // Seeding with the same pair gives the same first gaussian whatever the generator drew
        // before, so a shot's deviation can be repeated.
        double first = new ShotRandom().seed(7, 3).gaussian();
        ShotRandom reused = new ShotRandom().seed(1, 1);
        reused.gaussian();
        assertEquals(first, reused.seed(7, 3).gaussian());
    }

    @Test
    void wallStopsTheRound() throws Exception {
        // The wall edge on tile (8, 5) stands between the shooter at x 2.5 and the zombie at 12.5.
        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.WALL, new IsoObject("walls_exterior_house_01_0", null));
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        long world = M.impactsWorld;
        TestGame.shoot(p, TestGame.CHEST_PITCH);
        assertEquals(1, M.impactsWorld - world);
        // The round counts as one world impact, and the zombie keeps its full 1.8.
        assertEquals(1.8f, z.health);
    }

    @Test
    void windowIsSmashedAndTheRoundFliesOn() throws Exception {
        IsoWindow window = new IsoWindow();
        // The window sits on the same tile the wall test uses, so the round has to pass it to
        // reach the zombie.
        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.WINDOW, window);
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        TestGame.shoot(p, TestGame.CHEST_PITCH);
        assertTrue(window.isSmashed());
        assertTrue(z.health < 1.8f);
    }

    @Test
    void roundPassesTheFirstZombieIntoTheSecond() throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.rifle());
        IsoZombie first = Game.zombie(12.5f, 5.5f);
        IsoZombie second = Game.zombie(14.5f, 5.5f);
        // A health of 100 keeps both zombies alive, so each hit shows in its own health.
        first.health = second.health = 100f;
        long chars = M.impactsCharacter;
        TestGame.shoot(p, TestGame.CHEST_PITCH);
        assertEquals(2, M.impactsCharacter - chars);
        assertTrue(first.health < 100f && second.health < 100f);
    }

    @Test
    void vehicleTakesTheHit() throws Exception {
        BaseVehicle car = new BaseVehicle();
        car.setPosition(12.5f, 5.5f, 0);
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        long vehicles = M.impactsVehicle;
        // The aim drops from eye height to 0.8 m nine tiles ahead, low enough to meet the car
        // placed ten tiles from the shooter.
        TestGame.shoot(p, (float) Math.atan2(0.8 - 1.55, 9.0));
        assertEquals(1, M.impactsVehicle - vehicles);
        assertEquals(1, car.hitsTaken);
        assertTrue(car.health < 100f);
    }

    @Test
    void roundWithNothingInRangeExpires() throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        long expired = M.expired, world = M.impactsWorld;
        // The slightly upward pitch meets nothing, so the round is counted as expired with no
        // world impact.
        TestGame.shoot(p, 0.05f);
        assertEquals(1, M.expired - expired);
        assertEquals(0, M.impactsWorld - world);
    }

    @Test
    void isoViewShotIsSimulatedOnlyWithUseInIsoView() throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        // Without a look the player is in the iso view, aiming along its facing.
        Game.run(0.05);

        // With UseInIsoView off, the shot goes vanilla and hits at once.
        TestGame.sandbox("UseInIsoView", "false");
        Game.fire(p);
        assertEquals(1, CombatManager.getInstance().vanillaHits);
        float afterVanilla = z.health;
        assertTrue(afterVanilla < 1.8f);

        TestGame.sandbox("UseInIsoView", "true");
        // no accuracy deviation: the iso aim is the facing
        TestGame.sandbox("SpreadScale", "0");
        long shots = M.shotsFired;
        Game.fire(p);
        // The vanilla hit count stays at one, so the second shot was simulated.
        assertEquals(1, CombatManager.getInstance().vanillaHits);
        assertEquals(1, M.shotsFired - shots);
        TestGame.settle();
        assertTrue(z.health < afterVanilla, "the simulated round hit");
    }
}
