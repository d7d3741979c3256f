// Stand-in for the game's bullet tracer effects: keeps each effect added.
package zombie.iso.objects;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.IsoPlayer;
import zombie.iso.IsoGridSquare;

/**
 * Keeps each added tracer effect in a list in call order; the square argument goes unused.
 */
public class IsoBulletTracerEffects {
    private static final IsoBulletTracerEffects instance = new IsoBulletTracerEffects();
    public final List<Effect> effects = new ArrayList<>();

    public static IsoBulletTracerEffects getInstance() {
        return instance;
    }

    public Effect addEffect(IsoPlayer shooter, float range, float x, float y, float z, IsoGridSquare square) {
        Effect e = new Effect(shooter, range, x, y, z);
        effects.add(e);
        return e;
    }

    public static class Effect {
        public final IsoPlayer shooter;
        public final float range, x, y, z;

        Effect(IsoPlayer shooter, float range, float x, float y, float z) {
            this.shooter = shooter;
            this.range = range;
            this.x = x;
            this.y = y;
            this.z = z;
        }
    }
}
