// Stand-in for the game's model attachment ids.
package zombie.scripting.objects;

public enum ModelAttachmentId { MUZZLE }
