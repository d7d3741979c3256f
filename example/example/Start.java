// The start: the loader stand-in loads the mod, then the host's part of one short fight: a small map,
// the local player with a pistol and a zombie ten tiles ahead, the camera looking at its chest, one
// shot through the vanilla attack, about a second of frames, and what happened.
package example;

import java.nio.file.Path;

import host.Game;
import zombie.CombatManager;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;

public final class Start {
    public static void main(String[] args) throws Exception {
        Path mod = Path.of("").toAbsolutePath();
        Game.load(mod, mod.resolve("target/Zomboid"));

        Game.newWorld(0, 0, 30, 10);
        IsoPlayer player = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoZombie zombie = Game.zombie(12.5f, 5.5f);
        // from the eye (1.55 m) to the chest (1.25 m), ten tiles away
        Game.look(player, 0f, (float) Math.atan2(1.25 - 1.55, 10.0));
        Game.run(0.1);

        System.out.println("zombie health before: " + zombie.health);
        Game.fire(player);
        Game.run(1.0);
        System.out.println("zombie health after:  " + zombie.health + (zombie.isDead() ? " (dead)" : ""));
        System.out.println("vanilla instant hits: " + CombatManager.getInstance().vanillaHits);
        // both log their line
        Game.lua("VTB_status");
        Game.lua("VTB_stats");
        System.exit(0);
    }

    private Start() {
    }
}
