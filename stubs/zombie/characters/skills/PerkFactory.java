// Stand-in for the game's perks.
package zombie.characters.skills;

public final class PerkFactory {
    public enum Perks { Aiming }

    private PerkFactory() {
    }
}
