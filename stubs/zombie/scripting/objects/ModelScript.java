// Stand-in for the game's model script: its attachments by id.
package zombie.scripting.objects;

import java.util.EnumMap;
import java.util.Map;

public class ModelScript {
    public final Map<ModelAttachmentId, ModelAttachment> attachments = new EnumMap<>(ModelAttachmentId.class);

    public ModelAttachment getAttachmentById(ModelAttachmentId id) {
        return attachments.get(id);
    }
}
