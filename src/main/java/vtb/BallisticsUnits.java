package vtb;

/**
 * Unit bridge: the simulation runs in metres; the game runs in tiles and
 * integer floor levels.
 *
 *   - horizontal: 1 tile = 1 m;
 *   - vertical: 1 level = one storey = {@link #LEVEL_HEIGHT_M} metres.
 */
public final class BallisticsUnits {

    /** Storey height in metres. */
    public static final double LEVEL_HEIGHT_M = 2.4494896;

    public static double tilesToMeters(double tiles) {
        return tiles; // 1 tile = 1 m
    }

    public static double metersToTiles(double meters) {
        return meters;
    }

    /**
     * For example, 2 levels gives 2 * 2.4494896 = 4.8989792 m.
     */
    public static double levelsToMeters(double levels) {
        return levels * LEVEL_HEIGHT_M;
    }

    public static double metersToLevels(double meters) {
        return meters / LEVEL_HEIGHT_M;
    }

    /** Integer floor level that contains the given world height (metres). */
    public static int levelOf(double heightMeters) {
        // Math.floor rather than a plain cast, so heights just below zero land on level -1 instead
        // of 0; for example, -0.1 m gives -1.
        return (int) Math.floor(heightMeters / LEVEL_HEIGHT_M);
    }

    /** World height of the bottom of the given floor level (metres). */
    public static double floorOf(int level) {
        return level * LEVEL_HEIGHT_M;
    }

    private BallisticsUnits() {
    }
}
