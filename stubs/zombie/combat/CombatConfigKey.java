// Stand-in for the game's combat config keys, each with its default value.
package zombie.combat;

public enum CombatConfigKey {
    PIERCING_BULLET_DAMAGE_REDUCTION(2f), HEAD_HIT_DAMAGE_SPLIT_MODIFIER(3f), LEG_HIT_DAMAGE_SPLIT_MODIFIER(0.5f);

    public final float defaultValue;

    CombatConfigKey(float defaultValue) {
        this.defaultValue = defaultValue;
    }
}
