// Stand-in for the game's tile/object property container: a set of flags and named values.
package zombie.core.properties;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import zombie.iso.SpriteDetails.IsoFlagType;

public class PropertyContainer {
    private final Set<IsoFlagType> flags = EnumSet.noneOf(IsoFlagType.class);
    private final Map<String, String> values = new HashMap<>();

    public boolean has(IsoFlagType flag) {
        return flags.contains(flag);
    }

    public String get(String name) {
        return values.get(name);
    }

    public void set(IsoFlagType flag) {
        flags.add(flag);
    }

    public void set(String name, String value) {
        values.put(name, value);
    }
}
