// Stand-in for the game's inventory item: its full type.
package zombie.inventory;

public class InventoryItem {
    protected final String fullType;

    public InventoryItem(String fullType) {
        this.fullType = fullType;
    }

    public String getFullType() {
        return fullType;
    }
}
