// Stand-in for the game's clock: whether the game is paused.
package zombie;

public class GameTime {
    public static boolean paused;

    public static boolean isGamePaused() {
        return paused;
    }
}
