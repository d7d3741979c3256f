/*
 * Tests WorldCollision.trace on small grids built with Game.newWorld. Most traces run along the
 * row y = 5.5 from x = 2.5 to 15.5 at a chosen height. Each case places one feature on tile (8, 5)
 * or nearby and checks what the trace reports: the hit kind, the point, the normal and the tile.
 * Windows that a round passes through are not hits; they are collected in a Crossings object.
 */
package vtb.collision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import host.Game;
import vtb.V3;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoObject;
import zombie.iso.objects.IsoWindow;

/** The tile tracer over the game grid: what stops a round and what lets it through. */
class WorldCollisionTest {
    /**
     * The trace height used as chest height, above the fence and the low furniture placed in these
     * tests.
     */
    private static final double CHEST = 1.3;

    /**
     * Marks the hit as HIT_NONE whenever trace returns false, so callers can judge a trace by its
     * kind alone.
     */
    private static WorldCollision.Hit trace(double x0, double x1, double height, WorldCollision.Crossings crossings) {
        WorldCollision.Hit hit = new WorldCollision.Hit();
        boolean any = WorldCollision.trace(new V3(x0, 5.5, height), new V3(x1, 5.5, height), new PzWorld().bind(), hit,
                crossings);
        if (!any) hit.kind = WorldCollision.HIT_NONE;
        return hit;
    }

    @Test
    void wallStopsAtItsEdgeAndWindowIsCrossed() {
        Game.newWorld(0, 0, 20, 10);
        // Puts a wall object on an edge of tile (8, 5), the edge the row meets at x = 8.
        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.WALL, new IsoObject("walls_exterior_house_01_0", null));
        WorldCollision.Hit hit = trace(2.5, 15.5, CHEST, null);
        assertEquals(WorldCollision.HIT_WALL, hit.kind);
        // The round stops at x = 8.0, the tile edge. The normal of -1 on x points back toward the
        // shooter coming from lower x.
        assertEquals(8.0, hit.point.x, 1e-9);
        assertEquals(-1.0, hit.nx);

        Game.newWorld(0, 0, 20, 10);
        IsoWindow window = new IsoWindow();
        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.WINDOW, window);
        // Crossings collects each window the round passes through without stopping.
        WorldCollision.Crossings crossings = new WorldCollision.Crossings();
        assertEquals(WorldCollision.HIT_NONE, trace(2.5, 15.5, CHEST, crossings).kind);
        assertEquals(1, crossings.count);
        assertEquals(window, crossings.window[0]);
        // below the sill the window's wall stops the round
        assertEquals(WorldCollision.HIT_WALL, trace(2.5, 15.5, 0.5, null).kind);
    }

    @Test
    void floorBelowAndCeilingAboveStopADescendingAndARisingRound() {
        Game.newWorld(0, 0, 20, 10);
        WorldCollision.Hit hit = new WorldCollision.Hit();
        // The round falls from 1.3 to -1.0 between x 2.5 and 6.5 over an empty grid, so the ground
        // at height 0 stops it.
        assertTrue(WorldCollision.trace(new V3(2.5, 5.5, 1.3), new V3(6.5, 5.5, -1.0), new PzWorld().bind(), hit, null));
        assertEquals(WorldCollision.HIT_FLOOR, hit.kind);
        assertEquals(0.0, hit.point.u, 1e-9);

        // Adds a level-1 floor tile above (4, 5). The rising round meets its underside and reports
        // it as a ceiling hit in tile 4.
        Game.square(4, 5).getCell().getOrCreateGridSquare(4, 5, 1).setFloor("floors_interior_tilesandwood_01_0");
        assertTrue(WorldCollision.trace(new V3(2.5, 5.5, 1.3), new V3(6.5, 5.5, 4.0), new PzWorld().bind(), hit, null));
        assertEquals(WorldCollision.HIT_CEILING, hit.kind);
        assertEquals(4, hit.tileX);
    }

    @Test
    void lowFenceStopsOnlyBelowItsTop() {
        Game.newWorld(0, 0, 20, 10);
        Game.square(8, 5).addEdge(false, IsoGridSquare.Edge.FENCE, new IsoObject("fencing_01_0", null));
        // A round at 0.5 is below the fence top and is stopped; at chest height it passes.
        assertEquals(WorldCollision.HIT_LOW, trace(2.5, 15.5, 0.5, null).kind);
        assertFalse(trace(2.5, 15.5, CHEST, null).kind != WorldCollision.HIT_NONE);
    }

    @Test
    void treeAndFurnitureAreHitInsideTheirTile() {
        Game.newWorld(0, 0, 20, 10);
        Game.square(8, 5).setTree();
        WorldCollision.Hit hit = trace(2.5, 15.5, CHEST, null);
        assertEquals(WorldCollision.HIT_TREE, hit.kind);
        // The tree is hit 0.18 before the centre of tile 8 at x = 8.5, which is 8.32.
        assertEquals(8.5 - 0.18, hit.point.x, 1e-9);

        Game.newWorld(0, 0, 20, 10);
        Game.square(8, 5).addFurniture("furniture_shelving_01_0", false);
        // At 0.5 the shelving stops the round inside its own tile.
        assertEquals(WorldCollision.HIT_FURNITURE, trace(2.5, 15.5, 0.5, null).kind);
        // a low piece is cleared above its height
        assertTrue(trace(2.5, 15.5, CHEST, null).kind == WorldCollision.HIT_NONE);
    }
}
