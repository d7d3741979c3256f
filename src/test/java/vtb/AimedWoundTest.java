/*
 * Checks that when one player shoots another, the wound is recorded on the body part the simulated
 * round struck. Each test starts from TestGame.reset, and victim builds a remote target on the
 * shooter's row. The first test fires locally and reads the wounded part. The second fires as a
 * confirmed client, reads the part back from the first recorded WeaponHit, then switches to server
 * mode and replays the same hits through PlayerHitPlayerPacket. The third calls TargetedWound
 * directly on a bare WeaponHit.
 */
package vtb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import vtb.combat.TargetedWound;
import vtb.network.BallisticsNetwork;
import zombie.characters.BodyDamage.BodyPartType;
import zombie.characters.IsoPlayer;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.fields.hit.WeaponHit;
import zombie.network.packets.hit.PlayerHitPlayerPacket;

/** Job 5: a player's wound lands on the part the round struck, locally and through the server. */
class AimedWoundTest {
    /**
     * Aims from the 1.55 m eye up to 1.63 m at ten tiles. That is a rise of 0.08 over 10, about
     * 0.008 rad.
     */
    private static final float HEAD_PITCH = (float) Math.atan2(1.63 - 1.55, 10.0);

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
    }

    /**
     * The victim is non-local and stands at the given x on the shooter's row, y 5.5. Its health of
     * 100 keeps it alive after the round, so its body damage can still be read. A forward angle of
     * π turns it to face -x, back toward the shooter.
     */
    private static IsoPlayer victim(float x) {
        IsoPlayer v = new IsoPlayer();
        v.local = false;
        v.health = 100f;
        v.setPosition(x, 5.5f, 0);
        v.setForwardAngle(Math.PI);
        return v;
    }

    @Test
    void headShotWoundsTheHeadLocally() throws Exception {
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoPlayer v = victim(12.5f);
        TestGame.shoot(p, HEAD_PITCH);
        assertEquals(BodyPartType.Head.ordinal(), v.getBodyDamage().lastWoundPart);
    }

    @Test
    void thePartRidesInThePacketToTheServer() throws Exception {
        // With client mode and the server confirmation both set, the hit goes into GameClient.sent
        // as an outgoing packet instead of only being applied where it was fired.
        GameClient.client = true;
        BallisticsNetwork.serverConfirmed = true;
        IsoPlayer p = Game.player(2.5f, 5.5f, 0, Game.pistol());
        IsoPlayer v = victim(12.5f);
        TestGame.shoot(p, TestGame.CHEST_PITCH);
        int struck = v.getBodyDamage().lastWoundPart;
        // A chest-height aim can land on either torso part, so both are accepted.
        assertTrue(struck == BodyPartType.Torso_Upper.ordinal() || struck == BodyPartType.Torso_Lower.ordinal(),
                "struck " + struck);
        WeaponHit sent = GameClient.sent.get(0).hits().get(0);
        // The struck part travels inside the first hit of the first sent packet, and decoding it
        // must give back exactly the part wounded locally.
        assertEquals(struck, TargetedWound.decode(sent));

        // the server applies the packet to its own copy of the victim
        GameClient.client = false;
        // A fresh server-side victim is used, so any wound recorded on it afterwards can only come
        // from the packet.
        GameServer.server = true;
        IsoPlayer serverVictim = victim(12.5f);
        PlayerHitPlayerPacket packet = new PlayerHitPlayerPacket(p, serverVictim, Game.pistol(), GameClient.sent.get(0).hits());
        assertTrue(packet.processOnServer(), packet.rejection);
        assertEquals(struck, serverVictim.getBodyDamage().lastWoundPart);
        // A torso part is carried without setting the vanilla head flag.
        assertFalse(sent.isHitHead());
    }

    @Test
    void headFlagAndEncodedPartShareTheByte() {
        WeaponHit hit = new WeaponHit();
        hit.set(1f, 1f, 1f, 0f, 0f, true, false, false, false);
        // The part is encoded into the same byte as the hit flags. Encoding Head leaves the head
        // flag set and the legs flag clear, and decode still returns Head.
        TargetedWound.encode(hit, BodyPartType.Head.ordinal());
        assertTrue(hit.isHitHead());
        assertFalse(hit.isHitLegs());
        assertEquals(BodyPartType.Head.ordinal(), TargetedWound.decode(hit));
        // out-of-range parts are not written
        WeaponHit plain = new WeaponHit();
        TargetedWound.encode(plain, 17);
        // Decoding a hit that never received a part gives -1.
        assertEquals(-1, TargetedWound.decode(plain));
    }
}
