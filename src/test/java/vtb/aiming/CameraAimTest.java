/*
 * Checks aiming while the camera mod is looking. The simulated round follows one of three rays:
 * the first-person view ray, the third-person ray moved to start at the actor, or the raised
 * sight's ray with its zero. It also checks that the mod drives Gunplay's reticle, on-target state
 * and veto. setUp places a pistol-armed player at (2.5, 5.5) and a zombie ten tiles ahead with 100
 * health. shoot clears the last targeted part, fires, settles and returns the part struck, so each
 * test reads where its aim landed.
 */
package vtb.aiming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import pvads.Sight;
import viewpoint.core.View;
import viewpoint.gunplay.Gunplay;
import viewpoint.gunplay.Shot;
import viewpoint.input.Look;
import vtb.TestGame;
import vtb.config.BallisticsConfig;
import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.core.physics.RagdollBodyPart;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;

/** Job 7: with the camera mod looking, the shot follows its view (or the raised sight) and the mod drives Gunplay. */
class CameraAimTest {
    /**
     * This is the head height the tests aim at; the eye is at 1.55 m.
     */
    private static final double HEAD = 1.63;
    private IsoPlayer player;
    private IsoZombie zombie;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        player = Game.player(2.5f, 5.5f, 0, Game.pistol());
        zombie = Game.zombie(12.5f, 5.5f);
        zombie.health = 100f;
    }

    private RagdollBodyPart shoot() throws Exception {
        // The field is cleared so a part left from an earlier shot cannot satisfy the check.
        CombatManager.getInstance().lastTargetedPart = null;
        Game.run(0.05);
        Game.fire(player);
        TestGame.settle();
        return CombatManager.getInstance().lastTargetedPart;
    }

    @Test
    void firstPersonRoundFollowsTheViewRayToTheHead() throws Exception {
        // The aim rises from the eye to the head over ten tiles.
        Game.look(player, 0f, (float) Math.atan2(HEAD - 1.55, 10.0));
        assertEquals(RagdollBodyPart.BODYPART_HEAD, shoot());
    }

    @Test
    void roundMeetsTheZombieWhereTheLastViewSawIt() throws Exception {
        // the zombie steps aside as the shot leaves and the view closes: no later view to rewind to
        TestGame.sandbox("SpreadScale", "0");
        Game.look(player, 0f, TestGame.CHEST_PITCH);
        Game.run(0.05);
        Game.fire(player);
        zombie.setPosition(12.5f, 6.5f, 0);
        Game.stopLooking();
        TestGame.settle();
        // The hit still lands after the zombie moved one tile, so the round was tested against
        // where the last view frame saw the zombie.
        assertTrue(zombie.health < 100f);
    }

    @Test
    void thirdPersonRayStartsAtTheActor() throws Exception {
        // camera 3 m behind and 1 m above the eye, a wall between it and the actor
        Game.square(1, 5).addEdge(false, IsoGridSquare.Edge.WALL, new IsoObject("walls_exterior_house_01_0", null));
        // The camera eye is at 2.55 m and 3 m behind the player, so the zombie is 13 m away, and
        // this pitch aims from the camera to the head. The wall at x 1 stands between the camera
        // at x -0.5 and the player, so a head hit shows the ray did not start at the camera.
        Game.look(player, 0f, (float) Math.atan2(HEAD - 2.55, 13.0));
        View.thirdPerson = true;
        View.cameraX = -3f;
        View.cameraUp = 1f;
        assertEquals(RagdollBodyPart.BODYPART_HEAD, shoot());
    }

    @Test
    void raisedSightRayAndZeroAreUsed() throws Exception {
        // the view looks at the legs, the sight at the head
        Game.look(player, 0f, (float) Math.atan2(0.4 - 1.55, 10.0));
        Sight.raised = true;
        // no deviation around the sight's ray
        TestGame.sandbox("SpreadScale", "0");
        // The sight ray runs from (2.8, 5.5, 1.5) toward a point just below head height at the
        // zombie's x and is normalised in x and z. The seventh value, 25, is the zero.
        double ox = 2.8, oz = 1.5, dx = 12.5 - ox, dz = HEAD - 0.02 - oz, len = Math.hypot(dx, dz);
        double[] ray = {ox, 5.5, oz, dx / len, 0, dz / len, 25};
        // Sight.current holds the origin, the direction and the zero as seven values.
        System.arraycopy(ray, 0, Sight.current, 0, 7);
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        // With verbose on, the shot logs its aim source, which is then read from the captured
        // output.
        BallisticsConfig.verbose = true;
        try {
            assertEquals(RagdollBodyPart.BODYPART_HEAD, shoot());
        } finally {
            BallisticsConfig.verbose = false;
            System.setOut(out);
        }
        // the sight's 25 m zero, scaled by the velocity scale 0.4
        assertTrue(log.toString().contains(" ADS(zero 10m)"), log.toString());
    }

    @Test
    void gunplayRingTargetColourAndVetoComeFromTheMod() throws Exception {
        Game.look(player, 0f, TestGame.CHEST_PITCH);
        Gunplay.freshAim = false;
        Game.run(0.05);
        // The line to the zombie is clear, so the crosshair counts as on target.
        assertTrue(View.crosshairOnTarget);
        // Gunplay would show the plain cursor; the mod draws its own ring
        assertFalse(Gunplay.reticle(Game.reticle));
        // The mod's ring has a radius of its own, not Gunplay's ring size.
        assertNotEquals(Gunplay.ringRadians, Game.reticle.radius);
        assertTrue(Game.reticle.radius > 0);

        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.WALL, new IsoObject("walls_exterior_house_01_0", null));
        Game.run(0.05);
        // The wall tile lies in the lane, so the crosshair no longer counts as on target.
        assertFalse(View.crosshairOnTarget);

        HandWeapon pistol = (HandWeapon) player.getPrimaryHandItem();
        assertTrue(Gunplay.active(player, pistol));
        Look.captured = false;
        // Gunplay stops being active once the look is no longer captured.
        assertFalse(Gunplay.active(player, pistol));
    }

    @Test
    void cameraModsOwnShotIsSkippedForASimulatedFirearm() {
        Game.look(player, 0f, 0f);
        HandWeapon pistol = (HandWeapon) player.getPrimaryHandItem();
        int begun = Shot.begun;
        Shot.begin(player, pistol);
        // For an aimed firearm, the camera mod's Shot.begin counts nothing. With aimedFirearm
        // false it runs and adds one.
        assertEquals(begun, Shot.begun);
        pistol.aimedFirearm = false;
        Shot.begin(player, pistol);
        assertEquals(begun + 1, Shot.begun);
    }
}
