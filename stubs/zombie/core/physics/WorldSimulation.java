// Stand-in for the game's physics world: the offset of physics coordinates from world coordinates.
package zombie.core.physics;

public class WorldSimulation {
    public static WorldSimulation instance = new WorldSimulation();

    public float offsetX, offsetY;
}
