/*
 * Locates the sight class and its ray method by reflection on first use and caches the method, so
 * callers can read the sight ray into a caller-supplied array. Both available() and ray() trigger
 * that one-time lookup. A failed call inside ray() switches the bridge off for all later calls.
 */
package vtb.aiming;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import vtb.Log;

/** Reflective bridge to Project Viewpoint ADS's public sight query. */
public final class AdsSightBridge {

    /**
     * Set before the lookup runs, so no outcome, success or failure, is ever retried.
     */
    private static boolean resolved;
    private static boolean available;
    private static Method ray;

    public static boolean available() {
        resolve();
        return available;
    }

    /**
     * Reads the sight ray. Result layout: origin xyz, forward xyz and the
     * sight's zero distance.
     */
    public static boolean ray(double[] out) {
        resolve();
        if (!available) {
            return false;
        }
        try {
            // Only a true return counts as a read; the callee fills the array itself.
            return Boolean.TRUE.equals(ray.invoke(null, new Object[] { out }));
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException ex) {
            // Since resolved stays true, this permanently disables the bridge and later calls
            // return false without invoking.
            available = false;
            Log.error("ADS sight bridge failed; aiming falls back to the screen centre",
                    ex instanceof InvocationTargetException ite ? ite.getCause() : ex);
            return false;
        }
    }

    // Resolved once; the result is cached for every later call.
    private static void resolve() {
        if (resolved) {
            return;
        }
        resolved = true;
        try {
            Class<?> sightClass;
            try {
                sightClass = Class.forName("pvads.Sight", true, AdsSightBridge.class.getClassLoader());
            } catch (ClassNotFoundException direct) {
                // The class may be visible only through the context loader, so it is tried second.
                ClassLoader context = Thread.currentThread().getContextClassLoader();
                if (context == null) {
                    throw direct;
                }
                sightClass = Class.forName("pvads.Sight", true, context);
            }
            ray = sightClass.getMethod("ray", double[].class);
            // Rejects a same-named method with another return type.
            if (ray.getReturnType() != boolean.class) {
                throw new NoSuchMethodException("pvads.Sight.ray must return boolean");
            }
            available = true;
            Log.info("Project Viewpoint ADS sight bridge ready: aiming follows the raised sights and their zero.");
        } catch (ClassNotFoundException absent) {
            available = false;
            Log.info("Project Viewpoint ADS (with pvads.Sight) not present; aiming uses Viewpoint's view ray.");
        } catch (ReflectiveOperationException | LinkageError | RuntimeException ex) {
            available = false;
            Log.warn("Project Viewpoint ADS found but its sight API is incompatible (" + ex
                    + "); aiming uses Viewpoint's view ray.");
        }
    }

    private AdsSightBridge() {}
}
