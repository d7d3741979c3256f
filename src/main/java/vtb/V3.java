/*
 * Small mutable double vector whose set, normalize and lerp change the receiver and return it for
 * chaining; the third component is named u.
 */
package vtb;

/**
 * Minimal mutable 3-vector with components x, y and u.
 */
public final class V3 {
    public double x, y, u;

    public V3() {}

    public V3(double x, double y, double u) { this.x = x; this.y = y; this.u = u; }

    public V3 set(double x, double y, double u) {
        this.x = x; this.y = y; this.u = u; return this;
    }

    public V3 set(V3 other) { x = other.x; y = other.y; u = other.u; return this; }

    public double length() { return Math.sqrt(x * x + y * y + u * u); }

    public double dot(V3 o) { return x * o.x + y * o.y + u * o.u; }

    public V3 normalize() {
        double len = length();
        // Vectors shorter than 1e-12, the zero vector included, are left unchanged instead of
        // being divided into NaN.
        if (len > 1e-12) { x /= len; y /= len; u /= len; }
        return this;
    }

    public double dist(V3 o) {
        double dx = x - o.x, dy = y - o.y, du = u - o.u;
        return Math.sqrt(dx * dx + dy * dy + du * du);
    }

    /** this = a + (b - a) * t */
    public V3 lerp(V3 a, V3 b, double t) {
        x = a.x + (b.x - a.x) * t;
        y = a.y + (b.y - a.y) * t;
        u = a.u + (b.u - a.u) * t;
        return this;
    }

    /**
     * False if any component is NaN or infinite.
     */
    public boolean finite() {
        return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(u);
    }

    @Override
    public String toString() {
        // Shows three decimals per component, e.g. (1.000, 2.500, 0.000).
        return String.format("(%.3f, %.3f, %.3f)", x, y, u);
    }
}
