// Stand-in for a character's sound emitter: keeps the sounds played and their parameters.
package zombie.characters;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseSoundEmitter {
    public final List<String> played = new ArrayList<>();
    public final Map<String, Float> parameters = new HashMap<>();

    public long playSoundImpl(String sound, Object source) {
        played.add(sound);
        return played.size();
    }

    public void setParameterValueByName(long instance, String name, float value) {
        parameters.put(name, value);
    }
}
