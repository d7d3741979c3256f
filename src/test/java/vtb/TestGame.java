package vtb;

import java.nio.file.Path;

import host.Game;
import pvads.Sight;
import viewpoint.core.View;
import viewpoint.gunplay.Gunplay;
import vtb.config.BallisticsConfig;
import vtb.projectile.BallisticsManager;
import zombie.CombatManager;
import zombie.GameTime;
import zombie.SandboxOptions;
import zombie.characters.IsoPlayer;
import zombie.network.GameClient;
import zombie.network.GameServer;

/** Loads the mod once through the loader stand-in and puts the game back to a plain single-player state. */
public final class TestGame {
    public static final Path MOD = Path.of("").toAbsolutePath();
    /** From the eye (1.55 m) to the chest (1.25 m) of a character ten tiles ahead. */
    public static final float CHEST_PITCH = (float) Math.atan2(1.25 - 1.55, 10.0);

    private TestGame() {
    }

    public static void reset() throws Exception {
        Game.load(MOD, MOD.resolve("target/test-Zomboid"));
        GameClient.client = false;
        GameClient.sent.clear();
        GameServer.server = false;
        GameTime.paused = false;
        Hooks.disabled = false;
        Hooks.disabledReason = "";
        CombatManager.getInstance().buildsHitList = true;
        CombatManager.getInstance().vanillaHits = 0;
        Game.stopLooking();
        View.thirdPerson = false;
        View.cameraX = View.cameraY = View.cameraUp = 0f;
        Sight.raised = false;
        Gunplay.freshAim = true;
        SandboxOptions.instance = new SandboxOptions();
        SandboxOptions.instance.load(MOD.resolve("media/sandbox-options.txt"));
        Game.newWorld(0, 0, 40, 12);
        // a new game: rounds, effects and the server confirmation dropped, the sandbox read
        Game.lua("VTB_onGameStart");
    }

    /** Sets a sandbox option and has the mod read it, as it does once a second. */
    public static void sandbox(String key, String value) {
        SandboxOptions.instance.set("VTB." + key, value);
        BallisticsConfig.refreshSandbox();
    }

    /** The player looks along +x at the given pitch and fires; the round flies out. */
    public static void shoot(IsoPlayer p, float pitch) throws InterruptedException {
        Game.look(p, 0f, pitch);
        Game.run(0.05);
        Game.fire(p);
        settle();
    }

    /**
     * Runs frames until no round is in flight and no shot waits to be sent, at most three seconds,
     * then one more frame so the camera sees the result.
     */
    public static void settle() throws InterruptedException {
        long end = System.nanoTime() + 3_000_000_000L;
        Game.run(0.05);
        while (System.nanoTime() < end && (BallisticsManager.INSTANCE.activeCount() > 0
                || BallisticsManager.INSTANCE.net.pendingCount() > 0)) {
            Game.run(0.02);
        }
        Game.frame();
    }
}
