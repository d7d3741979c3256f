package vtb.aiming;

import vtb.V3;

import zombie.characters.IsoGameCharacter;

/**
 * The output of {@link AimProvider#solve}: where the shot starts and the
 * direction it travels in, plus diagnostics.
 */
public final class AimSolution {

    /** Origin of the view ray (camera eye or ADS sight). */
    public final V3 camera = new V3();
    /** Unit direction of the view ray. */
    public final V3 forward = new V3();

    /** World point the crosshair/aim resolves to. */
    public final V3 aimPoint = new V3();
    /** World position the bullet leaves the gun from. */
    public final V3 muzzle = new V3();
    /** Barrel axis (unit) when the muzzle attachment provides one, else zero. */
    public final V3 barrel = new V3();
    /** Final bullet direction (unit), aim ray pitched up by the zero angle. */
    public final V3 direction = new V3();

    /** True when the aim point came from a real collision hit. */
    public boolean aimHit;
    /** Collision kind of the aim hit, 0 when none. */
    public int aimKind;
    /** Character under the crosshair, or null. */
    public IsoGameCharacter aimCharacter;
    /** Body part hit by the view ray, or -1. */
    public int aimPart = -1;

    /** True when geometry blocks the chest-to-muzzle corridor. */
    public boolean muzzleBlocked;
    /** Blocking point of the muzzle sweep, valid when {@link #muzzleBlocked}. */
    public final V3 blockPoint = new V3();

    /** Pitch-up angle for the zero distance, radians. */
    public double zeroAngle;
    /** True when the camera is behind the actor, not in first person. */
    public boolean thirdPerson;
    /** Viewpoint native aim owned the ray. */
    public boolean viewpoint;
    /** Viewpoint Gunplay aiming was active. */
    public boolean gunplay;
    /** Project Viewpoint ADS reported an active sight and relayed its zero. */
    public boolean adsSight;
    /** Zero distance in metres (configured default when the sight gives none). */
    public double zeroDistance;

    /** Muzzle resolve source (MuzzleResolver.SOURCE_*) of {@link #muzzle}. */
    public int muzzleSource;
    /** Spread standard deviation in radians. */
    public double sigma;
}
