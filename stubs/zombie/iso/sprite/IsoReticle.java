// Stand-in for the game's aiming reticle: its ring radius.
package zombie.iso.sprite;

public class IsoReticle {
    public double radius;
}
