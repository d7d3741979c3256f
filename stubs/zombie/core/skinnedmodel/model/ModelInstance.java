// Stand-in for the game's held model instance: a model script with attachments, placed in the world
// relative to its owner's position and facing.
package zombie.core.skinnedmodel.model;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.iso.Vector3;
import zombie.scripting.objects.ModelAttachment;
import zombie.scripting.objects.ModelScript;

public class ModelInstance {
    public ModelScript modelScript;
    public AnimationPlayer animPlayer;
    public IsoGameCharacter owner;

    /** The attachment's offset (x forward, y left, z up, in tiles and levels) turned by the owner's facing. */
    public void getAttachmentWorldPosition(ModelAttachment att, Vector3 pos, Vector3 dir) {
        float fx = owner.getForwardDirectionX(), fy = owner.getForwardDirectionY();
        pos.set(owner.getX() + fx * att.x - fy * att.y, owner.getY() + fy * att.x + fx * att.y, owner.getZ() + att.z);
        dir.set(fx, fy, 0f);
    }
}
