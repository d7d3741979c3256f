/*
 * Calls the mod's VTB_* console functions by their Lua names through Game.lua and checks both
 * their answers and their effects on BallisticsConfig and BallisticsManager. Each test starts from
 * reset with a local player at (2.5, 5.5) holding a pistol. Weapon and ammo profiles, the zero and
 * the tracer setting are static state. For that reason tearDown re-registers the pistol with a
 * muzzle velocity of 360 and the 9 mm ammo with penetration 0, and clears the zero and tracers
 * after every test.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import se.krka.kahlua.vm.KahluaTable;
import vtb.config.BallisticsConfig;
import vtb.projectile.BallisticsManager;
import zombie.Lua.LuaManager;
import zombie.characters.IsoPlayer;

/** Job 10: the VTB_* console functions, called by their Lua names. */
class LuaConsoleTest {
    private IsoPlayer player;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        player = Game.player(2.5f, 5.5f, 0, Game.pistol());
    }

    @AfterEach
    void tearDown() {
        // Profiles are Kahlua tables made by the Lua platform, the same form a Lua caller would
        // pass.
        KahluaTable handgun = LuaManager.platform.newTable();
        handgun.rawset("muzzleVelocity", 360.0);
        Game.lua("VTB_registerWeaponProfile", "Base.Pistol", handgun);
        KahluaTable nineMm = LuaManager.platform.newTable();
        nineMm.rawset("penetration", 0.0);
        Game.lua("VTB_registerAmmoProfile", "Base.Bullets9mm", nineMm);
        // Passing null clears the zero; the zero test shows VTB_getZero then answers 0.0.
        Game.lua("VTB_setZero", (Object) null);
        Game.lua("VTB_tracers", 0.0);
    }

    @Test
    void everyConsoleFunctionAnswers() {
        // Every listed function must return a non-null value.
        for (String name : new String[] {"VTB_version", "VTB_available", "VTB_status", "VTB_stats",
                "VTB_describeHeldWeapon", "VTB_getZero", "VTB_pendingRounds", "VTB_serverInfo"}) {
            assertNotNull(Game.lua(name), name);
        }
        assertEquals("1.4.6", Game.lua("VTB_version"));
        assertEquals(Boolean.TRUE, Game.lua("VTB_available"));
        // Lua numbers come back as Double, so the pending count is compared with 0.0, not 0.
        assertEquals(0.0, Game.lua("VTB_pendingRounds"));
    }

    @Test
    void registeredWeaponProfileChangesTheDescriptionAndTheNextShot() {
        KahluaTable profile = LuaManager.platform.newTable();
        profile.rawset("muzzleVelocity", 500.0);
        Game.lua("VTB_registerWeaponProfile", "Base.Pistol", profile);
        assertTrue(((String) Game.lua("VTB_describeHeldWeapon")).contains("v0=500.0"));
        KahluaTable ammo = LuaManager.platform.newTable();
        ammo.rawset("penetration", 3.0);
        Game.lua("VTB_registerAmmoProfile", "Base.Bullets9mm", ammo);
        assertTrue(((String) Game.lua("VTB_describeHeldWeapon")).contains("pen=3"));
        // Stressing with 1 spawns a single test round, so the new profile can be read from the
        // projectile that was just spawned.
        Game.lua("VTB_stress", 1.0);
        // The round's muzzle velocity is the profile's 500 scaled by velocityScale. With the
        // default of 0.4 that gives 200.
        assertEquals(500.0 * BallisticsConfig.velocityScale,
                BallisticsManager.INSTANCE.activeProjectiles().get(0).muzzleVelocity, 1e-9);

        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            // A string is passed where a table belongs. The call must log a warning and keep the
            // profile that is already registered.
            Game.lua("VTB_registerWeaponProfile", "Base.Pistol", "fast");
        } finally {
            System.setOut(out);
        }
        assertTrue(log.toString().contains("WARN VTB_registerWeaponProfile(type, table) expected"));
        assertTrue(((String) Game.lua("VTB_describeHeldWeapon")).contains("v0=500.0"));
    }

    @Test
    void zeroTracersStressAndGameStart() {
        Game.lua("VTB_setZero", 100.0);
        assertEquals(100.0, Game.lua("VTB_getZero"));
        Game.lua("VTB_setZero", (Object) null);
        assertEquals(0.0, Game.lua("VTB_getZero"));

        Game.lua("VTB_tracers", 250.0);
        // A request for 250 ends up as 100, so the tracer interval is bounded.
        assertEquals(100, BallisticsConfig.tracerEvery);

        assertEquals("spawned 20 test rounds; check VTB_stats() over the next seconds", Game.lua("VTB_stress", 20.0));
        // All 20 stress rounds are still in flight right after the call.
        assertTrue(((String) Game.lua("VTB_stats")).startsWith("active=20 "));
        Game.lua("VTB_onGameStart");
        // Game start drops every round in flight.
        assertEquals(0, BallisticsManager.INSTANCE.activeCount());
        player.primaryHandItem = null;
        // With empty hands, stress refuses and answers with this text.
        assertEquals("hold a firearm first", Game.lua("VTB_stress", 5.0));
    }
}
