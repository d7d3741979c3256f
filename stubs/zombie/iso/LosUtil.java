// Stand-in for the game's line-of-sight results.
package zombie.iso;

public final class LosUtil {
    public enum TestResults { Clear, ClearThroughOpenDoor, ClearThroughClosedDoor, ClearThroughWindow, Blocked }

    private LosUtil() {
    }
}
