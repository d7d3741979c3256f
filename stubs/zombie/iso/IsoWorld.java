// Stand-in for the game's world: one loaded cell.
package zombie.iso;

public class IsoWorld {
    public static IsoWorld instance = new IsoWorld();

    private final IsoCell cell = new IsoCell();

    public IsoCell getCell() {
        return cell;
    }
}
