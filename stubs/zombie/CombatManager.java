// Stand-in for the game's combat manager: the vanilla firearm attack (hit list, object/tree hit,
// tracer, the listed hits, the client's hit/miss packet), the frame update, and the hit helpers the
// mod calls directly or by reflection, each doing its plain part.
package zombie;

import java.util.ArrayList;

import org.joml.Vector3f;

import zombie.characters.CharacterStat;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.combat.CombatConfig;
import zombie.combat.CombatConfigKey;
import zombie.combat.ShotDirection;
import zombie.core.physics.RagdollBodyPart;
import zombie.core.random.Rand;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoObject;
import zombie.iso.IsoWorld;
import zombie.iso.Vector3;
import zombie.iso.objects.IsoBulletTracerEffects;
import zombie.iso.objects.IsoWindow;
import zombie.network.GameClient;
import zombie.network.fields.hit.TracerInfo;
import zombie.network.fields.hit.WeaponHit;

public class CombatManager {
    private static final CombatManager instance = new CombatManager();
    private static final double LEVEL_HEIGHT = 2.4494896;
    /** whether players may hurt each other */
    public static boolean pvp = true;

    private final CombatConfig combatConfig = new CombatConfig();
    private IsoObject objHit;
    private IsoObject treeHit;
    private boolean hitOnlyTree;

    /**
     * Whether the attack builds its hit list through calculateHitInfoList; false plays a game build
     * whose attack builds it some other way, so a patch on that method never runs.
     */
    public boolean buildsHitList = true;
    /** what vanilla did: hits applied, tracers added, objects and trees hit, frames updated */
    public int vanillaHits, vanillaTracers, objectHits, treeHits, frames, maintenanceChecks;
    public RagdollBodyPart lastTargetedPart;
    public ShotDirection lastShotDirection;

    public static CombatManager getInstance() {
        return instance;
    }

    public CombatConfig getCombatConfig() {
        return combatConfig;
    }

    // ---- the vanilla firearm attack

    public void attackCollisionCheck(IsoGameCharacter attacker, HandWeapon weapon) {
        if (attacker instanceof IsoPlayer player) player.networkAI.onShot();
        if (buildsHitList) calculateHitInfoList(attacker);
        else findTargets(attacker);
        CheckObjectHit(attacker, weapon);
        addTracerEffect(attacker, weapon);
        if (objHit instanceof IsoWindow window && !window.isSmashed()) {
            window.smashWindow();
            objectHits++;
        }
        if (treeHit != null) treeHits++;
        objHit = null;
        treeHit = null;
        hitOnlyTree = false;
        ArrayList<WeaponHit> hits = new ArrayList<>();
        IsoGameCharacter first = null;
        for (IsoGameCharacter target : new ArrayList<>(attacker.hitInfo)) {
            float damage = Rand.Next(weapon.getMinDamage(), weapon.getMaxDamage());
            float applied = target.Hit(weapon, attacker, damage, false, 1f);
            vanillaHits++;
            WeaponHit hit = new WeaponHit();
            hit.set(applied, 1f, target.getHitForce(), target.getHitDir().x, target.getHitDir().y,
                    false, false, false, false);
            hits.add(hit);
            if (first == null) first = target;
        }
        attacker.clearHitInfo();
        if (GameClient.client && attacker instanceof IsoPlayer player) {
            GameClient.sendPlayerHit(player, first, weapon, false, new ArrayList<TracerInfo>(), hits, false);
        }
    }

    /** The vanilla target list: the nearest live character within a narrow line ahead, in range. */
    public void calculateHitInfoList(IsoGameCharacter attacker) {
        findTargets(attacker);
    }

    private void findTargets(IsoGameCharacter attacker) {
        attacker.clearHitInfo();
        if (!(attacker instanceof IsoPlayer player) || !(player.getPrimaryHandItem() instanceof HandWeapon weapon)) return;
        float fx = attacker.getForwardDirectionX(), fy = attacker.getForwardDirectionY();
        IsoGameCharacter best = null;
        float bestAlong = Float.MAX_VALUE;
        for (IsoMovingObject o : IsoWorld.instance.getCell().getObjectList()) {
            if (!(o instanceof IsoGameCharacter c) || c == attacker || c.isDead()
                    || Math.abs(c.getZ() - attacker.getZ()) > 0.5f) continue;
            float dx = c.getX() - attacker.getX(), dy = c.getY() - attacker.getY();
            float along = dx * fx + dy * fy, side = Math.abs(dx * fy - dy * fx);
            if (along > 0 && along <= weapon.getMaxRange() && side < 0.6f && along < bestAlong) {
                best = c;
                bestAlong = along;
            }
        }
        if (best != null) attacker.hitInfo.add(best);
    }

    /** The window or tree straight ahead within the weapon's range, walked tile by tile. */
    public void CheckObjectHit(IsoGameCharacter attacker, HandWeapon weapon) {
        IsoCell cell = IsoWorld.instance.getCell();
        int z = (int) Math.floor(attacker.getZ());
        IsoGridSquare last = attacker.getCurrentSquare();
        for (float d = 0.5f; d <= weapon.getMaxRange(); d += 0.5f) {
            IsoGridSquare sq = cell.getGridSquare((int) Math.floor(attacker.getX() + attacker.getForwardDirectionX() * d),
                    (int) Math.floor(attacker.getY() + attacker.getForwardDirectionY() * d), z);
            if (sq == null || sq == last) continue;
            if (last != null && last.getWindowTo(sq) != null) {
                objHit = last.getWindowTo(sq);
                return;
            }
            if (sq.getTree() != null) {
                treeHit = sq.getTree();
                hitOnlyTree = attacker.hitInfo.isEmpty();
                return;
            }
            last = sq;
        }
    }

    public void addTracerEffect(IsoGameCharacter attacker, HandWeapon weapon) {
        float range = weapon.getMaxRange();
        IsoBulletTracerEffects.getInstance().addEffect(attacker instanceof IsoPlayer p ? p : null, range,
                attacker.getX() + attacker.getForwardDirectionX() * range,
                attacker.getY() + attacker.getForwardDirectionY() * range, attacker.getZ(), null);
        vanillaTracers++;
    }

    /** Once a frame. */
    public void update() {
        frames++;
    }

    // ---- hit helpers

    /** The hand prop bone: in front of the body at hand height, on the right side. */
    public static void getBoneWorldPos(IsoGameCharacter c, String bone, Vector3 out) {
        float fx = c.getForwardDirectionX(), fy = c.getForwardDirectionY();
        if ("Bip01_Prop1".equals(bone)) {
            out.set(c.getX() + fx * 0.3f + fy * 0.15f, c.getY() + fy * 0.3f - fx * 0.15f,
                    c.getZ() + (float) ((c.isSneaking() ? 0.95 : 1.3) / LEVEL_HEIGHT));
        } else {
            out.set(c.getX(), c.getY(), c.getZ());
        }
    }

    public static boolean checkPVP(IsoPlayer attacker, IsoGameCharacter target, boolean melee) {
        return !(target instanceof IsoPlayer) || pvp;
    }

    /** Vanilla's hit on a random body part; returns the ragdoll part id. */
    public int processHit(HandWeapon weapon, IsoPlayer attacker, IsoGameCharacter target) {
        return Rand.Next(RagdollBodyPart.values().length);
    }

    public void applyMeleeEnduranceLoss(IsoPlayer attacker, IsoGameCharacter target, HandWeapon weapon, float damage) {
        attacker.getStats().remove(CharacterStat.ENDURANCE, 0.001f);
    }

    public void processMaintenanceCheck(IsoPlayer attacker, HandWeapon weapon, IsoObject target) {
        maintenanceChecks++;
    }

    public void splash(IsoGameCharacter target, HandWeapon weapon, IsoPlayer attacker) {
        target.addBlood(null, false, false, false);
    }

    /** No attached tiles on the stand-in's squares: the caller plays its own impact sound. */
    public boolean hitIsoGridSquare(IsoGridSquare square, Vector3f hitLocation, IsoBulletTracerEffects.Effect effect) {
        return false;
    }

    private void processTargetedHit(HandWeapon weapon, IsoGameCharacter attacker, IsoGameCharacter target,
            RagdollBodyPart part, ShotDirection direction) {
        lastTargetedPart = part;
        lastShotDirection = direction;
    }

    /** Where the shot comes from, seen from the target's facing. */
    private ShotDirection calculateShotDirection(IsoGameCharacter attacker, IsoGameCharacter target) {
        float dx = attacker.getX() - target.getX(), dy = attacker.getY() - target.getY();
        float front = dx * target.getForwardDirectionX() + dy * target.getForwardDirectionY();
        float left = dx * -target.getForwardDirectionY() + dy * target.getForwardDirectionX();
        if (Math.abs(front) >= Math.abs(left)) return front >= 0 ? ShotDirection.FRONT : ShotDirection.BACK;
        return left > 0 ? ShotDirection.LEFT : ShotDirection.RIGHT;
    }

    /** Head hits take the head modifier, leg hits the leg modifier. */
    private float applyRangeHitLocationDamage(IsoGameCharacter target, HandWeapon weapon, int part, float damage) {
        if (part == 2) return damage * combatConfig.get(CombatConfigKey.HEAD_HIT_DAMAGE_SPLIT_MODIFIER);
        if (part >= 3 && part <= 6) return damage * combatConfig.get(CombatConfigKey.LEG_HIT_DAMAGE_SPLIT_MODIFIER);
        return damage;
    }

    private void setUsePhysicHitReaction(HandWeapon weapon, IsoGameCharacter target) {
        target.hitReaction = "ShotPhysics";
    }

    private void setParameterCharacterHitResult(IsoGameCharacter attacker, IsoZombie zombie, long sound) {
        zombie.getEmitter().setParameterValueByName(sound, "CharacterHitResult", zombie.isDead() ? 2f : 1f);
    }
}
