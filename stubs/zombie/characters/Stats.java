// Stand-in for a character's stats: plain values by stat.
package zombie.characters;

import java.util.EnumMap;
import java.util.Map;

public class Stats {
    public final Map<CharacterStat, Float> values = new EnumMap<>(CharacterStat.class);
    public int worldSounds;

    public void remove(CharacterStat stat, float amount) {
        values.merge(stat, -amount, Float::sum);
    }
}
