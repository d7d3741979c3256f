// Stand-in for the game's zombie: its state, reanimate timer and the hit facts set before Hit().
package zombie.characters;

import zombie.ai.State;

public class IsoZombie extends IsoGameCharacter {
    public boolean reanimatedForGrappleOnly, crawling, hitFromBehind, hitLegsWhileOnFloor;
    public State currentState;
    public float reanimateTimer;
    public int hitHeadWhileOnFloor;
    public String playerAttackPosition;

    public IsoZombie() {
        health = 1.8f;
    }

    @Override
    public boolean isZombie() { return true; }
    public boolean isReanimatedForGrappleOnly() { return reanimatedForGrappleOnly; }
    public boolean isCrawling() { return crawling; }
    public boolean isCurrentState(State state) { return currentState == state; }
    public float getReanimateTimer() { return reanimateTimer; }
    public void setReanimateTimer(float v) { reanimateTimer = v; }
    public void setHitFromBehind(boolean v) { hitFromBehind = v; }
    public void setHitHeadWhileOnFloor(int v) { hitHeadWhileOnFloor = v; }
    public void setHitLegsWhileOnFloor(boolean v) { hitLegsWhileOnFloor = v; }
    public void setPlayerAttackPosition(String side) { playerAttackPosition = side; }

    /** The side of this zombie the player stands on: FRONT, BEHIND, LEFT or RIGHT. */
    public String testDotSide(IsoPlayer player) {
        float dx = player.getX() - x, dy = player.getY() - y;
        float len = (float) Math.hypot(dx, dy);
        if (len < 1e-4f) return "FRONT";
        float front = (dx * forwardX + dy * forwardY) / len;
        if (front > 0.7f) return "FRONT";
        if (front < -0.7f) return "BEHIND";
        return dx * -forwardY + dy * forwardX > 0 ? "LEFT" : "RIGHT";
    }
}
