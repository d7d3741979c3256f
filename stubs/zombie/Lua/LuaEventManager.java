// Stand-in for the game's Lua events: keeps the events triggered.
package zombie.Lua;

import java.util.ArrayList;
import java.util.List;

public class LuaEventManager {
    public static final List<String> triggered = new ArrayList<>();

    public static void triggerEvent(String event, Object a, Object b, Object c, Object d, Object e) {
        triggered.add(event);
    }
}
