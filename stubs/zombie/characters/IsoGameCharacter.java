// Stand-in for the game's character: position and facing, health, death, body damage, the hit info
// of an attack, and Hit() lowering health. No skeleton: hasAnimationPlayer() is false.
package zombie.characters;

import java.util.ArrayList;
import java.util.List;

import zombie.characters.BodyDamage.BodyDamage;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoMovingObject;
import zombie.iso.Vector2;

public class IsoGameCharacter extends IsoMovingObject {
    private static int nextId = 1;

    public ModelInstance primaryHandModel;
    public float health = 1f;
    public boolean dead, sneaking, animal, prone, onFloor, godMod, wearingHelmet, closeKilled;
    public float forwardX = 1f, forwardY = 0f, hitFromAngle, hitForce = 1f;
    public String hitReaction;
    public int blood;
    /** the targets the current attack's hit list holds */
    public final List<IsoGameCharacter> hitInfo = new ArrayList<>();
    /** every Hit() this character took: the damage asked */
    public final List<Float> hitsTaken = new ArrayList<>();
    protected final BodyDamage bodyDamage = new BodyDamage(this);
    private final Vector2 hitDir = new Vector2();
    private final BaseSoundEmitter emitter = new BaseSoundEmitter();
    private final int id = nextId++;

    public float getForwardDirectionX() { return forwardX; }
    public float getForwardDirectionY() { return forwardY; }

    /** Faces the given angle in radians. */
    public void setForwardAngle(double radians) {
        forwardX = (float) Math.cos(radians);
        forwardY = (float) Math.sin(radians);
    }

    public boolean isSneaking() { return sneaking; }
    public boolean isDead() { return dead; }
    public boolean isAnimal() { return animal; }
    public boolean isProne() { return prone; }
    public boolean isOnFloor() { return onFloor; }
    public boolean isZombie() { return false; }
    public boolean isGodMod() { return godMod; }
    public boolean hasAnimationPlayer() { return false; }
    public AnimationPlayer getAnimationPlayer() { return null; }
    public String getHitReaction() { return hitReaction; }
    public int getID() { return id; }
    public short getOnlineID() { return (short) id; }
    public BaseSoundEmitter getEmitter() { return emitter; }
    public BodyDamage getBodyDamage() { return bodyDamage; }
    public void setCloseKilled(boolean v) { closeKilled = v; }
    public void setHitFromAngle(float v) { hitFromAngle = v; }
    public Vector2 getHitDir() { return hitDir; }
    public float getHitForce() { return hitForce; }

    public void clearHitInfo() {
        hitInfo.clear();
    }

    /** A head hit knocks a worn helmet off. */
    public boolean helmetFall(boolean headHit) {
        if (!headHit || !wearingHelmet) return false;
        wearingHelmet = false;
        return true;
    }

    public float DistToSquared(IsoGameCharacter other) {
        float dx = other.x - x, dy = other.y - y;
        return dx * dx + dy * dy;
    }

    public void addBlood(Object part, boolean scratched, boolean bitten, boolean allLayers) {
        blood++;
    }

    /**
     * Takes a weapon hit: the hit direction comes from the attacker, health drops by the damage and
     * the character dies at zero.
     */
    public float Hit(HandWeapon weapon, IsoGameCharacter attacker, float damage, boolean ignoreDamage, float modDelta) {
        hitsTaken.add(damage);
        if (attacker != null) {
            float dx = x - attacker.x, dy = y - attacker.y, len = (float) Math.hypot(dx, dy);
            hitDir.x = len > 0 ? dx / len : 0;
            hitDir.y = len > 0 ? dy / len : 0;
        }
        if (ignoreDamage || godMod) return 0f;
        health -= damage;
        if (health <= 0f) {
            health = 0f;
            dead = true;
        }
        return damage;
    }
}
