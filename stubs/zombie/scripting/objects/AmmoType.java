// Stand-in for the game's ammo type: its item key.
package zombie.scripting.objects;

public class AmmoType {
    private final String itemKey;

    public AmmoType(String itemKey) {
        this.itemKey = itemKey;
    }

    public String getItemKey() {
        return itemKey;
    }
}
