// Stand-in for the game's window: glass that can be smashed, barricaded or destroyed.
package zombie.iso.objects;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoObject;

public class IsoWindow extends IsoObject {
    public boolean smashed, destroyed, barricaded;
    public int brokenGlass;

    public IsoWindow() {
        super("fixtures_windows_01_0", "Glass");
    }

    public boolean isDestroyed() { return destroyed; }
    public boolean isSmashed() { return smashed; }
    public boolean isBarricaded() { return barricaded; }

    /** Broken glass left on the square by the one who broke it. */
    public void addBrokenGlass(IsoPlayer by) {
        brokenGlass++;
    }

    public void smashWindow() {
        smashed = true;
    }
}
