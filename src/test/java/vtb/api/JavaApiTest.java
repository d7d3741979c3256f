/*
 * Tests the ballistics API that other code calls: object targets that answer a segment sweep with
 * a fraction, the zero-distance override, firing a projectile, the body part filter and the impact
 * listeners. Each test resets the game and places a pistol-armed player at (2.5, 5.5).
 * Registrations go through static calls on ObjectHits and ImpactEvents, so they belong to those
 * classes rather than to the test instance. For that reason every listener, target and tile set a
 * test adds is also put in the registered list, and tearDown removes each of them.
 */
package vtb.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.TestGame;
import vtb.V3;
import vtb.collision.ProjectileCollision;
import vtb.projectile.BallisticsManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;

/** Job 12: the Java API other mods call, with its listeners, body part filter and object targets. */
class JavaApiTest {
    /**
     * Each entry can be a listener, an object target or a tile predicate, in the order the test
     * added them. tearDown checks each entry against all three types, so an object that is more
     * than one of them is removed from each.
     */
    private final List<Object> registered = new ArrayList<>();
    private IsoPlayer player;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        player = Game.player(2.5f, 5.5f, 0, Game.pistol());
    }

    @AfterEach
    void tearDown() {
        for (Object o : registered) {
            if (o instanceof ImpactEvents.Listener l) ImpactEvents.removeListener(l);
            if (o instanceof ObjectHits.Target t) ObjectHits.unregister(t);
            if (o instanceof ObjectHits.Tiles t) ObjectHits.unregisterTiles(t);
        }
        // The filter is a single static setting, so it is set back to null here. A later collision
        // sweep then sees every body part again.
        BallisticsAPI.setBodyPartFilter(null);
    }

    @Test
    void nearestObjectTargetWinsAndPeekKeepsIt() {
        // A plane meets a segment along x at the fraction where x is reached. The far plane sits
        // at x = 9 and the near one at x = 6.
        ObjectHits.Target far = plane(9), near = plane(6);
        List<ObjectHits.Target> hit = new ArrayList<>();
        ObjectHits.Target[] targets = {far, near};
        for (ObjectHits.Target t : targets) {
            // The wrapper passes sweep through unchanged but records which plane received the hit.
            // The assertion can then tell the two planes apart.
            ObjectHits.Target recording = new ObjectHits.Target() {
                @Override
                public double sweep(double x0, double y0, double z0, double x1, double y1, double z1) {
                    return t.sweep(x0, y0, z0, x1, y1, z1);
                }

                @Override
                public boolean hit(double x, double y, double z, double dirX, double dirY, double dirZ, double speed,
                        double massGrams, Object shooter) {
                    hit.add(t);
                    return true;
                }
            };
            ObjectHits.register(recording);
            registered.add(recording);
        }
        // On x 2→12 the far plane answers (9-2)/10 = 0.7 and the near one (6-2)/10 = 0.4, and the
        // smaller fraction wins.
        assertEquals(0.4, ObjectHits.sweep(2, 5, 1, 12, 5, 1), 1e-9);
        // On x 5→15 the near plane answers 0.1 and the far one 0.4, so peek also reports the
        // nearest plane.
        assertEquals(0.1, ObjectHits.peek(5, 5, 1, 15, 5, 1), 1e-9);
        // Only the near plane receives the hit at x = 6; the far plane's hit is never called.
        ObjectHits.hit(6, 5, 1, 1, 0, 0, 100, 10, null);
        assertEquals(List.of(near), hit);
        // out-of-segment answers are no hit
        assertEquals(-1.0, ObjectHits.sweep(10, 5, 1, 12, 5, 1));
    }

    /**
     * The fraction is not clamped: a plane behind the start or past the end gives a value below 0
     * or above 1. ObjectHits must reject such values; for example, the sweep from 10 to 12 gets
     * -0.5 and -2 and returns -1.
     */
    private static ObjectHits.Target plane(double x) {
        return new ObjectHits.Target() {
            @Override
            public double sweep(double x0, double y0, double z0, double x1, double y1, double z1) {
                return (x - x0) / (x1 - x0);
            }

            @Override
            public boolean hit(double x, double y, double z, double dirX, double dirY, double dirZ, double speed,
                    double massGrams, Object shooter) {
                // Returning true tells the caller the round stops here.
                return true;
            }
        };
    }

    @Test
    void zeroOverrideIsCappedSurvivesTheSandboxAndReverts() {
        // the sandbox zero changed and no second has passed to capture it: reverting restores it
        TestGame.sandbox("ZeroDistance", "30");
        // The override at 10 is set and then cleared by the negative value, so the sandbox's 30
        // shows through again.
        BallisticsAPI.setCurrentZero(10);
        BallisticsAPI.setCurrentZero(-1);
        assertEquals(30.0, BallisticsAPI.getCurrentZero());
        // A zero above 1000 is capped to 1000.
        BallisticsAPI.setCurrentZero(2000);
        assertEquals(1000.0, BallisticsAPI.getCurrentZero());
        TestGame.sandbox("ZeroDistance", "50");
        // Game start reads the sandbox again, which now says 50, but an active override is kept.
        Game.lua("VTB_onGameStart");
        assertEquals(1000.0, BallisticsAPI.getCurrentZero());
        // Clearing the override now gives the new sandbox value of 50, not the 30 seen earlier.
        BallisticsAPI.setCurrentZero(-1);
        assertEquals(50.0, BallisticsAPI.getCurrentZero());
    }

    @Test
    void fireProjectileOnlyForALocalPlayer() {
        HandWeapon pistol = (HandWeapon) player.getPrimaryHandItem();
        int before = BallisticsAPI.activeProjectiles();
        assertTrue(BallisticsAPI.fireProjectile(player, pistol));
        assertEquals(before + 1, BallisticsAPI.activeProjectiles());
        // projectilePositions fills the array and returns how many rounds are in flight. Four
        // slots are enough for the one new round.
        V3[] where = new V3[4];
        assertEquals(before + 1, BallisticsAPI.projectilePositions(where));

        // This player is not local, so fireProjectile refuses and returns false.
        IsoPlayer remote = new IsoPlayer();
        remote.local = false;
        remote.setPosition(5.5f, 5.5f, 0);
        assertFalse(BallisticsAPI.fireProjectile(remote, pistol));
        assertTrue(BallisticsAPI.fullRange());
    }

    @Test
    void bodyPartFilterRemovesTheHeadCapsule() {
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        ProjectileCollision collision = new ProjectileCollision();
        ProjectileCollision.Result res = new ProjectileCollision.Result();
        // The segment runs along y = 5.5 at height 1.65, from the player through the zombie at x =
        // 12.5.
        V3 a = new V3(2.5, 5.5, 1.65), b = new V3(20.5, 5.5, 1.65);
        // The shooter is ignored, so the sweep does not stop on the player's own capsules at the
        // start of the segment.
        IsoGameCharacter[] ignore = {player};
        assertTrue(collision.sweep(a, b, ignore, 1, false, true, false, res));
        assertSame(z, res.character);
        assertEquals(2, res.bodyPart);

        // The filter answers a bit mask for each target. Here only bits 8 and 9 are set, so bit 2,
        // the part hit above, is clear. With that capsule gone, nothing else at this height is met
        // and the sweep misses.
        BallisticsAPI.setBodyPartFilter(target -> 1L << 8 | 1L << 9);
        assertFalse(collision.sweep(a, b, ignore, 1, false, true, false, res));
    }

    @Test
    void listenerGetsEachPlayerHitOnceAfterItsDamage() throws Exception {
        List<Object[]> seen = new ArrayList<>();
        Object[] during = new Object[2];
        // The overridden Hit reads the impact that is current while damage is being applied. It
        // stores the target and phase in during before passing the call on.
        IsoPlayer victim = new IsoPlayer() {
            @Override
            public float Hit(HandWeapon w, IsoGameCharacter by, float damage, boolean ignore, float mod) {
                ImpactEvents.Impact now = ImpactEvents.current();
                during[0] = now == null ? null : now.target;
                during[1] = now == null ? null : now.phase;
                return super.Hit(w, by, damage, ignore, mod);
            }
        };
        // The victim is a remote player at 12.5, turned with angle π to face the shooter. It is
        // left with half health, so the killed flag can go either way.
        victim.local = false;
        victim.setPosition(12.5f, 5.5f, 0);
        victim.setForwardAngle(Math.PI);
        victim.health = 0.5f;
        // The listener copies the fields it needs at once into its own array, so the assertions do
        // not rely on the impact object after the callback.
        ImpactEvents.Listener l = i -> seen.add(new Object[] {i.phase, i.target, i.damageApplied, i.killed, i.npc});
        ImpactEvents.addListener(l);
        registered.add(l);

        TestGame.shoot(player, TestGame.CHEST_PITCH);
        assertEquals(1, seen.size());
        Object[] hit = seen.get(0);
        assertEquals(ImpactEvents.PHASE_APPLIED, hit[0]);
        assertSame(victim, hit[1]);
        // The damage the listener reports must equal the first damage that Hit actually received.
        assertEquals(victim.hitsTaken.get(0), (Float) hit[2]);
        assertEquals(victim.isDead(), hit[3]);
        assertSame(victim, during[0]);
        assertEquals(ImpactEvents.PHASE_APPLYING, during[1]);
        // After the shot the current impact is null again; it is set only while Hit runs.
        assertTrue(ImpactEvents.current() == null);

        // an NPC's hit arrives as reported
        seen.clear();
        IsoPlayer npc = new IsoPlayer();
        npc.npc = true;
        npc.setPosition(2.5f, 7.5f, 0);
        IsoZombie z = Game.zombie(12.5f, 7.5f);
        TestGame.sandbox("SpreadScale", "0");
        // With spread at 0 the NPC's round flies straight down the row y = 7.5 to the zombie at
        // 12.5.
        Game.lua("VTB_npcFire", npc, z, 0.0, 0.0, 0.0, Game.pistol(), 0.99, 0.0, false, false);
        // Up to 40 ticks of about 16 ms each, which is about 0.64 s, give the round time to
        // arrive. The loop stops at the first event.
        for (int f = 0; f < 40 && seen.isEmpty(); f++) {
            Game.lua("VTB_npcTick");
            Thread.sleep(16);
        }
        assertEquals(ImpactEvents.PHASE_REPORTED, seen.get(0)[0]);
        assertEquals(true, seen.get(0)[4]);
    }

    @Test
    void objectTargetStopsTheRoundOrLetsItFlyOn() throws Exception {
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        z.health = 100f;
        boolean[] stops = {true};
        int[] hits = {0};
        ObjectHits.Target plank = new ObjectHits.Target() {
            @Override
            public double sweep(double x0, double y0, double z0, double x1, double y1, double z1) {
                // The plank is a plane at x = 8. Seen from the shooter at 2.5, it stands before
                // the zombie at 12.5.
                double t = (8 - x0) / (x1 - x0);   // a segment starting on the plank meets it at t = 0
                return t >= 0 && t <= 1 ? t : -1;
            }

            @Override
            public boolean hit(double x, double y, double z, double dirX, double dirY, double dirZ, double speed,
                    double massGrams, Object shooter) {
                hits[0]++;
                // The stops flag decides the answer: true stops the round, false lets it fly on.
                return stops[0];
            }
        };
        ObjectHits.register(plank);
        registered.add(plank);
        TestGame.shoot(player, TestGame.CHEST_PITCH);
        assertEquals(1, hits[0]);
        // The plank took the round, so the zombie keeps its full 100 health.
        assertEquals(100f, z.health);

        stops[0] = false;
        TestGame.shoot(player, TestGame.CHEST_PITCH);
        // The plank is hit once per shot, so the count reaches two after the second shot.
        assertEquals(2, hits[0]);
        assertTrue(z.health < 100f);
        // Once the second shot has resolved, no round is left in flight in Java and none is
        // pending in Lua.
        assertEquals(0, BallisticsManager.INSTANCE.activeCount());
        assertEquals(0.0, Game.lua("VTB_pendingRounds"));
    }

    @Test
    void registeredTilesLeaveTheirFurnitureToTheTarget() throws Exception {
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        z.health = 100f;
        Game.square(8, 5).addFurniture("furniture_shelving_01_0", true);
        // Without registered tiles, the shelf at (8, 5) counts as one world impact and shields the
        // zombie.
        long world = BallisticsManager.INSTANCE.impactsWorld;
        TestGame.shoot(player, TestGame.CHEST_PITCH);
        assertEquals(1, BallisticsManager.INSTANCE.impactsWorld - world);
        assertEquals(100f, z.health);

        // The predicate claims tile (8, 5) on level 0. That takes the shelf out of world
        // collision.
        ObjectHits.Tiles shelf = (x, y, level) -> x == 8 && y == 5 && level == 0;
        // This target never answers a sweep and never stops a round, so once the shelf is left to
        // object targets the round reaches the zombie.
        ObjectHits.Target open = new ObjectHits.Target() {
            @Override
            public double sweep(double x0, double y0, double z0, double x1, double y1, double z1) {
                return -1;
            }

            @Override
            public boolean hit(double x, double y, double z, double dirX, double dirY, double dirZ, double speed,
                    double massGrams, Object shooter) {
                return false;
            }
        };
        ObjectHits.registerTiles(shelf);
        ObjectHits.register(open);
        registered.add(shelf);
        registered.add(open);
        TestGame.shoot(player, TestGame.CHEST_PITCH);
        assertTrue(z.health < 100f);
    }
}
