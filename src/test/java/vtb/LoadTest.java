/*
 * Checks that loading the mod writes settings.ini under the game's cache directory, logs the
 * hook-target check and the ready line, and leaves the hooks enabled. It also checks that a
 * malformed number in settings.ini draws a warning without stopping the other lines from loading.
 * Each test points the shared ZomboidFileSystem.instance.cacheDir at a temporary directory and
 * restores the earlier value in finally. Console output is read by redirecting System.out through
 * captured.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import host.Game;
import vtb.config.BallisticsConfig;
import zombie.ZomboidFileSystem;

/** Job 1: loading reads or writes settings.ini, checks the hook targets and reports ready. */
class LoadTest {
    /**
     * JUnit provides a new empty directory for each test, so the settings file written by
     * Main.main never meets a leftover one.
     */
    @TempDir
    Path cache;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
    }

    /**
     * Runs r with System.out redirected into a buffer and returns what it printed. The finally
     * puts the real stream back even if r throws, so later output still appears.
     */
    private static String captured(Runnable r) {
        PrintStream out = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            r.run();
        } finally {
            System.setOut(out);
        }
        return buf.toString();
    }

    @Test
    void mainWritesSettingsChecksHooksAndIsReady() throws Exception {
        String before = ZomboidFileSystem.instance.cacheDir;
        ZomboidFileSystem.instance.cacheDir = cache.toString();
        try {
            // Runs the mod's entry point with no arguments.
            String log = captured(() -> Main.main(new String[0]));
            assertTrue(Files.exists(cache.resolve("ViewpointTrueBallistics/settings.ini")));
            assertTrue(log.contains("Firearm hook: target found (CombatManager.attackCollisionCheck)"), log);
            assertTrue(log.contains("Ready. Sandbox defaults: enabled=true"), log);
            assertFalse(log.contains("unavailable: zombie."), log);
            assertFalse(Hooks.disabled);

            // One frame has to run before VTB_status reports the hooks as live.
            Game.frame();
            assertTrue(((String) Game.lua("VTB_status")).contains("| hooks live |"));
        } finally {
            ZomboidFileSystem.instance.cacheDir = before;
        }
    }

    @Test
    void malformedNumberInSettingsWarnsAndKeepsTheValue() throws Exception {
        String before = ZomboidFileSystem.instance.cacheDir;
        ZomboidFileSystem.instance.cacheDir = cache.toString();
        // The current value is kept so the test can show that the bad entry leaves it unchanged.
        int tracers = BallisticsConfig.tracerEvery;
        try {
            Path ini = cache.resolve("ViewpointTrueBallistics/settings.ini");
            Files.createDirectories(ini.getParent());
            // A non-number for tracerEvery sits between two valid lines, so a single bad entry
            // must not block the rest.
            Files.writeString(ini, "tracerEvery=lots\nbulletTrace=0.5\nimpactEffects=true\n");
            String log = captured(BallisticsConfig::loadLocal);
            assertTrue(log.contains("WARN settings.ini: tracerEvery is not a number"), log);
            assertEquals(tracers, BallisticsConfig.tracerEvery);
            assertEquals(0.5, BallisticsConfig.bulletTrace);
        } finally {
            // The file set bulletTrace to 0.5. Because the field is static, it is put back to 0.35
            // so the change does not carry into other tests.
            BallisticsConfig.bulletTrace = 0.35;
            ZomboidFileSystem.instance.cacheDir = before;
        }
    }
}
