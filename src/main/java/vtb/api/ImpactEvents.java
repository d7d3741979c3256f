/*
 * Reports confirmed ballistic impacts to registered listeners through one reused Impact record.
 * begin() resets the shared record and gives it a fresh id. The caller fills it in, then calls
 * applying() so current() exposes it while damage is applied, and applied() ends that scope.
 * fire() also ends the scope, then passes the record to every listener with the phase given.
 */
package vtb.api;

import java.util.concurrent.CopyOnWriteArrayList;

import vtb.Log;
import vtb.combat.TargetedWound;

import zombie.characters.IsoGameCharacter;
import zombie.inventory.types.HandWeapon;

public final class ImpactEvents {
    public interface Listener { void onConfirmedBallisticImpact(Impact impact); }

    /**
     * applying() writes PHASE_APPLYING into Impact.phase; fire() writes whichever phase its caller
     * passes.
     */
    public static final int PHASE_APPLYING = 0, PHASE_APPLIED = 1, PHASE_REPORTED = 2;

    /**
     * Every begin() returns this same instance, so a listener that keeps a reference sees it reset
     * by the next impact.
     */
    public static final class Impact {
        public int phase;
        public long impactId;
        public IsoGameCharacter shooter, target;
        public HandWeapon weapon;
        public long shotSeq;
        public int pellet, pelletCount;
        public int ragdollPart = -1;    // -1 when no ragdoll part was hit
        public int bodyPartType = -1;   // vanilla body-part ordinal; -1 when none

        public double hitX, hitY, hitU, dirX, dirY, dirU;   // hit point and motion direction
        public boolean hasCapsuleExit; // whether the capsuleExit fields are set
        public double capsuleExitX, capsuleExitY, capsuleExitU;

        public double speedRatio, muzzleSpeed, speed, energyJoules, massGrams; public String category;
        public int penetrationBudget; public boolean pierced, penetrates;
        public float damageRolled = Float.NaN;  // NaN until rolled
        public float damageApplied = Float.NaN;  // NaN until applied
        public boolean killed;
        public boolean npc;

        /**
         * Resets every field except impactId, which begin() assigns right after; pelletCount
         * returns to 1, not 0.
         */
        void clear() { phase = PHASE_APPLYING; shooter = target = null; weapon = null;
            shotSeq = 0L; pellet = 0; pelletCount = 1; ragdollPart = -1; bodyPartType = -1; hitX = hitY = hitU =
                    dirX = dirY = dirU = 0; hasCapsuleExit = false; capsuleExitX = capsuleExitY = capsuleExitU = 0;
            speedRatio = muzzleSpeed = speed = energyJoules = massGrams = 0; category = null;
            penetrationBudget = 0; pierced = penetrates = false;
            damageRolled = Float.NaN; damageApplied = Float.NaN; killed = npc = false; }
    }

    /**
     * Copy-on-write, so a listener that adds or removes listeners during fire() leaves the loop
     * already running unchanged.
     */
    private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static final Impact SCRATCH = new Impact();
    /**
     * Ids start at 1 and grow by one for each begin().
     */
    private static long nextId = 1L;
    private static Impact current;
    private static volatile boolean zombiePartEncoding;
    private ImpactEvents() {}

    /**
     * Null and already-registered listeners are ignored, so a listener added twice is still called
     * once per fire().
     */
    public static void addListener(Listener l) { if (l != null && !LISTENERS.contains(l)) LISTENERS.add(l); }
    public static void removeListener(Listener l) { LISTENERS.remove(l); }
    public static boolean hasListeners() { return !LISTENERS.isEmpty(); }

    /** The impact being applied, or null outside the applying scope. */
    public static Impact current() { return current; }

    /**
     * Once set, nothing here clears the flag.
     */
    public static void requestZombiePartEncoding() { zombiePartEncoding = true; }
    public static boolean zombiePartEncodingRequested() { return zombiePartEncoding; }
    public static int decodeBodyPartType(Object wire) { return TargetedWound.decode(wire); }

    /** Resets and returns the shared scratch impact with a fresh id. */
    public static Impact begin() { SCRATCH.clear(); SCRATCH.impactId = nextId++; return SCRATCH; }
    public static void applying(Impact i) { i.phase = PHASE_APPLYING; current = i; }
    public static void applied() { current = null; }

    /** Dispatches to listeners with the given phase; a throwing listener is logged once and skipped. */
    public static void fire(Impact impact, int phase) {
        // current is cleared before the empty check, so fire() ends the applying scope even with
        // no listeners; phase is written only when there are listeners.
        current = null; if (LISTENERS.isEmpty()) return; impact.phase = phase;
        for (Listener l : LISTENERS) {
            // Catching Throwable keeps one failing listener from stopping the rest; the log key is
            // the listener's class name.
            try { l.onConfirmedBallisticImpact(impact); }
            catch (Throwable e) { Log.errorOnce("impact listener " + l.getClass().getName(), e); }
        }
    }
}
