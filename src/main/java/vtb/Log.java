package vtb;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logging for the mod's hooks, which must never let an exception propagate into the hooked game code.
 */
public final class Log {

    private static final String TAG = "[TrueBallistics] ";
    /**
     * Keys are never removed, so each key logs at most once per run. errorOnce and warnOnce share
     * this set, so a key used by one also silences the other. A concurrent set lets hooks on any
     * thread add keys.
     */
    private static final Set<String> once = ConcurrentHashMap.newKeySet();

    private Log() {
    }

    public static void info(String msg) {
        System.out.println(TAG + msg);
    }

    public static void warn(String msg) {
        System.out.println(TAG + "WARN " + msg);
    }

    public static void error(String msg, Throwable t) {
        System.err.println(TAG + "ERROR " + msg + (t != null ? ": " + t : ""));
        if (t != null) {
            t.printStackTrace();
        }
    }

    /** Error that is reported once per distinct key and then suppressed. */
    public static void errorOnce(String key, Throwable t) {
        // add returns false for a key already present, which suppresses the repeat.
        if (once.add(key)) {
            error(key + " (further errors of this kind are suppressed)", t);
        }
    }

    /** Warning reported once per distinct key. */
    public static void warnOnce(String key, String msg) {
        if (once.add(key)) {
            warn(msg);
        }
    }
}
