package vtb.projectile;

/** Splitmix64 generator seeded from (shooter, shot seq). */
public final class ShotRandom {
    private long state;
    private double spare;
    private boolean hasSpare;

    public ShotRandom seed(long shooter, long shotSeq) {
        // The same (shooter, shotSeq) pair always yields the same next, uniform and gaussian
        // sequence.
        state = shooter * 0x9E3779B97F4A7C15L ^ (shotSeq + 0x632BE59BD9B4E019L);
        hasSpare = false;
        next();
        return this;
    }

    public long next() {
        long z = state += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    public double uniform() {
        // The top 53 bits are scaled into [0, 1), so 1.0 is never returned.
        return (next() >>> 11) * 0x1.0p-53;
    }

    /** Box-Muller normal clamped to [-3, 3]; the second value is cached. */
    public double gaussian() {
        double value;
        if (hasSpare) {
            hasSpare = false;
            value = spare;
        } else {
            // The floor keeps the log finite when uniform returns 0; the largest raw magnitude is
            // then about 7.4 before the clamp.
            double u = Math.max(1.0e-12, uniform());
            double v = uniform();
            double mul = Math.sqrt(-2.0 * Math.log(u));
            value = mul * Math.cos(Math.PI * 2.0 * v);
            spare = mul * Math.sin(Math.PI * 2.0 * v);
            hasSpare = true;
        }
        return Math.max(-3.0, Math.min(3.0, value));
    }

    /** Uniform point in a disk of the given radius. Writes dx, dy into out. */
    public void cone(double maxRadius, double[] out) {
        // The square root spreads points evenly over the disk's area; a draw of 0.25 lands at half
        // the radius.
        double r = Math.sqrt(uniform()) * maxRadius;
        double a = uniform() * Math.PI * 2.0;
        out[0] = r * Math.cos(a);
        out[1] = r * Math.sin(a);
    }
}
