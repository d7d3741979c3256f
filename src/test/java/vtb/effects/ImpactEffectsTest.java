/*
 * Tests the impact effects of a shot. A wall stands on tile (8, 5), and a pistol player at 2.5
 * faces it at chest pitch. A shot into the wall produces a snapshot of floats for each scene: the
 * hole count at index 0, the particle count at 1, then the hole data. Debris keeps moving in later
 * frames, and the 3D renderer draws it. The tests also cover the hole geometry of ImpactDraw on a
 * sloped surface and the console settings, which are saved to the local config file. In client
 * mode, impacts can be taken out and replayed as the same holes.
 */
package vtb.effects;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.FloatBuffer;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import se.krka.kahlua.vm.KahluaTable;
import viewpoint.render.WorldRenderer;
import vtb.TestGame;
import vtb.config.BallisticsConfig;
import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.network.GameClient;

/** Job 8: a wall impact leaves a hole and debris, simulated, packed for the viewer and drawn in 3D. */
class ImpactEffectsTest {
    private IsoPlayer player;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        Game.lua("VTB_effects", "on");
        Game.lua("VTB_effects", "clear");
        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.WALL, new IsoObject("walls_exterior_house_01_0", null));
        player = Game.player(2.5f, 5.5f, 0, Game.pistol());
        Game.look(player, 0f, TestGame.CHEST_PITCH);
        Game.run(0.05);
    }

    private float[] snapshot() {
        return ImpactEffects.snapshots.get(Game.frame.scene);
    }

    @Test
    void wallShotLeavesAHoleAndDebrisThatAreSimulatedAndDrawn() throws Exception {
        // Standard error is redirected into a buffer so the test can check that no "drawing
        // disabled" message was printed. It is restored in finally.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            Game.fire(player);
            TestGame.settle();
            // The first snapshot is cloned, so the later comparison is not made against an array
            // the effects may have updated in place.
            float[] first = snapshot().clone();
            assertEquals(1, (int) first[0]);
            int particles = (int) first[1];
            assertTrue(particles > 0);
            // the hole lies on the wall 5.5 tiles ahead, facing the shooter
            assertEquals(-5.5f, first[2], 0.01f);
            Game.run(0.1);
            float[] later = snapshot();
            // The later snapshot must differ from the first one, in length or in content, because
            // the debris moved in the 0.1 s between them.
            assertFalse(later != null && later.length == first.length
                    && java.util.Arrays.equals(later, first), "debris moved");
            assertTrue(WorldRenderer.changedPixels() > 0);
        } finally {
            System.setErr(err);
        }
        assertFalse(log.toString().contains("drawing disabled"), log.toString());
    }

    @Test
    void holeOnATiltedFloorLiesInItsSurface() throws Exception {
        // one hole at the origin, its floor tilted 17 degrees towards x: normal (0.3, 0.95, 0)
        float nx = 0.3f, ny = (float) Math.sqrt(1 - nx * nx);
        // Only the normal at indices 5 and 6 and the value at 8 are set. All other fields stay 0,
        // which puts the hole at the origin.
        float[] snap = new float[14];
        snap[5] = nx;
        snap[6] = ny;
        snap[8] = 0.1f;
        // One hole gives six vertices, each of ImpactDraw.VERT floats, written into the private
        // static buf.
        assertEquals(6, ImpactDraw.buildHoles(snap, 1));
        Field field = ImpactDraw.class.getDeclaredField("buf");
        field.setAccessible(true);
        FloatBuffer corners = (FloatBuffer) field.get(null);
        for (int i = 0; i < 6 * ImpactDraw.VERT; i += ImpactDraw.VERT) {
            // Each corner's dot product with the normal must be 0, so the corners lie in the
            // sloped plane through the origin. Here ny is √(1 - 0.09) ≈ 0.954.
            assertEquals(0f, corners.get(i) * nx + corners.get(i + 1) * ny, 1e-6f);
        }
    }

    @Test
    void consoleSwitchesAndTunesEffectsAndSavesThem() throws Exception {
        // Each answer shows the value after clamping: 5000 holes become 2000, 0.1 minutes become
        // 0.5, and debris 2.0 and trace 0.5 are kept as given.
        assertTrue(((String) Game.lua("VTB_effects", "holes", 5000.0)).contains("bulletHoles=2000"));
        assertTrue(((String) Game.lua("VTB_effects", "minutes", 0.1)).contains("bulletHoleMinutes=0.5"));
        assertTrue(((String) Game.lua("VTB_effects", "debris", 2.0)).contains("debrisAmount=2.0"));
        assertTrue(((String) Game.lua("VTB_effects", "trace", 0.5)).contains("bulletTrace=0.5"));
        String ini = Files.readString(BallisticsConfig.localFile().toPath());
        assertTrue(ini.contains("bulletHoles=2000") && ini.contains("bulletTrace=0.5"), ini);
        // An unknown option returns the usage line and changes nothing.
        assertTrue(((String) Game.lua("VTB_effects", "bogus")).startsWith("use on | off"));

        Game.fire(player);
        TestGame.settle();
        assertNotNull(snapshot());
        Game.lua("VTB_effects", "clear");
        // Snapshots are checked after a frame, which is the point at which the cleared state
        // shows.
        Game.frame();
        assertNull(snapshot());
        // a new game clears them too
        Game.fire(player);
        TestGame.settle();
        assertNotNull(snapshot());
        Game.lua("VTB_onGameStart");
        Game.frame();
        assertNull(snapshot());

        Game.fire(player);
        TestGame.settle();
        // Switching effects off drops the snapshot within a few frames and saves
        // impactEffects=false.
        Game.lua("VTB_effects", "off");
        Game.run(0.05);
        assertNull(snapshot());
        assertTrue(Files.readString(BallisticsConfig.localFile().toPath()).contains("impactEffects=false"));
        // The settings changed above are saved to the config file, so they are set back here;
        // otherwise they would carry over into later tests.
        Game.lua("VTB_effects", "on");
        Game.lua("VTB_effects", "holes", 400.0);
        Game.lua("VTB_effects", "minutes", 30.0);
        Game.lua("VTB_effects", "debris", 1.0);
        Game.lua("VTB_effects", "trace", 0.35);
    }

    @Test
    void takenImpactsReplayAsTheSameHoles() throws Exception {
        // With client mode on, the shot's impact is kept so VTB_takeImpacts can hand it over.
        GameClient.client = true;
        Game.fire(player);
        TestGame.settle();
        float[] here = snapshot();
        KahluaTable relay = (KahluaTable) Game.lua("VTB_takeImpacts");
        assertEquals(13, relay.len());

        Game.lua("VTB_effects", "clear");
        // The relay table replays the impact into the cleared effects as if it had come from
        // another machine.
        Game.lua("VTB_remoteImpacts", relay);
        Game.run(0.05);
        float[] there = snapshot();
        assertEquals(1, (int) there[0]);
        // Indices 2 to 7 of the first hole, including its position, must match the local hole to
        // within 0.01.
        for (int i = 2; i < 8; i++) assertEquals(here[i], there[i], 0.01f);
    }
}
