package vtb.combat;

/**
 * Coarse body location of a ragdoll body part id.
 */
public enum HitLocation {
    HEAD,
    TORSO,
    LIMB,
    NONE;

    /** Location of a ragdoll body part; -1 is no part. */
    public static HitLocation of(int part) {
        // Every value other than -1, 0, 1 and 2 counts as LIMB, including out-of-range ones.
        return switch (part) {
            case -1 -> NONE;
            case 0, 1 -> TORSO;
            case 2 -> HEAD;
            default -> LIMB;
        };
    }

    /** Short label for a hit's verbose log line. */
    public static String partName(int part) {
        // Values outside 0..10 are labelled "none", whereas of() maps them to LIMB.
        return switch (part) {
            case 0 -> "pelvis";
            case 1 -> "torso";
            case 2 -> "head";
            case 3 -> "left thigh";
            case 4 -> "left shin";
            case 5 -> "right thigh";
            case 6 -> "right shin";
            case 7 -> "left upper arm";
            case 8 -> "left forearm";
            case 9 -> "right upper arm";
            case 10 -> "right forearm";
            default -> "none";
        };
    }
}
