package vtb.aiming;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;

import zombie.CombatManager;
import zombie.characters.IsoGameCharacter;
import zombie.core.skinnedmodel.model.ModelInstance;
import zombie.iso.Vector3;
import zombie.scripting.objects.ModelAttachment;
import zombie.scripting.objects.ModelAttachmentId;

/**
 * Finds where a bullet leaves a held firearm and which way its barrel
 * points.
 *
 * <p>Prefers the held model's muzzle attachment, then the hand prop bone,
 * then a chest-height fallback. Positions implausibly far from the shooter
 * are rejected, so a bullet never launches from inside the body.
 */
public final class MuzzleResolver {

    /** The muzzle attachment of the held model. */
    public static final int SOURCE_ATTACHMENT = 1;
    /** Hand prop bone, pushed forward along the facing. */
    public static final int SOURCE_HAND_BONE = 2;
    /** No geometry available; chest-height forward fallback. */
    public static final int SOURCE_FALLBACK = 3;

    /**
     * A point passes if it lies within 1.6 m horizontally of the feet and between 0.20 m and 2.30
     * m above them. All bounds are strict.
     */
    private static final double MAX_REACH_SQ = 1.6 * 1.6;   // weapon length + slop
    private static final double MIN_HEIGHT = 0.20;
    private static final double MAX_HEIGHT = 2.30;

    private final Vector3 pos = new Vector3();
    private final Vector3 dir = new Vector3();

    /** Source of the last resolve (see SOURCE_*). */
    public int lastSource;

    /**
     * Resolves the muzzle position + barrel axis for {@code shooter}.
     *
     * @param out      muzzle position
     * @param outBarrel barrel axis (unit) when the source provides one, else zero
     */
    public void resolve(IsoGameCharacter shooter, double yaw, V3 out, V3 outBarrel) {
        // The barrel is zeroed first because only the attachment path sets it; the hand-bone and
        // chest paths report zero.
        outBarrel.set(0.0, 0.0, 0.0);
        double px = shooter.getX();
        double py = shooter.getY();
        double pz = BallisticsUnits.levelsToMeters(shooter.getZ());

        // 1. Muzzle attachment of the held model.
        try {
            ModelInstance hand = shooter.primaryHandModel;
            if (hand != null && hand.modelScript != null && hand.animPlayer != null) {
                ModelAttachment att = hand.modelScript.getAttachmentById(ModelAttachmentId.MUZZLE);
                if (att != null) {
                    hand.getAttachmentWorldPosition(att, pos, dir);
                    out.set(pos.x, pos.y, BallisticsUnits.levelsToMeters(pos.z));
                    if (plausible(out, px, py, pz)) {
                        // The barrel axis is taken only after the position passes, so a rejected
                        // attachment leaves it zero.
                        outBarrel.set(dir.x, dir.y, BallisticsUnits.levelsToMeters(dir.z)).normalize();
                        lastSource = SOURCE_ATTACHMENT;
                        return;
                    }
                }
            }
        } catch (RuntimeException ex) {
            Log.errorOnce("reading the muzzle attachment", ex);
        }

        // 2. Hand prop bone, pushed forward along the facing. A bone reported
        //    at the character's own position is treated as missing.
        double cosYaw = Math.cos(yaw);
        double sinYaw = Math.sin(yaw);
        try {
            CombatManager.getBoneWorldPos(shooter, "Bip01_Prop1", pos);
            // The point is pushed 0.45 m along the yaw. With yaw 0, it sits 0.45 m further along
            // +x than the bone.
            out.set(pos.x + 0.45 * cosYaw, pos.y + 0.45 * sinYaw,
                    BallisticsUnits.levelsToMeters(pos.z));
            // A bone within 1e-4 of the character's x/y is treated as unreported.
            if (!(Math.abs(pos.x - px) < 1.0e-4 && Math.abs(pos.y - py) < 1.0e-4)
                    && plausible(out, px, py, pz)) {
                lastSource = SOURCE_HAND_BONE;
                return;
            }
        } catch (RuntimeException ex) {
            Log.errorOnce("reading the hand bone", ex);
        }

        // 3. Last resort: a chest-height point in front of the body, slightly
        //    to the side.
        out.set(px + 0.55 * cosYaw + -sinYaw * 0.12,
                py + 0.55 * sinYaw + cosYaw * 0.12,
                pz + (shooter.isSneaking() ? 1.0 : 1.38));
        lastSource = SOURCE_FALLBACK;
        Log.warnOnce("muzzle-fallback", "no muzzle attachment or hand bone for the "
                + "held weapon; using the chest fallback (shots still leave in front "
                + "of the body)");
    }

    private static boolean plausible(V3 point, double px, double py, double pz) {
        if (!point.finite()) {
            return false;
        }
        double dx = point.x - px;
        double dy = point.y - py;
        double dz = point.u - pz;
        return dx * dx + dy * dy < MAX_REACH_SQ
                && dz > MIN_HEIGHT && dz < MAX_HEIGHT;
    }

    /** Label for diagnostics. */
    public static String sourceName(int source) {
        switch (source) {
            case SOURCE_ATTACHMENT: return "muzzle attachment";
            case SOURCE_HAND_BONE: return "hand bone";
            case SOURCE_FALLBACK: return "chest fallback";
            // This also covers 0, the value before any resolve.
            default: return "?";
        }
    }
}
