/*
 * Collects the outcome of one trigger pull. A pellet counter decides when the group is finished,
 * and hits are bucketed per distinct target in parallel arrays indexed by slot. Each slot keeps
 * its hit list plus sticky critical and helmet-fall flags.
 */
package vtb.projectile;

import java.util.ArrayList;

import vtb.weapon.BallisticProfile;

import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoObject;
import zombie.network.fields.hit.TracerInfo;
import zombie.network.fields.hit.WeaponHit;

/** A shot group: the projectiles of one trigger pull, with the hits they
 *  collected grouped per target (up to MAX_TARGETS targets). */
public final class ShotGroup {
    public static final int MAX_TARGETS = 12;

    public long seq;
    public byte shotId;
    public IsoPlayer shooter;
    public HandWeapon weapon;
    public BallisticProfile profile;
    public int pelletsAlive;
    public long firedNanos;
    public long seenNanos;
    public boolean test;
    public boolean tracer;

    public int characterHits;

    public boolean conditionHit;

    /** XP already awarded for this group. */
    public boolean xpAwarded;

    public final IsoObject[] targets = new IsoObject[MAX_TARGETS];
    @SuppressWarnings("unchecked")
    public final ArrayList<WeaponHit>[] hits = new ArrayList[MAX_TARGETS];
    public final boolean[] crit = new boolean[MAX_TARGETS];
    public final boolean[] helmetFall = new boolean[MAX_TARGETS];
    public int targetCount;

    /** Tracer data for this group, at most 8 entries. */
    public final ArrayList<TracerInfo> tracers = new ArrayList<>(8);

    /**
     * Each slot's list is created once here, and reset only clears it, so pooled groups reuse the
     * same lists.
     */
    public ShotGroup() {
        for (int i = 0; i < MAX_TARGETS; i++) hits[i] = new ArrayList<>(4);
    }

    public void reset() {
        shooter = null;
        weapon = null;
        profile = null;
        pelletsAlive = 0;
        seenNanos = 0;
        test = false;
        tracer = false;
        characterHits = 0;
        conditionHit = false;
        xpAwarded = false;
        // Only slots below targetCount can hold data, because addHit fills them in order. seq,
        // shotId and firedNanos are left untouched by reset.
        for (int i = 0; i < targetCount; i++) {
            targets[i] = null;
            hits[i].clear();
            crit[i] = false;
            helmetFall[i] = false;
        }
        targetCount = 0;
        tracers.clear();
    }

    /**
     * Targets match by reference, not equals. A repeat hit appends to that slot and ORs the flags,
     * so one critical hit marks the slot critical. With 12 targets already recorded, hits on a new
     * target are dropped.
     */
    public void addHit(IsoObject target, WeaponHit hit, boolean critical, boolean helmetFell) {
        for (int i = 0; i < targetCount; i++) {
            if (targets[i] == target) {
                hits[i].add(hit);
                crit[i] |= critical;
                helmetFall[i] |= helmetFell;
                return;
            }
        }
        if (targetCount >= MAX_TARGETS) return;
        targets[targetCount] = target;
        hits[targetCount].add(hit);
        crit[targetCount] = critical;
        helmetFall[targetCount] = helmetFell;
        targetCount++;
    }

    public void addTracer(TracerInfo info) {
        if (tracers.size() < 8) tracers.add(info);
    }

    /**
     * Zero or negative both count as finished, so decrementing past zero still reads as complete.
     */
    public boolean complete() {
        return pelletsAlive <= 0;
    }
}
