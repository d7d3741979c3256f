/*
 * Fires shots as a multiplayer client and checks what the mod places in GameClient.sent, the
 * record of outgoing hit packets. setUp switches client mode on and leaves the server unconfirmed.
 * The shooter helper places the player, sets the view pitch and runs briefly so a frame picks up
 * the aim before firing. The tests cover four cases: the vanilla miss packet is swallowed; each
 * struck target gets its own packet with the shot's id; a shot queued behind another is paced; and
 * the vanilla range limit applies until VTB_setServerConfirmed.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.network.BallisticsNetwork;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameClient;

/** Job 4: a client swallows the vanilla miss packet and sends one packet per target with the shot's id. */
class MultiplayerClientTest {

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        GameClient.client = true;
        BallisticsNetwork.serverConfirmed = false;
    }

    private static IsoPlayer shooter(HandWeapon weapon, float pitch) throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, weapon);
        Game.look(p, 0f, pitch);
        // The 0.05 s run lets a frame take in the look before the first fire.
        Game.run(0.05);
        return p;
    }

    @Test
    void hitSendsOnePacketWithTheShotsIdAndWearsTheGun() throws Exception {
        HandWeapon pistol = Game.pistol();
        IsoPlayer p = shooter(pistol, TestGame.CHEST_PITCH);
        IsoZombie z = Game.zombie(12.5f, 5.5f);
        Game.fire(p);
        // the vanilla miss packet of the attack was swallowed
        assertEquals(0, GameClient.sent.size());
        // The id is read after the first fire. The first packet carries this id and the second
        // packet carries the next one.
        byte shotId = p.networkAI.getShotID();
        Game.fire(p);
        TestGame.settle();

        assertEquals(2, GameClient.sent.size());
        GameClient.SentHit first = GameClient.sent.get(0);
        assertEquals(z, first.target());
        assertEquals(shotId, first.shotId());
        // The expected id is cast to byte because it wraps, so 127 + 1 compares as -128.
        assertEquals((byte) (shotId + 1), GameClient.sent.get(1).shotId());
        // the player's own id is back after the sends
        assertEquals((byte) (shotId + 1), p.networkAI.getShotID());
        // Firing wears the pistol below its maximum condition, and that wear is synced.
        assertTrue(pistol.condition < pistol.conditionMax && pistol.syncs > 0);
    }

    @Test
    void missSendsOneMissPacketAndTwoTargetsTwo() throws Exception {
        // Pitching 0.05 upward with nothing ahead makes the round expire. A single packet with a
        // null target is still sent.
        IsoPlayer p = shooter(Game.rifle(), 0.05f);
        Game.fire(p);
        TestGame.settle();
        assertEquals(1, GameClient.sent.size());
        assertNull(GameClient.sent.get(0).target());

        GameClient.sent.clear();
        // Two zombies stand two tiles apart in line. The rifle round reaches both, and their
        // packets follow the order in which they were struck.
        IsoZombie a = Game.zombie(12.5f, 5.5f), b = Game.zombie(14.5f, 5.5f);
        // A health of 100 keeps both alive, so each hit is seen separately.
        a.health = b.health = 100f;
        Game.look(p, 0f, TestGame.CHEST_PITCH);
        Game.fire(p);
        TestGame.settle();
        assertEquals(2, GameClient.sent.size());
        assertEquals(a, GameClient.sent.get(0).target());
        assertEquals(b, GameClient.sent.get(1).target());
    }

    @Test
    void aShotWaitingBehindAnotherIsPacedLikeTheFiring() throws Exception {
        // Once the server is confirmed, the first rifle round flies the full ballistic range, so
        // its miss packet only goes out when that round expires.
        Game.lua("VTB_setServerConfirmed", true, "x");
        IsoPlayer p = shooter(Game.rifle(), 0.05f);
        // the first round flies its whole range; the second, 0.2 s later, hits a zombie at once
        Game.fire(p);
        Game.run(0.2);
        // This zombie is two tiles ahead, close enough for the second round to strike it almost at
        // once, so its packet has to wait behind the first.
        IsoZombie z = Game.zombie(4.5f, 5.5f);
        z.health = 100f;
        Game.look(p, 0f, (float) Math.atan2(1.25 - 1.55, 2.0));
        Game.fire(p);
        // The loop polls frames for at most three seconds and notes the time at which each of the
        // two packets appears. The 5 ms sleep lets real time pass between frames.
        long first = 0, second = 0, end = System.nanoTime() + 3_000_000_000L;
        while (second == 0 && System.nanoTime() < end) {
            Game.frame();
            if (first == 0 && GameClient.sent.size() == 1) first = System.nanoTime();
            if (GameClient.sent.size() == 2) second = System.nanoTime();
            Thread.sleep(5);
        }
        assertNull(GameClient.sent.get(0).target());
        assertEquals(z, GameClient.sent.get(1).target());
        // sent at least 0.9 of the 0.2 s between the shots after the first
        assertTrue(second - first >= 170_000_000L, (second - first) / 1e6 + " ms");
    }

    @Test
    void vanillaRangeUntilTheServerConfirms() throws Exception {
        // The aim is at chest height 25 tiles ahead. The zombie at 27.5 is 25 tiles from the
        // shooter at 2.5.
        IsoPlayer p = shooter(Game.pistol(), (float) Math.atan2(1.25 - 1.55, 25.0));
        IsoZombie z = Game.zombie(27.5f, 5.5f);
        Game.fire(p);
        TestGame.settle();
        assertNull(GameClient.sent.get(0).target(), "beyond the pistol's 20 + 1");
        assertTrue(((String) Game.lua("VTB_describeHeldWeapon")).endsWith("| range 21m"));

        // After confirmation the same shot reaches the zombie, and the second packet carries it as
        // the target.
        Game.lua("VTB_setServerConfirmed", true, "x");
        Game.fire(p);
        TestGame.settle();
        assertEquals(z, GameClient.sent.get(1).target());
    }
}
