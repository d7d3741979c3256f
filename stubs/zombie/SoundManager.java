// Stand-in for the game's sound manager: keeps the impact sounds played.
package zombie;

import java.util.ArrayList;
import java.util.List;

import zombie.iso.IsoGridSquare;
import zombie.iso.enums.MaterialType;
import zombie.scripting.objects.AmmoType;

public class SoundManager {
    public static SoundManager instance = new SoundManager();

    public final List<String> impacts = new ArrayList<>();

    public void playImpactSound(IsoGridSquare square, AmmoType ammo) {
        playImpactSound(square, ammo, MaterialType.Default);
    }

    /**
     * Only records material and square in impacts; the game plays an actual sound.
     */
    public void playImpactSound(IsoGridSquare square, AmmoType ammo, MaterialType material) {
        impacts.add(material + "@" + square.getX() + "," + square.getY() + "," + square.getZ());
    }
}
