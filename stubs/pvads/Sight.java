// Stand-in for the sight mod (pvads.Sight): while the host raises the sight, ray() reports its origin
// (x, y, height in metres), forward direction and zero distance.
package pvads;

public final class Sight {
    public static boolean raised;
    public static final double[] current = new double[7];

    public static boolean ray(double[] out) {
        if (!raised) return false;
        System.arraycopy(current, 0, out, 0, Math.min(out.length, current.length));
        return true;
    }

    private Sight() {
    }
}
