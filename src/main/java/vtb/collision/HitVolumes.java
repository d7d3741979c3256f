package vtb.collision;

import vtb.V3;

/**
 * The shape a character presents to one projectile: a set of capsules.
 *
 * <p>The arrays are allocated once and reused, so building a shape allocates
 * nothing.</p>
 */
public final class HitVolumes {
    /**
     * Types are bit positions in a long and must stay below 64.
     */
    public static final int PELVIS = 0;
    public static final int SPINE = 1;
    public static final int HEAD = 2;
    public static final int L_UPPER_LEG = 3;
    public static final int L_LOWER_LEG = 4;
    public static final int R_UPPER_LEG = 5;
    public static final int R_LOWER_LEG = 6;
    public static final int L_UPPER_ARM = 7;
    public static final int L_LOWER_ARM = 8;
    public static final int R_UPPER_ARM = 9;
    public static final int R_LOWER_ARM = 10;

    /** Capacity in capsules. */
    public static final int MAX = 16;

    /*
     * Damage types, also used as bit positions in removeMissing's mask.
     */
    public static final int T_HAND_L = 0;
    public static final int T_HAND_R = 1;
    public static final int T_FOREARM_L = 2;
    public static final int T_FOREARM_R = 3;
    public static final int T_UPPERARM_L = 4;
    public static final int T_UPPERARM_R = 5;
    public static final int T_TORSO_UPPER = 6;
    public static final int T_TORSO_LOWER = 7;
    public static final int T_HEAD = 8;
    public static final int T_NECK = 9;

    public static final int T_GROIN = 10;
    public static final int T_UPPERLEG_L = 11;
    public static final int T_UPPERLEG_R = 12;
    public static final int T_LOWERLEG_L = 13;
    public static final int T_LOWERLEG_R = 14;
    public static final int T_FOOT_L = 15;
    public static final int T_FOOT_R = 16;

    /**
     * These are parallel arrays: index i across a, b, r, part, typeA, typeB and split is one
     * capsule. Only 0..count-1 hold current data; later slots keep stale values.
     */
    public final V3[] a = new V3[MAX];
    public final V3[] b = new V3[MAX];
    public final double[] r = new double[MAX];
    /** Part constant of each capsule. */
    public final int[] part = new int[MAX];
    /** Damage type at the A end. */
    public final int[] typeA = new int[MAX];
    /** Damage type at the B end. Equals typeA for most capsules. */
    public final int[] typeB = new int[MAX];
    /**
     * Where along the segment the types change, as a fraction measured from A
     * towards B.
     */
    public final double[] split = new double[MAX];
    public int count;

    /** Scratch for {@link SegmentMath#capsuleEntry}. */
    private final double[] tmp = new double[2];
    /**
     * Scratch fields tmp and far mean test and exitPoint must not run on one instance from two
     * threads at once.
     */
    private final V3 far = new V3();

    /** Which capsule the last {@link #test} reported, or -1. */
    public int lastIndex = -1;

    public HitVolumes() {
        for (int i = 0; i < MAX; i++) {
            a[i] = new V3();
            b[i] = new V3();
        }
    }

    public void clear() {
        count = 0;
    }

    /** Turns everything around the vertical axis at ({@code cx}, {@code cy}). */
    public void rotateAbout(double cx, double cy, double rad) {
        if (rad == 0.0) {
            return;
        }
        // A positive rad turns +x toward +y: (cx + 1, cy) at pi/2 goes to (cx, cy + 1). Heights
        // and radii are unchanged.
        double cos = Math.cos(rad);
        double sin = Math.sin(rad);
        for (int i = 0; i < count; i++) {
            rotate(a[i], cx, cy, cos, sin);
            rotate(b[i], cx, cy, cos, sin);
        }
    }

    private static void rotate(V3 v, double cx, double cy, double cos, double sin) {
        double dx = v.x - cx;
        double dy = v.y - cy;
        v.x = cx + dx * cos - dy * sin;
        v.y = cy + dx * sin + dy * cos;
    }

    /** Moves everything. */
    public void translate(double dx, double dy, double dz) {
        if (dx == 0.0 && dy == 0.0 && dz == 0.0) {
            return;
        }
        for (int i = 0; i < count; i++) {
            a[i].set(a[i].x + dx, a[i].y + dy, a[i].u + dz);
            b[i].set(b[i].x + dx, b[i].y + dy, b[i].u + dz);
        }
    }

    public void add(double ax, double ay, double az, double bx, double by, double bz,
                    double radius, int part) {
        // defaultType gives both ends the same type, with split 0.
        int type = defaultType(part);
        add(ax, ay, az, bx, by, bz, radius, part, type, type, 0.0);
    }

    public void add(double ax, double ay, double az, double bx, double by, double bz,
                    double radius, int part, int typeA, int typeB, double split) {
        // A full shape ignores further adds without any signal.
        if (count >= MAX) {
            return;
        }
        a[count].set(ax, ay, az);
        b[count].set(bx, by, bz);
        r[count] = radius;
        this.part[count] = part;
        this.typeA[count] = typeA;
        this.typeB[count] = typeB;
        this.split[count] = split;
        count++;
    }

    public void add(V3 a, V3 b, double radius, int part) {
        add(a.x, a.y, a.u, b.x, b.y, b.u, radius, part);
    }

    public void add(V3 a, V3 b, double radius, int part, int type) {
        add(a.x, a.y, a.u, b.x, b.y, b.u, radius, part, type, type, 0.0);
    }

    /**
     * Drops capsules whose damage types are both set in {@code missing}, a bit
     * mask indexed by type. A capsule missing only one end takes the other
     * end's type there.
     */
    public void removeMissing(long missing) {
        if (missing == 0L) {
            return;
        }
        // The array is compacted in place with capsule order kept, so the tie rule in test favours
        // the same capsules. For example, a lower leg with typeA T_FOOT_L and typeB T_LOWERLEG_L,
        // with only the foot bit set, stays with both ends T_LOWERLEG_L.
        int kept = 0;
        for (int i = 0; i < count; i++) {
            // Java masks a long shift to its low six bits, so a type of 64 or more would test the
            // same bit as type minus 64. Negative types never count as missing.
            boolean missingA = typeA[i] >= 0 && (missing & 1L << typeA[i]) != 0L;
            boolean missingB = typeB[i] >= 0 && (missing & 1L << typeB[i]) != 0L;
            if (missingA && missingB) {
                continue;
            }
            // Until a capsule has been dropped each one is already in place, and only a missing
            // end's type needs rewriting.
            if (kept != i) {
                a[kept].set(a[i]);
                b[kept].set(b[i]);
                r[kept] = r[i];
                part[kept] = part[i];
                typeA[kept] = missingA ? typeB[i] : typeA[i];
                typeB[kept] = missingB ? typeA[i] : typeB[i];
                split[kept] = split[i];
            } else if (missingA) {
                typeA[kept] = typeB[i];
            } else if (missingB) {
                typeB[kept] = typeA[i];
            }
            kept++;
        }
        count = kept;
    }

    /** The damage type a part gets when none is given. */
    public static int defaultType(int part) {
        // Unknown parts fall to T_TORSO_UPPER.
        switch (part) {
            case PELVIS:
                return T_TORSO_LOWER;
            case SPINE:
                return T_TORSO_UPPER;
            case HEAD:
                return T_HEAD;
            case L_UPPER_LEG:
                return T_UPPERLEG_L;
            case L_LOWER_LEG:
                return T_LOWERLEG_L;
            case R_UPPER_LEG:
                return T_UPPERLEG_R;
            case R_LOWER_LEG:
                return T_LOWERLEG_R;
            case L_UPPER_ARM:
                return T_UPPERARM_L;
            case L_LOWER_ARM:
                return T_FOREARM_L;
            case R_UPPER_ARM:
                return T_UPPERARM_R;
            case R_LOWER_ARM:
                return T_FOREARM_R;
            default:
                return T_TORSO_UPPER;
        }
    }

    /**
     * Tests the segment from {@code start} to {@code end}. Returns the nearest
     * entry fraction, or -1 for no hit. On a hit, writes the part to
     * {@code out[0]} and, when {@code out} has room, the damage type to
     * {@code out[1]}. Sets {@link #lastIndex}.
     */
    public double test(V3 start, V3 end, int[] out) {
        double best = -1.0;
        int win = -1;
        for (int i = 0; i < count; i++) {
            double t = SegmentMath.capsuleEntry(start, end, a[i], b[i], r[i], tmp);
            if (t < 0.0) {
                continue;
            }
            // Nearest entry wins; on a tie the earlier capsule is kept.
            if (best < 0.0 || t < best) {
                best = t;
                win = i;
                // out[0] is written on each closer hit, so a miss leaves out untouched. out needs
                // at least one element whenever any capsule can be hit.
                out[0] = part[i];
            }
        }
        lastIndex = win;
        // The type is resolved only for the winner, and only if out has a second slot.
        if (win >= 0 && out.length > 1) {
            out[1] = typeAt(win, start, end, best);
        }
        return best;
    }

    /**
     * The exit of capsule {@code index} along a ray from {@code entry} in
     * direction ({@code dx}, {@code dy}, {@code dz}), found by casting back from
     * beyond the capsule. Returns {@code false} for an invalid index, no
     * crossing, or an exit within 1 mm of the entry.
     */
    public boolean exitPoint(int index, V3 entry, double dx, double dy, double dz, V3 out) {
        if (index < 0 || index >= count) {
            return false;
        }
        // For a unit direction, no chord of the capsule is longer than its axis plus its diameter,
        // so this point lies past the exit. For example, a 0.40 axis with radius 0.10 casts 0.65.
        double len = a[index].dist(b[index]) + 2.0 * r[index] + 0.05;
        far.set(entry.x + dx * len, entry.y + dy * len, entry.u + dz * len);
        // Casting back from beyond meets the exit first. t is a fraction of far-to-entry, hence
        // the lerp from far.
        double t = SegmentMath.capsuleEntry(far, entry, a[index], b[index],
                                            r[index], tmp);
        if (t < 0.0) {
            return false;
        }
        out.lerp(far, entry, t);
        // A gap under 1 mm means the ray only grazed the capsule.
        return out.dist(entry) > 0.001;
    }

    private int typeAt(int index, V3 start, V3 end, double t) {
        if (typeA[index] == typeB[index]) {
            return typeA[index];
        }

        double px = start.x + (end.x - start.x) * t;
        double py = start.y + (end.y - start.y) * t;
        double pz = start.u + (end.u - start.u) * t;
        double ax = b[index].x - a[index].x;
        double ay = b[index].y - a[index].y;
        double az = b[index].u - a[index].u;
        double den = ax * ax + ay * ay + az * az;
        // Degenerate capsule: treat the hit as lying at A.
        double f = den < 1e-12
                ? 0.0
                : (((px - a[index].x) * ax
                        + (py - a[index].y) * ay
                        + (pz - a[index].u) * az) / den);
        // f is the hit's projection on A to B as a fraction and falls below 0 or above 1 on the
        // end caps. For example, the standing lower leg runs from z + 0.05 to z + 0.47 with split
        // 0.20, so hits below about z + 0.134 are foot.
        return f >= split[index] ? typeB[index] : typeA[index];
    }

    /** Standing stance: head, torso, abdomen and two legs. */
    public void standing(double x, double y, double z, double fx, double fy) {
        clear();

        double legSide = 0.12;
        // The side offset is the facing turned a quarter toward +y, times 0.12. Facing (1, 0) puts
        // the left leg at y + 0.12 and the right at y - 0.12.
        double sideX = -fy * legSide;
        double sideY = fx * legSide;
        double hipZ = z + 0.86;

        // Head.
        add(x, y, z + 1.55, x, y, z + 1.72, 0.12, HEAD);

        // Torso.
        add(x, y, z + 1.05, x, y, z + 1.42, 0.19, SPINE);
        // Abdomen / groin.
        add(x, y, z + 0.88, x, y, z + 1.02, 0.18, PELVIS, T_GROIN, T_TORSO_LOWER, 0.35);

        // Legs, each down to the boot sole.
        add(x + sideX, y + sideY, z + 0.48, x + sideX, y + sideY, hipZ, 0.09, L_UPPER_LEG);
        // The foot type covers the bottom 20% of the lower leg, from z + 0.05 up to about z +
        // 0.134.
        add(x + sideX, y + sideY, z + 0.05, x + sideX, y + sideY, z + 0.47, 0.07, L_LOWER_LEG, T_FOOT_L, T_LOWERLEG_L, 0.20);
        add(x - sideX, y - sideY, z + 0.48, x - sideX, y - sideY, hipZ, 0.09, R_UPPER_LEG);
        add(x - sideX, y - sideY, z + 0.05, x - sideX, y - sideY, z + 0.47, 0.07, R_LOWER_LEG, T_FOOT_R, T_LOWERLEG_R, 0.20);
    }

    /** Lying stance: long axis along (fx, fy), head forward. */
    public void lying(double x, double y, double z, double fx, double fy) {
        clear();
        // Facing (1, 0) at the origin gives the head x 0.65 to 0.85, spine 0.05 to 0.55, pelvis
        // -0.15 to 0.05, and legs -0.95 to -0.15.
        add(x + fx * 0.65, y + fy * 0.65, z + 0.15, x + fx * 0.85, y + fy * 0.85, z + 0.15, 0.12, HEAD);
        add(x + fx * 0.05, y + fy * 0.05, z + 0.15, x + fx * 0.55, y + fy * 0.55, z + 0.15, 0.18, SPINE);
        add(x - fx * 0.15, y - fy * 0.15, z + 0.15, x + fx * 0.05, y + fy * 0.05, z + 0.15, 0.17, PELVIS);
        // A single capsule typed L_UPPER_LEG stands for both legs.
        add(x - fx * 0.95, y - fy * 0.95, z + 0.10, x - fx * 0.15, y - fy * 0.15, z + 0.10, 0.12, L_UPPER_LEG);
    }

    /** Four-legged stance: one long torso capsule and a head ahead of it. */
    public void animal(double x, double y, double z, double fx, double fy, double size) {
        clear();
        // Size scales length, height and radii, but the head's forward offsets of 0.15 and 0.30
        // are fixed. With size 1 the torso runs 0.55 either side at height 0.55.
        double half = 0.55 * size;
        double up = 0.55 * size;
        // Torso, then the head just ahead of it and slightly higher.
        add(x - fx * half, y - fy * half, z + up, x + fx * half, y + fy * half, z + up, 0.25 * size, SPINE);
        add(x + fx * (half + 0.15), y + fy * (half + 0.15), z + up + 0.15 * size,
                x + fx * (half + 0.30), y + fy * (half + 0.30), z + up + 0.20 * size, 0.13 * size, HEAD);
    }
}
