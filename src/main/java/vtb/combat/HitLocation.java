package vtb.combat;

import vtb.collision.HitVolumes;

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
        // Every value other than -1, the pelvis, spine and head counts as LIMB, including
        // out-of-range ones.
        return switch (part) {
            case -1 -> NONE;
            case HitVolumes.PELVIS, HitVolumes.SPINE -> TORSO;
            case HitVolumes.HEAD -> HEAD;
            default -> LIMB;
        };
    }

    /** Short label for a hit's verbose log line. */
    public static String partName(int part) {
        // Values outside 0..10 are labelled "none", whereas of() maps them to LIMB.
        return switch (part) {
            case HitVolumes.PELVIS -> "pelvis";
            case HitVolumes.SPINE -> "torso";
            case HitVolumes.HEAD -> "head";
            case HitVolumes.L_UPPER_LEG -> "left thigh";
            case HitVolumes.L_LOWER_LEG -> "left shin";
            case HitVolumes.R_UPPER_LEG -> "right thigh";
            case HitVolumes.R_LOWER_LEG -> "right shin";
            case HitVolumes.L_UPPER_ARM -> "left upper arm";
            case HitVolumes.L_LOWER_ARM -> "left forearm";
            case HitVolumes.R_UPPER_ARM -> "right upper arm";
            case HitVolumes.R_LOWER_ARM -> "right forearm";
            default -> "none";
        };
    }
}
