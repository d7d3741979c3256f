// Stand-in for the game's animation player. The stand-in characters have none
// (IsoGameCharacter.hasAnimationPlayer() is false), so this is the type alone: no skeleton is read.
package zombie.core.skinnedmodel.animation;

import org.lwjgl.util.vector.Matrix4f;

public class AnimationPlayer {
    public boolean isReady() { return false; }
    public int getSkinningBoneIndex(String bone, int fallback) { return fallback; }
    public Matrix4f getModelTransformAt(int bone) { return new Matrix4f(); }
    public float getRenderedAngle() { return 0f; }
}
