// Stand-in for a character's moodles: a level per moodle.
package zombie.characters.Moodles;

import java.util.EnumMap;
import java.util.Map;

import zombie.scripting.objects.MoodleType;

public class Moodles {
    public final Map<MoodleType, Integer> levels = new EnumMap<>(MoodleType.class);

    public int getMoodleLevel(MoodleType type) {
        return levels.getOrDefault(type, 0);
    }
}
