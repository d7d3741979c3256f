// Stand-in for the game's model space conversions. Without skeletons (see AnimationPlayer), a bone
// or model-space point is placed at the character's position.
package zombie.core.skinnedmodel.model;

import zombie.characters.IsoGameCharacter;
import zombie.iso.Vector3;

public final class Model {
    public static void boneToWorldCoords(IsoGameCharacter c, int bone, Vector3 out) {
        out.set(c.getX(), c.getY(), c.getZ());
    }

    public static void vectorToWorldCoords(IsoGameCharacter c, Vector3 v) {
        v.set(c.getX() + v.x, c.getY() + v.y, c.getZ() + v.z);
    }

    private Model() {
    }
}
