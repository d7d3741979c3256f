// Stand-in for the game's tracer field of a hit packet.
package zombie.network.fields.hit;

import zombie.iso.IsoGridSquare;

public class TracerInfo {
    public float range, x, y, z;
    public IsoGridSquare square;

    public void set(float range, float x, float y, float z, IsoGridSquare square) {
        this.range = range;
        this.x = x;
        this.y = y;
        this.z = z;
        this.square = square;
    }
}
