package vtb.combat;

import java.lang.reflect.Field;

import vtb.Log;

import zombie.characters.BodyDamage.BodyDamage;
import zombie.characters.IsoGameCharacter;
import zombie.network.fields.hit.WeaponHit;

/**
 * Aimed player wounds without multiplayer protocol changes.
 *
 * <p>Locally, {@link #begin}/{@link #end} bracket a Hit call so {@link #resolve} can replace the
 * random body part (-1) for that victim's {@code BodyDamage}. Over the network the wound rides in
 * the private byte {@code WeaponHit.hitPart}: the low three bits keep their vanilla value, the upper
 * bits hold {@code bodyPartType + 1} (0 meaning no aimed wound).
 */
public final class TargetedWound {
    /**
     * Byte layout example: with vanilla low bits 5 and bodyPartType 4, the byte is 5 | (5 << 3) =
     * 45, and decoding gives 45 >>> 3 = 5, then 5 - 1 = 4.
     */
    private static final int FLAG_BITS = 3;
    private static final int FLAG_MASK = 7;
    /**
     * The pending wound is per thread, so a bracket on one thread never redirects a Hit on
     * another.
     */
    private static final ThreadLocal<Pending> PENDING = ThreadLocal.withInitial(Pending::new);
    private static Field hitPartField;
    private static boolean fieldResolved;

    private static final class Pending {
        IsoGameCharacter victim;
        int type = -1;
    }

    private TargetedWound() {
    }

    /** Starts an aimed wound on the victim; body part types outside 0..16 leave vanilla's pick. */
    public static void begin(IsoGameCharacter victim, int bodyPartType) {
        Pending pending = PENDING.get();
        // An out-of-range type clears the victim, so resolve keeps vanilla's random part.
        pending.victim = bodyPartType >= 0 && bodyPartType <= 16 ? victim : null;
        pending.type = bodyPartType;
    }

    public static void end() {
        Pending pending = PENDING.get();
        pending.victim = null;
        pending.type = -1;
    }

    /** Returns the pending aimed part in place of a random one (-1) for the pending victim. */
    public static int resolve(Object bodyDamage, int bodyPartType) {
        // Only a random pick (-1) is replaced. An explicit body part is never overridden.
        if (bodyPartType != -1) {
            return bodyPartType;
        }
        Pending pending = PENDING.get();
        if (pending.victim != null && bodyDamage instanceof BodyDamage damage) {
            // Damage to another character's BodyDamage inside the bracket keeps its random part.
            if (damage.getParentChar() != pending.victim) {
                return bodyPartType;
            }
            return pending.type;
        }
        return bodyPartType;
    }

    public static void encode(WeaponHit hit, int bodyPartType) {
        // Types are limited to 0..16 so that type + 1 (1..17) fits in the five upper bits. 17 << 3
        // exceeds 127, so the byte can go negative.
        if (hit == null || bodyPartType < 0 || bodyPartType > 16) {
            return;
        }
        Field field = field();
        if (field == null) {
            return;
        }
        try {
            field.setByte(hit, (byte) (field.getByte(hit) & FLAG_MASK | bodyPartType + 1 << FLAG_BITS));
        } catch (IllegalAccessException | RuntimeException e) {
            Log.errorOnce("writing the hit body part", e);
        }
    }

    /** @return the encoded body part type, or -1 when none */
    public static int decode(Object hit) {
        Field field = field();
        if (field != null && hit instanceof WeaponHit) {
            try {
                // The mask with 0xff undoes sign extension. Without it, a type of 16 would read
                // back negative.
                int encoded = (field.getByte(hit) & 0xff) >>> FLAG_BITS;
                // Upper-bit values 0 and 18..31 are not wounds and decode to -1.
                return encoded >= 1 && encoded <= 17 ? encoded - 1 : -1;
            } catch (IllegalAccessException | RuntimeException e) {
                Log.errorOnce("reading the hit body part", e);
                return -1;
            }
        }
        return -1;
    }

    /** Whether the low bits of the hit part byte equal {@code value}; {@code fallback} when unreadable. */
    public static boolean flag(Object hit, int value, boolean fallback) {
        Field field = field();
        if (field != null && hit instanceof WeaponHit) {
            try {
                return (field.getByte(hit) & FLAG_MASK) == value;
            } catch (IllegalAccessException | RuntimeException e) {
                return fallback;
            }
        }
        return fallback;
    }

    private static synchronized Field field() {
        if (!fieldResolved) {
            // The flag is set before the lookup, so a missing field is reported once and never
            // retried.
            fieldResolved = true;
            try {
                Field declaredField = WeaponHit.class.getDeclaredField("hitPart");
                declaredField.setAccessible(true);
                hitPartField = declaredField;
            } catch (ReflectiveOperationException | RuntimeException e) {
                Log.warn("WeaponHit.hitPart not found (" + e
                        + "); player wounds use vanilla's random body part in multiplayer");
            }
        }
        return hitPartField;
    }
}
