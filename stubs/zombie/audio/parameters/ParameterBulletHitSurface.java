// Stand-in for the game's bullet-hit-surface sound parameter.
package zombie.audio.parameters;

public final class ParameterBulletHitSurface {
    public enum Material {
        Flesh(1f), Flesh_Hollow(2f);

        public final float label;

        Material(float label) {
            this.label = label;
        }
    }

    private ParameterBulletHitSurface() {
    }
}
