/*
 * Looks up private CombatManager methods and fields by reflection once in init and keeps them in
 * static handles, with public flags telling callers which paths exist. Each port checks its flag
 * or handle, then invokes on the CombatManager singleton. A missing handle or a failed call is
 * logged and turned into a neutral result (false, NaN or nothing), so the caller falls back to its
 * own logic. Until init runs, every handle is null and every flag false, so every port returns its
 * fallback.
 */
package vtb.combat;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import vtb.Log;

import zombie.CombatManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.combat.ShotDirection;
import zombie.core.physics.RagdollBodyPart;
import zombie.inventory.types.HandWeapon;

/**
 * Reflective call ports into {@code zombie.CombatManager}: targeted body part hits, hit-location
 * damage, the hit-result sound parameter and the pending object-hit state. Every port is resolved
 * once by name and parameter types, and every call site treats a failure as non-fatal.
 */
public final class VanillaCombat {
    /**
     * Each handle stays null when find could not resolve it; the ports check that before invoking.
     */
    private static Method processTargetedHit;
    private static Method calculateShotDirection;
    private static Method applyRangeHitLocationDamage;
    private static Method setUsePhysicHitReaction;
    private static Method setParameterCharacterHitResult;
    /**
     * Set in init from the handles, so reading these flags before init gives false.
     */
    public static boolean targetedHits;
    public static boolean locationDamage;
    private static Field objHit;
    private static Field treeHit;
    private static Field hitOnlyTree;
    /**
     * True only when all three fields were found and made accessible.
     */
    public static boolean objectHitControl;

    private VanillaCombat() {
    }

    public static void init() {
        Class<?> manager = CombatManager.class;
        // getDeclaredMethod needs the exact parameter types and only sees methods declared on
        // CombatManager itself, not inherited ones.
        processTargetedHit = find(manager, "processTargetedHit",
                HandWeapon.class, IsoGameCharacter.class, IsoGameCharacter.class,
                RagdollBodyPart.class, ShotDirection.class);
        calculateShotDirection = find(manager, "calculateShotDirection",
                IsoGameCharacter.class, IsoGameCharacter.class);
        applyRangeHitLocationDamage = find(manager, "applyRangeHitLocationDamage",
                IsoGameCharacter.class, HandWeapon.class, int.class, float.class);
        setUsePhysicHitReaction = find(manager, "setUsePhysicHitReaction",
                HandWeapon.class, IsoGameCharacter.class);
        setParameterCharacterHitResult = find(manager, "setParameterCharacterHitResult",
                IsoGameCharacter.class, IsoZombie.class, long.class);
        // the pending object/tree hit state that clearObjectHitState resets
        try {
            objHit = manager.getDeclaredField("objHit");
            treeHit = manager.getDeclaredField("treeHit");
            hitOnlyTree = manager.getDeclaredField("hitOnlyTree");
            objHit.setAccessible(true);
            treeHit.setAccessible(true);
            hitOnlyTree.setAccessible(true);
            // Reached only after all three lookups and setAccessible calls succeed, so
            // clearObjectHitState never works on a partly resolved set.
            objectHitControl = true;
        } catch (NoSuchFieldException | SecurityException e) {
            objectHitControl = false;
            Log.error("CombatManager.objHit/treeHit/hitOnlyTree not found; ballistics cannot safely replace firearm hits", e);
        }
        // The targeted call needs both handles because processTargetedHit takes the direction
        // returned by calculateShotDirection as its last argument. setUsePhysicHitReaction and
        // setParameterCharacterHitResult are not in any flag; their ports check the handles
        // directly.
        targetedHits = processTargetedHit != null && calculateShotDirection != null;
        locationDamage = applyRangeHitLocationDamage != null;
        Log.info("Vanilla hit pipeline: targeted body parts " + (targetedHits ? "available"
                : "UNAVAILABLE (random vanilla body part)") + ", hit-location damage "
                + (locationDamage ? "available" : "UNAVAILABLE (fallback multipliers)"));
    }

    /**
     * Returns null instead of throwing, so one missing method does not stop init from resolving
     * the others.
     */
    private static Method find(Class<?> cls, String name, Class<?>... params) {
        try {
            Method m = cls.getDeclaredMethod(name, params);
            m.setAccessible(true);
            return m;
        } catch (NoSuchMethodException | SecurityException e) {
            Log.warn("CombatManager." + name + " not found (" + e + ")");
            return null;
        }
    }

    /**
     * Clears CombatManager's pending object/tree hit.
     * Returns whether the state was actually cleared.
     */
    public static boolean clearObjectHitState() {
        if (!objectHitControl) {
            return false;
        }
        try {
            CombatManager combat = CombatManager.getInstance();
            // Resets the pending hit: both object references go to null and the tree-only flag to
            // false.
            objHit.set(combat, null);
            treeHit.set(combat, null);
            hitOnlyTree.setBoolean(combat, false);
            return true;
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("clearing CombatManager.objHit", e);
            return false;
        }
    }

    /**
     * Lets vanilla process a hit on the given ragdoll body part.
     *
     * @param ragdollPart {@link zombie.core.physics.RagdollBodyPart} ordinal
     * @return true when the call went through; false when unavailable or failed
     */
    public static boolean processTargetedHit(HandWeapon weapon, IsoGameCharacter attacker,
                                             IsoGameCharacter target, int ragdollPart) {
        if (!targetedHits) {
            return false;
        }
        try {
            // Optional step: when this method is absent, the targeted hit still goes ahead.
            if (setUsePhysicHitReaction != null) {
                setUsePhysicHitReaction.invoke(CombatManager.getInstance(), weapon, target);
            }
            // The direction is kept as a plain Object and passed straight back into
            // processTargetedHit.
            Object dir = calculateShotDirection.invoke(CombatManager.getInstance(), attacker, target);
            // ragdollPart indexes RagdollBodyPart.values(); an out-of-range value such as -1
            // throws ArrayIndexOutOfBoundsException. That is caught below and returns false, so
            // DamageBridge falls back to CombatManager.processHit.
            processTargetedHit.invoke(CombatManager.getInstance(), weapon, attacker, target,
                    RagdollBodyPart.values()[ragdollPart], dir);
            return true;
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            // The exception thrown inside vanilla is wrapped in InvocationTargetException, so its
            // cause is unwrapped before logging.
            Log.errorOnce("CombatManager.processTargetedHit",
                    (e instanceof InvocationTargetException ite) ? ite.getCause() : e);
            return false;
        }
    }

    /**
     * @return the vanilla hit-location damage, or {@code NaN} when that path is absent or failed -
     *         the caller then keeps its own damage and applies the classic fallback multipliers
     */
    public static float applyRangeHitLocationDamage(IsoGameCharacter target, HandWeapon weapon,
                                                    int bodyPartType, float baseDamage) {
        if (!locationDamage) {
            return Float.NaN;
        }
        try {
            // invoke boxes the int and float arguments and returns a boxed Float, which the cast
            // unboxes. A null result would throw NullPointerException, which the catch below turns
            // into NaN.
            return (float) applyRangeHitLocationDamage.invoke(CombatManager.getInstance(),
                    target, weapon, bodyPartType, baseDamage);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            Log.errorOnce("CombatManager.applyRangeHitLocationDamage",
                    (e instanceof InvocationTargetException ite) ? ite.getCause() : e);
            return Float.NaN;
        }
    }

    /** Sets vanilla's hit-result parameter on a zombie hit sound instance. */
    public static void setParameterCharacterHitResult(IsoGameCharacter shooter, IsoZombie zombie,
                                                      long soundInstance) {
        // Non-zombie targets and an unresolved method both return without doing anything.
        if (setParameterCharacterHitResult == null || zombie == null) {
            return; // only zombie targets
        }
        try {
            setParameterCharacterHitResult.invoke(CombatManager.getInstance(),
                    shooter, zombie, soundInstance);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException e) {
            Log.errorOnce("CombatManager.setParameterCharacterHitResult",
                    (e instanceof InvocationTargetException ite) ? ite.getCause() : e);
        }
    }
}
