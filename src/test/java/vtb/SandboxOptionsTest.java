/*
 * Checks the VTB.* sandbox options. Every key that BallisticsConfig lists must be declared in the
 * options file that reset loads, and the config must hold its defaults after reset. Values set
 * later must be clamped at game start and picked up by the once-a-second refresh.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.config.BallisticsConfig;
import zombie.SandboxOptions;

/** Job 13: the gameplay values are the VTB.* sandbox options, read and clamped at game start and once a second. */
class SandboxOptionsTest {
    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
    }

    @Test
    void everyKeyIsDeclaredWithTheConfigDefault() {
        for (String key : BallisticsConfig.sandboxKeys()) {
            assertNotNull(SandboxOptions.instance.getOptionByName("VTB." + key), key);
        }
        assertEquals(0.4, BallisticsConfig.velocityScale);
        assertEquals(200.0, BallisticsConfig.maxDistanceCap);
        assertEquals(true, BallisticsConfig.hitLocations);
    }

    @Test
    void valuesAreClampedAtGameStartAndReadOnceASecond() throws Exception {
        // Both 50 and 0 lie outside their allowed ranges. Game start reads them and clamps them to
        // 10 and 0.05.
        SandboxOptions.instance.set("VTB.GravityScale", "50");
        SandboxOptions.instance.set("VTB.VelocityScale", "0");
        Game.lua("VTB_onGameStart");
        assertEquals(10.0, BallisticsConfig.gravityScale);
        assertEquals(0.05, BallisticsConfig.velocityScale);

        SandboxOptions.instance.set("VTB.DamageFalloff", "0.9");
        // Running 1.2 s of game makes sure at least one once-a-second refresh happens after the
        // change.
        Game.run(1.2);
        assertEquals(0.9, BallisticsConfig.damageFalloff);
    }
}
