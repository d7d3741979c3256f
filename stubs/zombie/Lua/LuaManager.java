// Stand-in for the game's Lua manager: the platform that makes tables, and the global functions by
// name (the loader stand-in registers the mod's @LuaMethod(global = true) methods here).
package zombie.Lua;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import se.krka.kahlua.vm.KahluaTable;

public class LuaManager {
    public static final Platform platform = new Platform();
    private static final Map<String, Method> globals = new TreeMap<>();

    public static void register(String name, Method method) {
        globals.put(name, method);
    }

    /** Calls a global function by its Lua name; missing arguments are nil. */
    public static Object call(String name, Object... args) {
        Method m = globals.get(name);
        if (m == null) throw new IllegalArgumentException("attempted to call nil: " + name);
        Object[] full = new Object[m.getParameterCount()];
        System.arraycopy(args, 0, full, 0, Math.min(args.length, full.length));
        try {
            return m.invoke(null, full);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(name + " failed", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Platform {
        public KahluaTable newTable() {
            return new KahluaTable();
        }
    }
}
