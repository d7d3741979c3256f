/*
 * Tests the VTB_debug console command through Game.lua. Each call returns a status string. The
 * trajectories option is saved to the local config file; the hitboxes option lasts only for the
 * session. Trajectory lines go to LineDrawer in the iso view and are drawn in 3D in the camera
 * view. tearDown switches both options off and turns effects back on, because the settings
 * otherwise outlive the test.
 */
package vtb.debug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import viewpoint.render.WorldRenderer;
import vtb.TestGame;
import vtb.config.BallisticsConfig;
import zombie.characters.IsoPlayer;
import zombie.debug.LineDrawer;

/** Job 9: VTB_debug turns on trajectory and hitbox lines, drawn through LineDrawer and in 3D. */
class DebugViewTest {
    private IsoPlayer player;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        Game.lua("VTB_effects", "off");
        player = Game.player(2.5f, 5.5f, 0, Game.pistol());
        // A zombie with full health on the firing line gives the shots a character target.
        Game.zombie(12.5f, 5.5f).health = 100f;
    }

    @AfterEach
    void tearDown() {
        Game.lua("VTB_debug", "all", false);
        Game.lua("VTB_debug", "hitboxes", false);
        Game.lua("VTB_effects", "on");
    }

    @Test
    void trajectoriesAreDrawnAndSaved() throws Exception {
        assertEquals("trajectories = true", Game.lua("VTB_debug", "trajectories", true));
        // The trajectories setting is written to the local config file at once.
        assertTrue(Files.readString(BallisticsConfig.localFile().toPath()).contains("debugTrajectories=true"));

        // iso view: the lines go to the game's line drawer
        TestGame.sandbox("UseInIsoView", "true");
        Game.run(0.05);
        Game.fire(player);
        // The shot is settled before LineDrawer is checked, so its full path has been traced.
        TestGame.settle();
        assertTrue(LineDrawer.lines.size() > 0);

        // camera view: the same lines are drawn in 3D
        TestGame.shoot(player, TestGame.CHEST_PITCH);
        // The debug snapshot is stored under the current frame's scene, and the 3D renderer
        // changed pixels for it.
        assertTrue(BallisticsDebug.snapshots.containsKey(Game.frame.scene));
        assertTrue(WorldRenderer.changedPixels() > 0);
    }

    @Test
    void hitboxesAreDrawnForThisSessionOnlyAndUnknownOptionsGetTheUsage() throws Exception {
        assertEquals("hitboxes = true (this session only)", Game.lua("VTB_debug", "hitboxes", true));
        // at the game's pace every frame draws the capsules
        Game.run(0.5);
        assertTrue(LineDrawer.lines.size() >= 5, "capsule lines");
        // Nothing about hitboxes reaches the config file, unlike trajectories.
        assertFalse(Files.readString(BallisticsConfig.localFile().toPath()).contains("hitbox"));
        // An unknown option is not applied; the command returns the usage line instead.
        assertEquals("use trajectories | impacts | network | verbose | hitboxes | all",
                Game.lua("VTB_debug", "everything", true));
    }
}
