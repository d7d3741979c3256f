// Stand-in for the game's Lua (Kahlua) table: a real table. Lua numbers are Double keys and values,
// len() is the length of the 1-based array part, iterator() visits every key.
package se.krka.kahlua.vm;

import java.util.LinkedHashMap;
import java.util.Map;

public class KahluaTable {
    final Map<Object, Object> map = new LinkedHashMap<>();

    public void rawset(Object key, Object value) {
        key = normalize(key);
        if (value == null) map.remove(key);
        else map.put(key, value);
    }

    public Object rawget(Object key) {
        return map.get(normalize(key));
    }

    public int len() {
        int n = 0;
        while (map.containsKey((double) (n + 1))) n++;
        return n;
    }

    public KahluaTableIterator iterator() {
        return new KahluaTableIterator(map.entrySet().iterator());
    }

    /** Lua has one number type: integral Java numbers are keyed as the Double they stand for. */
    private static Object normalize(Object key) {
        return key instanceof Number n && !(key instanceof Double) ? n.doubleValue() : key;
    }

    @Override
    public String toString() {
        return "table" + map;
    }
}
