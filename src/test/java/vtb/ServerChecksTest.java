/*
 * Checks how the server handles hits. The distance checks accept hits out to the ballistic range
 * and reject hits beyond it. ServerValidator rejects damage above a bound and hits that have no
 * line of fire. setUp builds an 80×12 world, switches to server mode and places a pistol-armed
 * shooter. packet builds a PlayerHitZombiePacket with one WeaponHit against a new zombie at the
 * given x on the shooter's row.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.network.ServerValidator;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.network.GameServer;
import zombie.network.anticheats.AntiCheatHitLongDistance;
import zombie.network.anticheats.AntiCheatHitWeapon;
import zombie.network.fields.hit.WeaponHit;
import zombie.network.packets.hit.PlayerHitZombiePacket;

/** Job 6: the server widens the distance checks to the ballistic range and validates damage and line of fire. */
class ServerChecksTest {
    private IsoPlayer shooter;
    private HandWeapon pistol;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        // reset builds a world 40 wide, and targets at 52.5 and 72.5 need this wider map.
        Game.newWorld(0, 0, 80, 12);
        GameServer.server = true;
        pistol = Game.pistol();
        shooter = Game.player(2.5f, 5.5f, 0, pistol);
    }

    private PlayerHitZombiePacket packet(float x, float damage) {
        IsoZombie z = Game.zombie(x, 5.5f);
        WeaponHit hit = new WeaponHit();
        // The first value is the damage. Every flag is false, so only damage and distance change
        // between packets.
        hit.set(damage, 1f, 1f, 1f, 0f, false, false, false, false);
        return new PlayerHitZombiePacket(shooter, z, pistol, List.of(hit));
    }

    @Test
    void ballisticRangePassesBothDistanceChecksAndBeyondStaysRejected() {
        // pistol: vanilla range 20, ballistic 20 x 3 + 5
        PlayerHitZombiePacket within = packet(52.5f, 1f);
        // 50 lies within the 65 given by 20 × 3 + 5, while 66 below lies just past it.
        assertFalse(AntiCheatHitWeapon.isDistanceExceeded(pistol, 50f));
        assertNull(AntiCheatHitLongDistance.validate(shooter, within));
        assertTrue(within.processOnServer(), within.rejection);
        // Health below the zombie's starting 1.8 shows the hit was applied.
        assertTrue(within.getTargetCharacter().health < 1.8f);

        PlayerHitZombiePacket beyond = packet(72.5f, 1f);
        assertTrue(AntiCheatHitWeapon.isDistanceExceeded(pistol, 66f));
        assertFalse(beyond.processOnServer());
        // The rejection text names the check that failed.
        assertEquals("weapon distance", beyond.rejection);
    }

    @Test
    void damageAboveTheBoundOrNoLineOfFireIsRejected() {
        long checked = ServerValidator.checked, rejected = ServerValidator.rejected;
        // A damage of 2 is under the bound of 25 and the lane is clear, so the hit is consistent.
        assertTrue(packet(12.5f, 2f).isConsistent());
        // bound: max damage 1.6 x head 3 x 5 + 1 = 25
        PlayerHitZombiePacket strong = packet(12.5f, 30f);
        assertFalse(strong.processOnServer());
        assertEquals(1, strong.attacks);

        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.WALL, new IsoObject("walls_exterior_house_01_0", null));
        // This wall column at x 8 covers y 0 to 12 and blocks the lane between the shooter at 2.5
        // and the zombie at 12.5.
        for (int y = 0; y <= 12; y++) {
            Game.square(8, y).addEdge(false, IsoGridSquare.Edge.WALL, new IsoObject("walls_exterior_house_01_0", null));
        }
        assertFalse(packet(12.5f, 2f).isConsistent());
        // Three validations ran: the consistent hit, the too-strong hit and the walled hit. The
        // last two were rejected.
        assertEquals(3, ServerValidator.checked - checked);
        assertEquals(2, ServerValidator.rejected - rejected);
        assertTrue(((String) Game.lua("VTB_stats")).contains("| server checked="));
    }
}
