package vtb.collision;

import org.lwjgl.util.vector.Matrix4f;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.api.BallisticsAPI;
import vtb.api.BodyPartFilter;

import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.iso.Vector3;

/**
 * Builds a {@link HitVolumes} for one character from the skeleton's current
 * bone data, so the capsules follow the actual pose. When the animation data
 * is unavailable or implausible, it falls back to fixed standing or lying
 * stance shapes.
 */
public final class CharacterHitbox {
    /**
     * Order matters: each entry's position is the index named by the constants below, and points
     * and valid are indexed the same way. Inserting a name here means shifting those constants
     * too.
     */
    private static final String[] BONES = {
        "Bip01_Head", "Bip01_HeadNub", "Bip01_Neck",
        "Bip01_Spine", "Bip01_Spine1", "Bip01_Pelvis",
        "Bip01_L_Thigh", "Bip01_L_Calf", "Bip01_L_Foot",
        "Bip01_R_Thigh", "Bip01_R_Calf", "Bip01_R_Foot",
        "Bip01_L_UpperArm", "Bip01_L_Forearm", "Bip01_L_Hand",
        "Bip01_R_UpperArm", "Bip01_R_Forearm", "Bip01_R_Hand"
    };

    private static final int HEAD = 0;
    private static final int HEADNUB = 1;
    private static final int NECK = 2;
    private static final int SPINE = 3;
    private static final int SPINE1 = 4;
    private static final int PELVIS = 5;
    private static final int LTHIGH = 6;
    private static final int LCALF = 7;
    private static final int LFOOT = 8;
    private static final int RTHIGH = 9;
    private static final int RCALF = 10;
    private static final int RFOOT = 11;
    private static final int LUARM = 12;
    private static final int LFARM = 13;
    private static final int LHAND = 14;
    private static final int RUARM = 15;
    private static final int RFARM = 16;
    private static final int RHAND = 17;

    private final V3[] points = new V3[BONES.length];
    private final boolean[] valid = new boolean[BONES.length];
    private final Vector3 tmp = new Vector3();
    private final V3 extra = new V3();

    /** Skull capsule ends, read from the head bone's axis on every build. */
    private final V3 skullA = new V3();
    private final V3 skullB = new V3();
    private boolean skullOk;

    /**
     * These are distances along the head bone's X axis in model space, not meters.
     */
    static final float SKULL_NEAR = 0.03F;
    static final float SKULL_FAR = 0.12F;
    /** The head capsule's radius. */
    static final double SKULL_RADIUS = 0.115;

    public CharacterHitbox() {
        for (int i = 0; i < points.length; i++) {
            points[i] = new V3();
        }
    }

    /** Reads the current pose into {@code out}. */
    public void build(IsoGameCharacter character, HitVolumes out) {
        double px = character.getX();
        double py = character.getY();
        // Only z goes through levelsToMeters; x and y are used as the character reports them.
        double pz = BallisticsUnits.levelsToMeters(character.getZ());
        double fx = character.getForwardDirectionX();
        double fy = character.getForwardDirectionY();
        // A zero facing falls back to +x, so fx and fy always form a unit vector. Feet and stance
        // shapes scale their offsets by it.
        double len = Math.hypot(fx, fy);
        if (len > 1e-6) {
            fx /= len;
            fy /= len;
        } else {
            fx = 1.0;
            fy = 0.0;
        }

        if (character.isAnimal()) {
            // Animals always use the fixed animal shape.
            out.animal(px, py, pz, fx, fy, 1.0);
            return;
        }

        // Any runtime failure while reading the pose falls through to the stance shape below.
        try {
            // bones() fills points, valid, skullA, skullB and skullOk, all of which fromBones
            // reads.
            if (bones(character, px, py, pz)) {
                fromBones(out, fx, fy);
                filter(character, out);
                return;
            }
        } catch (RuntimeException e) {
            Log.errorOnce("reading skeleton for hitboxes", e);
        }

        if (character.isProne() || character.isOnFloor()) {
            out.lying(px, py, pz, fx, fy);
        } else {
            out.standing(px, py, pz, fx, fy);
        }
        // The filter applies to the stance shape as well as to the bone shape.
        filter(character, out);
    }

    /** Removes capsules for body parts the victim does not have. */
    private static void filter(IsoGameCharacter character, HitVolumes out) {
        // With no filter registered nothing is removed. A filter that throws leaves the shape
        // whole.
        BodyPartFilter filter = BallisticsAPI.getBodyPartFilter();
        if (filter == null) {
            return;
        }
        try {
            out.removeMissing(filter.missingBodyPartTypes(character));
        } catch (RuntimeException e) {
            Log.errorOnce("body part filter " + filter.getClass().getName(), e);
        }
    }

    /** Reads the world positions of the named bones; false if the pose is unusable. */
    private boolean bones(IsoGameCharacter character, double px, double py, double pz) {
        if (!character.hasAnimationPlayer()) {
            return false;
        }
        AnimationPlayer player = character.getAnimationPlayer();
        if (player == null || !player.isReady()) {
            return false;
        }
        for (int i = 0; i < BONES.length; i++) {
            // -1 comes back for a name the skeleton lacks; that bone is marked unread and its
            // capsules are skipped.
            int bone = player.getSkinningBoneIndex(BONES[i], -1);
            valid[i] = bone >= 0;
            if (valid[i]) {
                Model.boneToWorldCoords(character, bone, tmp);
                // Convert levels to meters so the capsules work in one unit.
                points[i].set(tmp.x, tmp.y, BallisticsUnits.levelsToMeters(tmp.z));
                // A non-finite world position is treated like a missing bone.
                if (!points[i].finite()) {
                    valid[i] = false;
                }
            }
        }
        // fromBones uses these three bones without checking valid, so all three are required.
        if (!(valid[HEAD] && valid[PELVIS] && valid[NECK])) {
            return false;
        }
        // skull() runs before the position check, but its result is used only when that check
        // passes and fromBones runs.
        skullOk = skull(character, player);
        // The head must lie near the character's position.
        double dx = points[HEAD].x - px;
        double dy = points[HEAD].y - py;
        double dz = points[HEAD].u - pz;
        // The limits are a horizontal distance under 2.5, and a height from 0.5 below to 2.6 above
        // the character's z. Failing them selects the stance shape.
        return dx * dx + dy * dy < 2.5 * 2.5 && dz > -0.5 && dz < 2.6;
    }

    /**
     * Places the skull capsule along the head bone's own X axis, so it follows
     * the pose. Returns false if the axis cannot be read or gives an
     * implausible length.
     */
    private boolean skull(IsoGameCharacter character, AnimationPlayer player) {
        try {
            int bone = player.getSkinningBoneIndex("Bip01_Head", -1);
            if (bone < 0) {
                return false;
            }
            Matrix4f m = player.getModelTransformAt(bone);
            // This is the length of (m00, m10, m20), read as the head bone's X axis; dividing by
            // it removes any scale. The negated test below also rejects NaN.
            float len = (float) Math.sqrt(m.m00 * m.m00 + m.m10 * m.m10 + m.m20 * m.m20);
            if (!(len > 1e-6F)) {
                return false;
            }
            float ax = m.m00 / len;
            float ay = m.m10 / len;
            float az = m.m20 / len;

            if (!at(character, m, ax, ay, az, SKULL_NEAR, skullA)) {
                return false;
            }
            if (!at(character, m, ax, ay, az, SKULL_FAR, skullB)) {
                return false;
            }
            // Which end of the axis is up: probe the other way so the pick does
            // not rest on the bone's sign convention.
            double dx = skullB.x - skullA.x;
            double dy = skullB.y - skullA.y;
            double dz = skullB.u - skullA.u;
            // Towards the head, which is to say away from the neck.
            double sx = points[HEAD].x - points[NECK].x;
            double sy = points[HEAD].y - points[NECK].y;
            double sz = points[HEAD].u - points[NECK].u;
            // A negative dot product means the far point lies toward the neck. Both points are
            // then recomputed with negated distances, and the skull is rejected if either is not
            // finite. The dot product is not checked again after the flip.
            if (dx * sx + dy * sy + dz * sz < 0.0
                    && !(at(character, m, ax, ay, az, -SKULL_NEAR, skullA)
                         && at(character, m, ax, ay, az, -SKULL_FAR, skullB))) {
                return false;
            }
            // This span is in meters after world conversion, while the nominal spacing along the
            // axis is SKULL_FAR - SKULL_NEAR = 0.09 in the bone's model space.
            double span = skullA.dist(skullB);
            // Reject a degenerate or implausibly long skull span.
            return span > 0.05 && span < 0.4;
        } catch (RuntimeException | LinkageError e) {
            Log.errorOnce("reading the head bone axis", e);
            return false;
        }
    }

    /**
     * This shares tmp with the bone loop in bones(). That works only because skull() is called
     * after the loop has copied every point out.
     */
    private boolean at(IsoGameCharacter character, Matrix4f m,
                       float ax, float ay, float az, float distance, V3 out) {
        // Point at the given distance along the axis from the bone's origin, in world space.
        tmp.set(m.m03 + ax * distance, m.m13 + ay * distance, m.m23 + az * distance);
        Model.vectorToWorldCoords(character, tmp);
        out.set(tmp.x, tmp.y, BallisticsUnits.levelsToMeters(tmp.z));
        return out.finite();
    }

    private void fromBones(HitVolumes out, double fx, double fy) {
        // Add order is kept, and HitVolumes.test keeps the earlier capsule on a tied entry, so the
        // head goes in before the neck and body. With every bone read this adds exactly 16
        // capsules, which is HitVolumes.MAX; any further add would be dropped silently.
        out.clear();

        // Head: along the skull axis when it was read, else from the head to the
        // head nub, else 0.15 m from the head away from the neck.
        double headRadius = SKULL_RADIUS;
        if (skullOk) {
            out.add(skullA, skullB, headRadius, HitVolumes.HEAD, HitVolumes.T_HEAD);
        } else if (valid[HEADNUB] && points[HEAD].dist(points[HEADNUB]) > 0.08) {
            out.add(points[HEAD], points[HEADNUB], headRadius, HitVolumes.HEAD, HitVolumes.T_HEAD);
        } else {
            double nx = points[HEAD].x - points[NECK].x;
            double ny = points[HEAD].y - points[NECK].y;
            double nz = points[HEAD].u - points[NECK].u;
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // When head and neck coincide, the head points straight up.
            if (nl < 0.0001) {
                nx = 0.0;
                ny = 0.0;
                nz = 1.0;
                nl = 1.0;
            }
            // For example, a neck at z 1.50 and a head at 1.60 with the same x and y put the far
            // end at z 1.75.
            extra.set(points[HEAD].x + nx / nl * 0.15,
                      points[HEAD].y + ny / nl * 0.15,
                      points[HEAD].u + nz / nl * 0.15);
            out.add(points[HEAD], extra, headRadius, HitVolumes.HEAD, HitVolumes.T_HEAD);
        }
        out.add(points[NECK], points[HEAD], 0.06, HitVolumes.HEAD, HitVolumes.T_NECK);  // neck

        // Chest from Spine1 (else Spine, else the pelvis) up to the neck.
        V3 thorax = valid[SPINE1] ? points[SPINE1]
                    : (valid[SPINE] ? points[SPINE] : points[PELVIS]);
        // If only the pelvis was read, this capsule spans pelvis to neck.
        out.add(thorax, points[NECK], 0.16, HitVolumes.SPINE, HitVolumes.T_TORSO_UPPER);  // chest / waist
        V3 up = valid[SPINE] ? points[SPINE] : thorax;
        // The pelvis end sits 0.06 m below the bone. The first 30% from that end is the groin, the
        // rest the lower torso.
        out.add(points[PELVIS].x, points[PELVIS].y, points[PELVIS].u - 0.06,
                up.x, up.y, up.u, 0.16, HitVolumes.PELVIS, HitVolumes.T_GROIN,
                HitVolumes.T_TORSO_LOWER, 0.30);  // abdomen / groin

        // Limbs follow the bones directly: if the character kneels, so do the
        // hitboxes.
        limb(out, LTHIGH, LCALF, 0.085, HitVolumes.L_UPPER_LEG, HitVolumes.T_UPPERLEG_L);
        limb(out, LCALF, LFOOT, 0.060, HitVolumes.L_LOWER_LEG, HitVolumes.T_LOWERLEG_L);
        limb(out, RTHIGH, RCALF, 0.085, HitVolumes.R_UPPER_LEG, HitVolumes.T_UPPERLEG_R);
        limb(out, RCALF, RFOOT, 0.060, HitVolumes.R_LOWER_LEG, HitVolumes.T_LOWERLEG_R);

        limb(out, LUARM, LFARM, 0.055, HitVolumes.L_UPPER_ARM, HitVolumes.T_UPPERARM_L);
        limb(out, LFARM, LHAND, 0.045, HitVolumes.L_LOWER_ARM, HitVolumes.T_FOREARM_L);
        limb(out, RUARM, RFARM, 0.055, HitVolumes.R_UPPER_ARM, HitVolumes.T_UPPERARM_R);
        limb(out, RFARM, RHAND, 0.045, HitVolumes.R_LOWER_ARM, HitVolumes.T_FOREARM_R);

        // Feet and hands extend past the last bone.
        foot(out, LFOOT, fx, fy, HitVolumes.L_LOWER_LEG, HitVolumes.T_FOOT_L);
        foot(out, RFOOT, fx, fy, HitVolumes.R_LOWER_LEG, HitVolumes.T_FOOT_R);
        hand(out, LFARM, LHAND, HitVolumes.L_LOWER_ARM, HitVolumes.T_HAND_L);
        hand(out, RFARM, RHAND, HitVolumes.R_LOWER_ARM, HitVolumes.T_HAND_R);
    }

    /** Adds a capsule between two bones when both were read. */
    private void limb(HitVolumes out, int a, int b, double radius, int part,
                      int type) {
        if (valid[a] && valid[b]) {
            out.add(points[a], points[b], radius, part, type);
        }
    }

    /**
     * The foot: a capsule from the ankle bone to a point 0.16 m ahead along the
     * facing and 0.06 m lower.
     */
    private void foot(HitVolumes out, int joint, double fx, double fy,
                      int part, int type) {
        if (!valid[joint]) {
            return;
        }
        V3 ankle = points[joint];
        double footLength = 0.16;
        double bootHeight = 0.06;
        double footRadius = 0.055;

        double sx = ankle.x;
        double sy = ankle.y;
        double sz = ankle.u;
        // The foot runs along the facing, not the foot bone: an ankle at (10, 20, 0.10) facing (1,
        // 0) ends at (10.16, 20, 0.04).
        double ex = ankle.x + fx * footLength;
        double ey = ankle.y + fy * footLength;
        double ez = ankle.u - bootHeight;

        out.add(sx, sy, sz, ex, ey, ez, footRadius, part, type, type, 0.0);
    }

    /**
     * The hand: a capsule from the hand bone continuing 0.1 m along the
     * forearm-to-hand direction.
     */
    private void hand(HitVolumes out, int forearm, int hand, int part,
                      int type) {
        if (!(valid[forearm] && valid[hand])) {
            return;
        }
        V3 f = points[forearm];
        V3 h = points[hand];
        double dx = h.x - f.x;
        double dy = h.y - f.y;
        double dz = h.u - f.u;
        double dl = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A forearm and hand at one spot give no direction, so no hand capsule is added.
        if (dl < 1e-4) {
            return;
        }
        double reach = 0.10;
        double radius = 0.045;
        double ex = h.x + dx / dl * reach;
        double ey = h.y + dy / dl * reach;
        double ez = h.u + dz / dl * reach;
        out.add(h.x, h.y, h.u, ex, ey, ez, radius, part, type, type, 0.0);
    }

    /** How far out to cast the test for this character. */
    public static double reach(IsoGameCharacter character) {
        return character.isAnimal() ? 1.6 : 2.1;
    }
}
