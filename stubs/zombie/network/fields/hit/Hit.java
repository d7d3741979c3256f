// Stand-in for the game's hit field of a hit packet: the damage.
package zombie.network.fields.hit;

public class Hit {
    protected float damage;

    public float getDamage() {
        return damage;
    }
}
