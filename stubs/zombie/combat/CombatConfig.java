// Stand-in for the game's combat config: a value per key, starting at the key's default.
package zombie.combat;

import java.util.EnumMap;
import java.util.Map;

public class CombatConfig {
    private final Map<CombatConfigKey, Float> values = new EnumMap<>(CombatConfigKey.class);

    public float get(CombatConfigKey key) {
        return values.getOrDefault(key, key.defaultValue);
    }

    public void set(CombatConfigKey key, float value) {
        values.put(key, value);
    }
}
