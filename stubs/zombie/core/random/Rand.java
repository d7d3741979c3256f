// Stand-in for the game's random numbers.
package zombie.core.random;

import java.util.Random;

public final class Rand {
    public static Random random = new Random();

    /** 0 (inclusive) to max (exclusive); 0 for max <= 0. */
    public static int Next(int max) {
        return max <= 0 ? 0 : random.nextInt(max);
    }

    public static float Next(float min, float max) {
        return min + random.nextFloat() * (max - min);
    }

    private Rand() {
    }
}
