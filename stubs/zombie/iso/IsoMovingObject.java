// Stand-in for the game's moving object: a position (z in floor levels) on the cell's squares.
package zombie.iso;

public class IsoMovingObject extends IsoObject {
    protected float x, y, z;
    protected IsoGridSquare current;

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float getZ() {
        return z;
    }

    public IsoGridSquare getCurrentSquare() {
        return current;
    }

    public IsoGridSquare getSquare() {
        return current;
    }

    /** Places the object in the world's cell, on the square under it. */
    public void setPosition(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
        IsoCell cell = IsoWorld.instance.getCell();
        IsoGridSquare sq = cell.getGridSquare((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
        if (sq != current) {
            if (current != null) current.getMovingObjects().remove(this);
            if (sq != null) sq.getMovingObjects().add(this);
            current = sq;
        }
        cell.add(this);
    }
}
