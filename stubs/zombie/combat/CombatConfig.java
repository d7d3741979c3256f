// Stand-in for the game's combat config: each key's value is its default.
package zombie.combat;

public class CombatConfig {
    public float get(CombatConfigKey key) {
        return key.defaultValue;
    }
}
