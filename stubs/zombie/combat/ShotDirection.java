// Stand-in for the game's shot direction relative to the target.
package zombie.combat;

public enum ShotDirection { FRONT, BACK, LEFT, RIGHT }
