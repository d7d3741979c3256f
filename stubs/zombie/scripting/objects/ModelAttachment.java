// Stand-in for the game's model attachment: an offset in the held model.
package zombie.scripting.objects;

public class ModelAttachment {
    public float x, y, z;
}
