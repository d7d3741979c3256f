// Stand-in for the game's server: whether this is a dedicated server.
package zombie.network;

public class GameServer {
    public static boolean server;
}
