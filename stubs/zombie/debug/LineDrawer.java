// Stand-in for the game's debug line drawer: keeps the lines given for the frame.
package zombie.debug;

import java.util.ArrayList;
import java.util.List;

public class LineDrawer {
    public static final List<float[]> lines = new ArrayList<>();

    public static void addLine(float x1, float y1, float z1, float x2, float y2, float z2, float r, float g, float b,
            float a) {
        lines.add(new float[] {x1, y1, z1, x2, y2, z2, r, g, b, a});
    }

    /** A new frame. */
    public static void clear() {
        lines.clear();
    }
}
