// Stand-in for the game's world object: a sprite name, properties and the square it stands on.
package zombie.iso;

import zombie.core.properties.PropertyContainer;

public class IsoObject {
    public String spriteName;
    public IsoGridSquare square;
    /** doors: open or closed */
    public boolean open;
    private final PropertyContainer properties = new PropertyContainer();

    public IsoObject() {
    }

    /** An object with a sprite name and, when given, an explicit MaterialType property. */
    public IsoObject(String spriteName, String material) {
        this.spriteName = spriteName;
        if (material != null) properties.set("MaterialType", material);
    }

    public String getSpriteName() {
        return spriteName;
    }

    public PropertyContainer getProperties() {
        return properties;
    }
}
