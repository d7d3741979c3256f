// Stand-in for the game's Lua (Kahlua) table iterator.
package se.krka.kahlua.vm;

import java.util.Iterator;
import java.util.Map;

/**
 * Both getters return null before the first advance and after the last.
 */
public class KahluaTableIterator {
    private final Iterator<Map.Entry<Object, Object>> it;
    private Map.Entry<Object, Object> current;

    KahluaTableIterator(Iterator<Map.Entry<Object, Object>> it) {
        this.it = it;
    }

    public boolean advance() {
        current = it.hasNext() ? it.next() : null;
        return current != null;
    }

    public Object getKey() {
        return current == null ? null : current.getKey();
    }

    public Object getValue() {
        return current == null ? null : current.getValue();
    }
}
