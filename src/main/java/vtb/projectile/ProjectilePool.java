/*
 * Recycles projectiles and shot groups through two LIFO free lists, and resets objects both when
 * they are freed and when they are obtained, so pooled objects drop their character and group
 * references.
 */
package vtb.projectile;

import java.util.ArrayDeque;

/** Free-lists for projectiles and shot groups. */
public final class ProjectilePool {
    private static final int MAX_POOLED = 2048;

    private final ArrayDeque<BallisticProjectile> projectiles = new ArrayDeque<>();
    private final ArrayDeque<ShotGroup> groups = new ArrayDeque<>();

    public BallisticProjectile obtain() {
        BallisticProjectile p = projectiles.pollLast();
        if (p == null) p = new BallisticProjectile();
        p.reset();
        // Set only after reset, because reset clears the alive flag.
        p.alive = true;
        return p;
    }

    public void free(BallisticProjectile p) {
        p.reset();
        // Once 2048 projectiles (or 256 groups) are queued, further freed objects are not kept and
        // are left to the garbage collector.
        if (projectiles.size() < MAX_POOLED) projectiles.addLast(p);
    }

    public ShotGroup obtainGroup() {
        ShotGroup g = groups.pollLast();
        if (g == null) g = new ShotGroup();
        g.reset();
        return g;
    }

    public void freeGroup(ShotGroup g) {
        g.reset();
        if (groups.size() < 256) groups.addLast(g);
    }
}
