/*
 * Tests NPC rounds through the Lua globals. VTB_npcFire returns a shot table with id, pellets and
 * dirs. VTB_npcTick, called once per frame, returns rows for what the rounds met, ending with a
 * done row that carries the shot's id. VTB_npcVisual replays a fired table as rounds that report
 * nothing. The NPC at (2.5, 5.5) faces a zombie at (12.5, 5.5), and spread is 0, so the round
 * flies straight down the row.
 */
package vtb.npc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.Game;
import se.krka.kahlua.vm.KahluaTable;
import vtb.TestGame;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;

/** Job 11: NPC rounds fired, ticked and replayed through the Lua globals. */
class NpcRoundsTest {
    private IsoPlayer npc;
    private IsoZombie zombie;

    @BeforeEach
    void setUp() throws Exception {
        TestGame.reset();
        // no deviation: the round goes where the NPC aims
        TestGame.sandbox("SpreadScale", "0");
        npc = new IsoPlayer();
        npc.npc = true;
        npc.setPosition(2.5f, 5.5f, 0);
        zombie = Game.zombie(12.5f, 5.5f);
    }

    /** Every row the ticks return for about a second. */
    private static List<KahluaTable> tickRows() throws InterruptedException {
        List<KahluaTable> rows = new ArrayList<>();
        for (int frame = 0; frame < 60; frame++) {
            KahluaTable out = (KahluaTable) Game.lua("VTB_npcTick");
            for (int i = 1; out != null && i <= out.len(); i++) rows.add((KahluaTable) out.rawget((double) i));
            Thread.sleep(16);
        }
        return rows;
    }

    @Test
    void firedShotReportsTheZombieThenDone() throws Exception {
        // The last argument is false, so the shot is authoritative; the later case with true there
        // gets no rows.
        KahluaTable shot = (KahluaTable) Game.lua("VTB_npcFire", npc, zombie, 0.0, 0.0, 0.0, Game.pistol(), 0.99, 0.0,
                true, false);
        double id = (Double) shot.rawget("id");
        assertEquals(1.0, shot.rawget("pellets"));
        assertEquals(1, ((KahluaTable) shot.rawget("dirs")).len());

        List<KahluaTable> rows = tickRows();
        // Exactly two rows: the zombie hit and the done row that closes the shot.
        assertEquals(2, rows.size(), rows.toString());
        assertEquals("character", rows.get(0).rawget("kind"));
        assertEquals(zombie, rows.get(0).rawget("character"));
        assertEquals("done", rows.get(1).rawget("kind"));
        assertEquals(id, rows.get(1).rawget("id"));

        // the same table replayed: tracer-only rounds that report nothing
        Game.lua("VTB_npcVisual", shot);
        // The replay puts one round in flight, one for the single pellet of the fired table.
        assertEquals(1, NpcBallistics.INSTANCE.activeCount());
        assertTrue(tickRows().isEmpty());
    }

    @Test
    void aimsAtAPointWithoutATargetAndNeedsACharacterShooter() throws Exception {
        // With no target the NPC aims at the point (12.5, 5.5, 0), where the zombie stands, so the
        // round still meets it.
        KahluaTable shot = (KahluaTable) Game.lua("VTB_npcFire", npc, null, 12.5, 5.5, 0.0, Game.pistol(), 0.99, 0.0,
                null, null);
        List<KahluaTable> rows = tickRows();
        assertEquals("character", rows.get(0).rawget("kind"));
        // The last row carries the id of the shot it closes.
        assertEquals(shot.rawget("id"), rows.get(rows.size() - 1).rawget("id"));

        // A shooter that is not a character returns null, and no shot is made.
        assertNull(Game.lua("VTB_npcFire", "not a character", zombie, 0.0, 0.0, 0.0, Game.pistol(), 0.5, 0.0,
                true, false));
        // a visual-only shot is not authoritative: no rows
        Game.lua("VTB_npcFire", npc, zombie, 0.0, 0.0, 0.0, Game.pistol(), 0.99, 0.0, true, true);
        assertTrue(tickRows().isEmpty());
    }
}
