/*
 * Finds the closest points between two 3D segments in x, y, u and returns the squared gap between
 * them. The segment parameters s and t go into a caller-supplied array. capsuleEntry reuses that
 * output to estimate where a moving path first comes within a radius of another segment. dist2D2
 * does the same closest-point step for a point and a segment in the XY plane only, and every
 * parameter is clamped to [0,1].
 */
package vtb.collision;

import vtb.V3;

/** Exact closest-distance terms for projectile-capsule contact scheduling. */
public final class SegmentMath {
    /** Fills out[s,t]; returns squared distance between the two segments. */
    public static double closest(V3 s1, V3 e1, V3 s2, V3 e2, double[] out) {
        double dx = e1.x - s1.x;
        double dy = e1.y - s1.y;
        double du = e1.u - s1.u;
        double ex = e2.x - s2.x;
        double ey = e2.y - s2.y;
        double eu = e2.u - s2.u;
        double rx = s1.x - s2.x;
        double ry = s1.y - s2.y;
        double ru = s1.u - s2.u;
        // a and e are the squared lengths of the two segments. A length at or below 1e-12 is
        // treated as a single point.
        double a = dx * dx + dy * dy + du * du;
        double e = ex * ex + ey * ey + eu * eu;
        double f = ex * rx + ey * ry + eu * ru;
        double s, t;
        // Both segments are points, so only their start points are compared.
        if (a <= 1e-12 && e <= 1e-12) {
            s = 0; t = 0;
        } else if (a <= 1e-12) {
            s = 0; t = clamp(f / e);
        } else {
            double c = dx * rx + dy * ry + du * ru;
            if (e <= 1e-12) {
                t = 0; s = clamp(-c / a);
            } else {
                double b = dx * ex + dy * ey + du * eu;
                double den = a * e - b * b;
                // den is zero for parallel segments. In that case s is pinned to 0 and t is taken
                // from that endpoint.
                s = den > 1e-12 ? clamp((b * f - c * e) / den) : 0;
                t = (b * s + f) / e;
                // If t falls outside the second segment, it is clamped to the nearer end, and s is
                // recomputed as the closest point to that end.
                if (t < 0) { t = 0; s = clamp(-c / a); }
                else if (t > 1) { t = 1; s = clamp((b - c) / a); }
            }
        }
        double dx2 = s1.x + dx * s - (s2.x + ex * t);
        double dy2 = s1.y + dy * s - (s2.y + ey * t);
        double du2 = s1.u + du * s - (s2.u + eu * t);
        out[0] = s;
        out[1] = t;
        return dx2 * dx2 + dy2 * dy2 + du2 * du2;
    }

    /** First parameter along p0->p1 at which the projectile comes within radius
     *  of segment c0->c1, or -1 if it never does. */
    public static double capsuleEntry(V3 p0, V3 p1, V3 c0, V3 c1,
                                      double radius, double[] scratch) {
        // The closest parameters land in scratch, and scratch[0] is read below.
        double d2 = closest(p0, p1, c0, c1, scratch);
        if (d2 > radius * radius) return -1;
        double len = p0.dist(p1);
        // A path of near-zero length that is already within radius counts as entering at its
        // start.
        if (len < 1e-9) return 0;
        // Backs off from the closest parameter by the half-chord, converted to path units.
        // Example: p0=(0,0,0), p1=(4,0,0), capsule axis from (2,-1,0) to (2,1,0), radius 1. Then
        // d2=0, s=0.5, len=4, inset=0.25, and the result is 0.25, which is x=1.
        double inset = Math.sqrt(Math.max(0, radius * radius - d2)) / len;
        return Math.max(0, scratch[0] - inset);
    }

    /** Squared XY distance from a point to segment a-b. */
    public static double dist2D2(V3 a, V3 b, double px, double py) {
        double dx = b.x - a.x;
        double dy = b.y - a.y;
        double len2 = dx * dx + dy * dy;
        // A zero-length segment is measured as the point a.
        double t = len2 > 1e-12 ? clamp(((px - a.x) * dx + (py - a.y) * dy) / len2) : 0;
        double cx = a.x + dx * t - px;
        double cy = a.y + dy * t - py;
        return cx * cx + cy * cy;
    }

    static double clamp(double v) {
        return v < 0 ? 0 : (v > 1 ? 1 : v);
    }

    private SegmentMath() {}
}
