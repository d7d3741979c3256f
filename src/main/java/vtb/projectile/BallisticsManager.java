package vtb.projectile;

import java.util.ArrayList;
import java.util.Set;

import org.joml.Vector3f;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.aiming.AimProvider;
import vtb.aiming.AimSolution;
import vtb.aiming.MuzzleResolver;
import vtb.aiming.Spread;
import vtb.aiming.ViewpointBridge;
import vtb.api.BallisticsAPI;
import vtb.api.ObjectHits;
import vtb.collision.CharacterHistory;
import vtb.collision.CharacterHitbox;
import vtb.collision.HitVolumes;
import vtb.collision.ProjectileCollision;
import vtb.collision.WorldCollision;
import vtb.combat.DamageBridge;
import vtb.combat.HitLocation;
import vtb.combat.VanillaCombat;
import vtb.config.BallisticsConfig;
import vtb.debug.BallisticsDebug;
import vtb.effects.ImpactEffects;
import vtb.effects.ImpactMaterial;
import vtb.network.BallisticsNetwork;
import vtb.weapon.BallisticProfile;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.CombatManager;
import zombie.GameTime;
import zombie.SoundManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.iso.IsoWorld;
import zombie.iso.enums.MaterialType;
import zombie.iso.objects.IsoBulletTracerEffects;
import zombie.iso.objects.IsoWindow;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.fields.hit.TracerInfo;

/**
 * The ballistics subsystem's single owner: every active {@link BallisticProjectile} is simulated here,
 * as is the aiming pipeline and the network sender.
 *
 * <p>An aimed-firearm attack that {@link #wouldSimulate} accepts is taken over from vanilla between
 * {@link #beginAttack} and {@link #endAttack}; the latter spawns the shot.</p>
 *
 * <p><b>Direction.</b> Spawn direction comes from {@link AimProvider}, solved against the shot's
 * historical instant ({@code group.seenNanos}); every projectile sweep rewinds moving bodies through
 * {@link CharacterHistory} to the moment its segment flies through them.</p>
 *
 * <p>The frame delta is clamped to 250 ms and sub-stepped at no more than 4 m of travel per step
 * ({@link ProjectilePhysics}).</p>
 */
public final class BallisticsManager {
    public static final BallisticsManager INSTANCE = new BallisticsManager();

    /** Upper bound on sub-steps per projectile per tick. */
    private static final int MAX_SUBSTEPS = 32;
    /** Minimum remaining energy fraction for a round to pass through a body. */
    public static final double PENETRATION_ENERGY_RATIO = 0.35;
    /**
     * Hard cap on live rounds; launch and stress stop spawning once it is reached.
     */
    private static final int MAX_ACTIVE = 4096;

    /**
     * Used as flyOn in simulate: after an object lets the round through, object hits closer than
     * this along the next segment are ignored.
     */
    static final double OBJECT_FLY_ON_SKIP = 0.05;      // distance past an object that did not stop the round before it may be hit again

    private final ProjectilePool pool = new ProjectilePool();
    /**
     * Order is not kept: finished rounds are swap-removed in tick.
     */
    private final ArrayList<BallisticProjectile> active = new ArrayList<BallisticProjectile>(256);

    private final ProjectileCollision collision = new ProjectileCollision();
    private final V3 impactDir = new V3();

    /**
     * Shared sweep result: impact reads it, so impact must run before the next sweep overwrites
     * it.
     */
    private final ProjectileCollision.Result res = new ProjectileCollision.Result();
    private final AimProvider aim = new AimProvider();
    private final AimSolution sol = new AimSolution();
    private final ShotRandom rnd = new ShotRandom();
    public final BallisticsNetwork net = new BallisticsNetwork();

    // scratch
    private final V3 dir = new V3(), tmp = new V3();
    private final double[] cone = new double[2];
    private final Vector3f hitLoc = new Vector3f();

    private long shotSeq;
    private long lastTickNanos;
    private long lastConfigNanos;
    private IsoPlayer attackOwner;
    private HandWeapon attackWeapon;
    private boolean attackActive;

    // stats
    public long shotsFired, roundsSpawned, impactsWorld, impactsCharacter, impactsVehicle, expired;
    public double lastUpdateMs, maxUpdateMs, lastCollisionMs;
    private double collisionNanosAcc;

    private BallisticsManager() {
    }

    // ==================================================================== attack takeover =====

    /**
     * Begins an attack. If {@link #wouldSimulate} passes, the attack is remembered as ours and
     * {@code true} is returned; otherwise {@code false} and vanilla fires as usual.
     */
    public boolean beginAttack(Object chr, Object weapon) {
        // Cleared before the check so a rejected attack never inherits the previous owner or
        // weapon.
        attackActive = false;
        attackOwner = null;
        attackWeapon = null;
        if (!wouldSimulate(chr, weapon)) return false;
        attackOwner = (IsoPlayer) chr;
        attackWeapon = (HandWeapon) weapon;
        attackActive = true;
        return true;
    }

    /**
     * Would the ballistics sim take this attack over from vanilla? Requires the mod enabled, a client
     * with object-hit control, a local player holding an aimed firearm that is not empty, not shoving and
     * not in a vehicle, and either viewpoint control or iso shooting enabled.
     */
    public boolean wouldSimulate(Object chr, Object weapon) {
        try {
            if (!BallisticsConfig.enabled || GameServer.server || !VanillaCombat.objectHitControl) return false;
            if (!(chr instanceof IsoPlayer p) || !(weapon instanceof HandWeapon w)) return false;
            if (!p.isLocalPlayer() || !w.isAimedFirearm()) return false;
            if (p.isRangedWeaponEmpty() || p.isDoShove() || p.isPerformingShoveAnimation()) return false;
            if (p.getVehicle() != null) return false;
            // viewpoint-controlled always; iso only when useInIsoView is on
            return ViewpointBridge.controls(p) || BallisticsConfig.useInIsoView;
        } catch (RuntimeException e) {
            Log.errorOnce("deciding whether an attack is ballistic (vanilla firing used)", e);
            return false;
        }
    }

    /** Is our ballistics attack active for this owner? */
    public boolean attackActiveFor(Object chr) {
        return attackActive && chr == attackOwner;
    }

    public boolean attackActive() {
        return attackActive;
    }

    /** Drops the hit info vanilla collected for this owner while our attack is active. */
    public void discardVanillaTargets(Object chr) {
        if (!attackActiveFor(chr)) return;
        try {
            ((IsoGameCharacter) chr).clearHitInfo();
        } catch (RuntimeException e) {
            Log.errorOnce("clearing vanilla targets", e);
        }
    }

    /** Ends the attack; spawns the shot if the attack was ours for this owner. */
    public void endAttack(Object chr) {
        // An endAttack for any other character also drops the pending attack without spawning.
        if (!attackActiveFor(chr)) {
            // no simulated attack for this owner — just reset
            attackActive = false;
            attackOwner = null;
            attackWeapon = null;
            return;
        }
        // Fields are copied and cleared before spawning, so an exception in spawnShot cannot leave
        // the attack active.
        IsoPlayer owner = attackOwner;
        HandWeapon w = attackWeapon;
        attackActive = false;
        attackOwner = null;
        attackWeapon = null;
        try {
            spawnShot(owner, w, false);
        } catch (RuntimeException e) {
            Log.errorOnce("spawning a projectile", e);
        }
    }

    // ==================================================================== shot ====================

    public ShotGroup spawnShot(IsoPlayer owner, HandWeapon weapon, boolean test) {
        BallisticProfile p = WeaponBallisticsResolver.resolve(weapon);
        double maxDist = WeaponBallisticsResolver.maxDistance(weapon, p, BallisticsNetwork.vanillaRangeOnly());
        double v0 = p.muzzleVelocity * BallisticsConfig.velocityScale;
        // Example: gravityScale 1 with a profile scale of 0.5 gives 4.905 m/s².
        double g = BallisticsConfig.GRAVITY * BallisticsConfig.gravityScale * p.gravityScale;
        double drag = p.drag * BallisticsConfig.dragScale;

        ShotGroup grp = pool.obtainGroup();
        // Pre-increment: the first shot gets sequence 1.
        grp.seq = ++shotSeq;
        grp.shotId = BallisticsNetwork.currentShotId(owner);
        grp.shooter = owner;
        grp.weapon = weapon;
        grp.profile = p;
        grp.firedNanos = System.nanoTime();
        grp.test = test;
        // The instant the shooter had on screen when firing: the aim solve and every collision sweep
        // rewind to this moment. Test shots use the live pose.
        grp.seenNanos = test ? 0L : CharacterHistory.seenFor(owner, grp.firedNanos);
        // Enqueued before launch, so a shot whose aim or launch fails still goes out, as a miss.
        net.enqueue(grp);
        shotsFired++;

        try {
            launch(owner, weapon, p, grp, maxDist, v0, g, drag);
        } catch (RuntimeException e) {
            Log.errorOnce("launching a projectile (shot reported as a miss)", e);
        }
        return grp;
    }

    private void launch(IsoPlayer owner, HandWeapon weapon, BallisticProfile p, ShotGroup grp,
                        double maxDist, double v0, double g, double drag) {
        boolean test = grp.test;
        // solve the aim in the world as the shooter saw it
        collision.world.bind();
        collision.rewindTo = grp.seenNanos;
        boolean solved;
        try {
            solved = aim.solve(owner, weapon, p, maxDist, v0, g, drag, collision, sol);
        } finally {
            collision.rewindTo = 0;
        }
        if (!solved) {
            Log.warnOnce("aim-invalid", "could not build an aim solution; shot reported as a miss");
            return;
        }

        // tracer rounds: the profile's own, or every Nth shot
        int tracerEvery = BallisticsConfig.tracerEvery;
        // Example: tracerEvery 5 makes shots 5, 10, 15… tracers. A value of 0 or below leaves only
        // profile tracers.
        grp.tracer = p.tracer || (tracerEvery > 0 && grp.seq % tracerEvery == 0);

        // accuracy deviation, seeded from the shooter and the shot sequence
        rnd.seed(owner.getOnlineID() & 0xFFFFL, grp.seq);
        dir.set(sol.direction);
        // Both axes use the same sigma in radians; the log multiplies by 1000 to show mrad.
        double devH = rnd.gaussian() * sol.sigma;   // accuracy dispersion (deviation)
        double devV = rnd.gaussian() * sol.sigma;
        ProjectilePhysics.deflect(dir, devH, devV);

        // spawn
        int pellets = p.pelletCount;
        double coneRad = Math.toRadians(p.pelletSpreadDeg);
        double life = p.lifetime > 0 ? p.lifetime : BallisticsConfig.projectileLifetime;

        // The MAX_ACTIVE cap silently drops the remaining pellets. With pelletCount 0 no round
        // spawns, but the group is still enqueued.
        for (int i = 0; i < pellets && active.size() < MAX_ACTIVE; i++) {
            BallisticProjectile pr = pool.obtain();
            tmp.set(dir);
            // A single pellet flies on the deviated aim direction; only multi-pellet shots also
            // get a cone offset per pellet.
            if (pellets > 1) {
                rnd.cone(coneRad, cone);
                ProjectilePhysics.deflect(tmp, cone[0], cone[1]);
            }
            pr.position.set(sol.muzzle);
            pr.previousPosition.set(sol.muzzle);
            pr.origin.set(sol.muzzle);
            // Initial velocity is the direction scaled by v0; the u component is vertical.
            pr.velocity.set(tmp.x * v0, tmp.y * v0, tmp.u * v0);
            pr.muzzleVelocity = v0;
            pr.gravity = g;
            pr.drag = drag;
            pr.massGrams = p.massGrams;
            pr.maxLifetime = life;
            pr.maxDistance = maxDist;
            // With penetration disabled in config, every round stops at its first body.
            pr.penetrationLeft = BallisticsConfig.penetration ? p.penetration : 0;
            pr.tracer = grp.tracer;
            pr.pellet = i;
            pr.shotSeq = grp.seq;
            // The shooter is always the first ignored body, so a round leaving the muzzle cannot
            // hit its own shooter.
            pr.addIgnore(owner);
            pr.group = grp;
            // Aim diagnostics are recorded only in verbose mode; otherwise aimTarget stays null.
            if (BallisticsConfig.verbose && sol.aimCharacter != null) {
                pr.aimTarget = sol.aimCharacter;
                pr.aimPoint.set(sol.aimPoint);
                pr.aimTargetX = sol.aimCharacter.getX();
                pr.aimTargetY = sol.aimCharacter.getY();
                pr.aimTargetAngle = CharacterHistory.angleOf(sol.aimCharacter);
                pr.aimDistance = sol.muzzle.dist(sol.aimPoint);
                pr.aimPart = sol.aimPart;
            }
            // Counted before the blocked-muzzle check; finish decrements it again for those
            // pellets.
            grp.pelletsAlive++;
            roundsSpawned++;

            // Every pellet of a blocked muzzle impacts at the block point as a wall/door hit. It is
            // finished and freed at once and never enters active.
            if (sol.muzzleBlocked) {
                // barrel already inside a wall: impact at the contact point
                pr.position.set(sol.blockPoint);
                worldImpact(pr, sol.blockPoint, WorldCollision.HIT_WALL,
                        (int) Math.floor(sol.blockPoint.x), (int) Math.floor(sol.blockPoint.y),
                        BallisticsUnits.levelOf(sol.blockPoint.u), null);
                finish(pr);
                pool.free(pr);
                continue;
            }
            if (BallisticsDebug.enabled()) pr.recordTrail();
            active.add(pr);
        }

        // Bloom grows once per shot, not once per pellet.
        if (!test) Spread.addBloom(p);   // test shots leave the bloom alone

        if (BallisticsDebug.enabled()) {
            // view ray to the aim point, the muzzle, and the barrel direction
            BallisticsDebug.line(sol.camera, sol.aimPoint, 0.2f, 0.9f, 1f, 0.8f);
            BallisticsDebug.point(sol.muzzle, 0.08, 1f, 1f, 1f);
            if (sol.barrel.length() > 0.5) {
                tmp.set(sol.muzzle.x + sol.barrel.x * 0.6, sol.muzzle.y + sol.barrel.y * 0.6,
                        sol.muzzle.u + sol.barrel.u * 0.6);
                BallisticsDebug.line(sol.muzzle, tmp, 0.2f, 1f, 0.2f, 1f);
            }
            if (sol.muzzleBlocked) BallisticsDebug.point(sol.blockPoint, 0.25, 1f, 0.5f, 0f);
        }
        if (BallisticsConfig.verbose) {
            String aimDesc = !sol.aimHit ? " (max range)"
                    : sol.aimKind == ProjectileCollision.CHARACTER && sol.aimCharacter != null
                    ? " on " + sol.aimCharacter.getClass().getSimpleName() + "#" + sol.aimCharacter.getID()
                      + " " + HitLocation.of(sol.aimPart)
                      + String.format(" at (%.3f, %.3f) rewind=%s",
                            sol.aimCharacter.getX(), sol.aimCharacter.getY(),
                            CharacterHistory.describe(sol.aimCharacter, grp.seenNanos, grp.firedNanos))
                    : sol.aimKind == ProjectileCollision.VEHICLE ? " on a vehicle"
                    : " on the world";
            Log.info(String.format("Shot #%d id=%d weapon=%s %s v0=%.0fm/s g=%.2f drag=%.4f pellets=%d sigma=%.2fmrad zero=%.2fmrad dev=(%.2f, %.2f)mrad origin=%s(%s) aim=%s%s dir=%s range=%.0fm%s",
                    grp.seq, grp.shotId, weapon.getFullType(), p.category, v0, g, drag, pellets,
                    sol.sigma * 1000, sol.zeroAngle * 1000, devH * 1000, devV * 1000,
                    sol.muzzle, MuzzleResolver.sourceName(sol.muzzleSource), sol.aimPoint, aimDesc,
                    dir, maxDist, sol.viewpoint ? (sol.thirdPerson ? " TPS" : sol.adsSight ? " ADS(zero " + Math.round(sol.zeroDistance) + "m)" : " FPS") : " iso"));
        }
    }

    // ==================================================================== tick =====

    public void tick() {
        long now = System.nanoTime();
        long sinceConfig = now - lastConfigNanos;
        // Sandbox settings and zeroing are re-read at most once per second.
        if (sinceConfig > 1_000_000_000L) {
            lastConfigNanos = now;
            BallisticsConfig.refreshSandbox();
            BallisticsAPI.reapplyZero();
        }
        // The first tick after start or reset, and every paused tick, only records the time. The
        // gap is therefore never simulated as one step.
        if (lastTickNanos == 0 || GameTime.isGamePaused()) {
            lastTickNanos = now;
            return;
        }
        // A 600 ms hitch is simulated as 0.25 s; the rest is lost.
        double dt = Math.min(0.25, (now - lastTickNanos) / 1_000_000_000.0);
        lastTickNanos = now;

        collision.world.bind();
        recordHistory(now);
        collisionNanosAcc = 0;
        // Iterating backwards makes the swap-remove safe: the element moved into slot i comes from
        // a higher index that was already simulated this tick, so no round is skipped or run
        // twice.
        for (int i = active.size() - 1; i >= 0; i--) {
            BallisticProjectile b = active.get(i);
            try {
                simulate(b, dt);
            } catch (RuntimeException e) {
                Log.errorOnce("projectile update (round removed)", e);
                finish(b);
            }
            if (!b.alive) {
                // swap-remove + free
                int last = active.size() - 1;
                active.set(i, active.get(last));
                active.remove(last);
                pool.free(b);
            }
        }

        net.flush(pool);
        // the capsules live 10 ms, so they are added before the lines are expired and fed
        if (BallisticsConfig.debugHitboxes) drawHitboxes();
        BallisticsDebug.tick(isViewpointFrame());

        double ms = (System.nanoTime() - now) / 1e6;
        lastUpdateMs = ms;
        lastCollisionMs = collisionNanosAcc / 1e6;
        if (ms > maxUpdateMs) maxUpdateMs = ms;
    }

    /**
     * The instant this bullet's segment must be tested against moving bodies: the shot's seen instant
     * advanced by the bullet's flight time ({@code age} in seconds, scaled by {@code velocityScale}
     * capped at 1). Returns 0 (no rewind) when there is no seen instant or the result is not before
     * {@code now}.
     */
    private static long rewindTime(BallisticProjectile b, long now) {
        long seen = b.group == null ? 0L : b.group.seenNanos;
        if (seen <= 0) return 0L;
        // Example: seen is 100 ms ago and age is 0.05 s. With velocityScale 1 the segment is
        // tested at seen + 50 ms; with velocityScale 0.5 it is tested at seen + 25 ms. Scales
        // above 1 count as 1.
        long t = seen + (long) (b.age * Math.min(1.0, BallisticsConfig.velocityScale) * 1e9);
        // A result at or after now gives 0, so the live pose is used.
        return t < now ? t : 0L;
    }

    /** Records this frame's body samples for rewinding; skipped on the server. */
    private void recordHistory(long now) {
        if (!GameServer.server) CharacterHistory.wanted(now);
    }

    // ----------------------------------------------------------------- debug hitboxes

    private final CharacterHitbox hbDraw = new CharacterHitbox();
    private final HitVolumes hbVol = new HitVolumes();
    private final V3 hbA = new V3(), hbB = new V3();

    /**
     * Draws the collision volumes of up to 24 characters within 30 m of the first local player as
     * debug lines. Only runs with {@link BallisticsConfig#debugHitboxes} on.
     */
    private void drawHitboxes() {
        IsoPlayer me = IsoPlayer.players[0];
        if (me == null || IsoWorld.instance == null || IsoWorld.instance.getCell() == null) return;
        // Compared squared to avoid a square root per character.
        final double maxDist2 = 30 * 30;   // only characters near enough to aim from
        int drawn = 0;
        try {
            for (IsoMovingObject mo : (Set<IsoMovingObject>) (Set) IsoWorld.instance.getCell().getObjectList()) {
                if (!(mo instanceof IsoGameCharacter ch)) continue;
                if (ch == me || ch.isDead()) continue;
                double dx = ch.getX() - me.getX(), dy = ch.getY() - me.getY();
                if (dx * dx + dy * dy > maxDist2) continue;

                hbDraw.build(ch, hbVol);
                for (int i = 0; i < hbVol.count; i++) {
                    V3 a = hbVol.a[i], b = hbVol.b[i];
                    double r = hbVol.r[i];
                    // The head is drawn red; every other part blue.
                    boolean head = hbVol.part[i] == HitVolumes.HEAD;
                    // the axis plus four lines offset by the radius outline the capsule
                    float cr = 1f, cg = 0.2f, cb = head ? 0.2f : 1f;
                    BallisticsDebug.line(a.x, a.y, a.u, b.x, b.y, b.u, cr, cg, cb, 1f, 0.01);
                    // axis a→b
                    double ax = b.x - a.x, ay = b.y - a.y, az = b.u - a.u;
                    double al = Math.sqrt(ax * ax + ay * ay + az * az);
                    // A zero-length capsule is drawn around a vertical axis.
                    if (al < 1e-6) { ax = 0; ay = 0; az = 1; al = 1; }
                    ax /= al; ay /= al; az /= al;
                    // pick any perpendicular
                    double px = ay * 1 - az * 0, py = az * 0 - ax * 1, pz = ax * 0 - ay * 0;
                    double pl = Math.sqrt(px * px + py * py + pz * pz);
                    if (pl < 1e-6) { px = 1; py = 0; pz = 0; pl = 1; }
                    px /= pl; py /= pl; pz /= pl;
                    // second perpendicular
                    double qx = ay * pz - az * py, qy = az * px - ax * pz, qz = ax * py - ay * px;
                    for (int k = 0; k < 4; k++) {
                        double ox = (k == 0 ? px : k == 1 ? -px : k == 2 ? qx : -qx) * r;
                        double oy = (k == 0 ? py : k == 1 ? -py : k == 2 ? qy : -qy) * r;
                        double oz = (k == 0 ? pz : k == 1 ? -pz : k == 2 ? qz : -qz) * r;
                        BallisticsDebug.line(a.x + ox, a.y + oy, a.u + oz,
                                b.x + ox, b.y + oy, b.u + oz, cr, cg, cb, 0.6f, 0.01);
                    }
                }
                // Counted after drawing, so at most 24 characters are drawn.
                if (++drawn >= 24) return;   // bound the cost next to a dense crowd
            }
        } catch (RuntimeException e) {
            Log.errorOnce("drawing hitboxes", e);
        }
    }

    private static boolean isViewpointFrame() {
        IsoPlayer me = IsoPlayer.players[0];
        return me != null && ViewpointBridge.controls(me);
    }

    private void simulate(BallisticProjectile b, double dt) {
        double remaining = dt;
        int steps = 0;
        // At most 32 sub-steps per tick, and any time left after that is dropped. At 1000 m/s each
        // step is 4 ms, so a 0.25 s tick needs 63 steps but only 0.128 s is flown.
        while (remaining > 1e-9 && b.alive && steps++ < MAX_SUBSTEPS) {
            // Speed is floored at 1 m/s so the step length cannot divide by zero; a
            // near-stationary round steps at most 4 s.
            double spd = Math.max(1.0, b.speed());
            // keep the per-step travel under 4 m
            double h = Math.min(remaining, BallisticsConfig.MAX_SEGMENT / spd);
            ProjectilePhysics.step(b.position, b.velocity, b.previousPosition, h, b.gravity, b.drag);
            b.age += h;
            remaining -= h;

            double stepLen = b.previousPosition.dist(b.position);
            boolean expireAfter = false;
            // Example: maxDistance 300, traveled 298 and a 4 m step give keep 0.5, so the segment
            // is cut to 2 m. The max(0) covers a round already past its range.
            if (b.traveled + stepLen >= b.maxDistance && stepLen > 1e-9) {
                // trim the segment to the remaining range budget
                double keep = (b.maxDistance - b.traveled) / stepLen;
                b.position.lerp(b.previousPosition, b.position, Math.max(0, keep));
                stepLen = b.previousPosition.dist(b.position);
                expireAfter = true;
            }

            // one collision sweep over the segment, with moving bodies rewound to the instant
            // this segment is flown (see rewindTime)
            long tSim = System.nanoTime();
            collision.rewindTo = rewindTime(b, tSim);
            boolean hitAny;
            try {
                hitAny = collision.sweep(b.previousPosition, b.position,
                        b.ignore, b.ignoreCount,
                        !b.group.test, true, true, res);
            } finally {
                collision.rewindTo = 0;
            }
            collisionNanosAcc += System.nanoTime() - tSim;

            double t = hitAny ? res.t : 1.0;
            // objects registered with ObjectHits are swept separately; a hit on one nearer than the
            // collision result (or on the same tile as a furniture hit) is handled as an object hit
            if (!b.group.test && ObjectHits.active()) {
                double tObj = ObjectHits.sweep(b.previousPosition.x, b.previousPosition.y, b.previousPosition.u,
                        b.position.x, b.position.y, b.position.u);
                // flyOn is used once: it only filters the first segment after an object that did
                // not stop the round, in this tick or the next. That keeps the same object from
                // being hit again at t≈0.
                double coastSkip = b.flyOn; b.flyOn = 0;   // skip the object just hit so it is not hit again at t=0
                // A furniture hit in the same tile as the ObjectHits point is handed to objectHit,
                // even when the ObjectHits point lies further along the segment.
                boolean onObject = hitAny && res.kind == ProjectileCollision.WORLD
                        && res.world.kind == WorldCollision.HIT_FURNITURE
                        && tObj >= 0 && sameTile(b.previousPosition, b.position, tObj, res.world.tileX, res.world.tileY);
                // tObj * stepLen is the distance in metres from the segment start. Example: tObj
                // 0.01 on a 4 m step is 0.04 m, below the 0.05 skip.
                if (tObj >= 0 && (tObj < t || onObject) && tObj * stepLen >= coastSkip) {
                    // break windows before the object, move to the hit point and let objectHit decide
                    int nw = res.windows.count;
                    for (int i = 0; i < nw; i++) {
                        if (res.windows.t[i] >= tObj) break;
                        breakWindow(b, res.windows.window[i]);   // sorted along the segment
                    }
                    // Range is advanced only up to the object, but this sub-step's time was
                    // already taken from remaining. The next sub-step starts at the object point.
                    b.traveled += stepLen * tObj;
                    b.position.lerp(b.previousPosition, b.position, tObj);
                    if (objectHit(b)) return;   // stopped by the object
                    b.flyOn = OBJECT_FLY_ON_SKIP;
                    // Skips the window loop, impact handling, aim check and expiry tests for this
                    // sub-step. The next segment, in this tick or the next, sweeps on from the
                    // object with flyOn set.
                    continue;   // not stopped: fly on from the hit point
                }
            }
            // break the windows the segment passes before its stopper
            int nw = res.windows.count;
            for (int i = 0; i < nw; i++) {
                double ti = res.windows.t[i];
                if (ti >= t) break;
                breakWindow(b, res.windows.window[i]);
            }
            if (hitAny) {
                // Marks the aimed-at character as hit, so aimMissed is not reported for this
                // round.
                if (res.kind == ProjectileCollision.CHARACTER && res.character == b.aimTarget) b.aimChecked = true;   // the aimed-at character was hit
                // continue from the exact contact point
                b.traveled += stepLen * t;
                b.position.set(res.point);
                if (BallisticsDebug.enabled()) b.recordTrail();
                // impact may leave the round alive after a body pass; the loop then continues from
                // the contact point.
                impact(b);
            } else {
                b.traveled += stepLen;
                if (BallisticsDebug.enabled() && steps % 2 == 0) b.recordTrail();
            }

            // once past the aim distance without hitting the aimed-at character, report the miss
            if (b.aimTarget != null && !b.aimChecked && b.traveled >= b.aimDistance) aimMissed(b, tSim);

            if (!b.alive) return;   // hit: the bullet is spent
            if (expireAfter || b.traveled >= b.maxDistance || b.age >= b.maxLifetime
                    || b.speed() < Math.min(BallisticsConfig.MIN_SPEED, 0.25 * b.muzzleVelocity)) {
                expire(b);
                return;
            }
        }
    }

    // ----------------------------------------------------------------- aim-miss diagnostics

    /**
     * A round passed its aim distance without touching the character it was aimed at. In verbose mode,
     * logs how far the segment passed from the aim point, how the body moved and turned since the aim,
     * and the rewind used.
     */
    private void aimMissed(BallisticProjectile b, long now) {
        b.aimChecked = true;
        if (!BallisticsConfig.verbose) return;
        try {
            IsoGameCharacter c = b.aimTarget;
            // closest approach of the last segment to the aim point
            double ax = b.previousPosition.x, ay = b.previousPosition.y, az = b.previousPosition.u;
            double dx = b.position.x - ax, dy = b.position.y - ay, dz = b.position.u - az;
            double len2 = dx * dx + dy * dy + dz * dz;
            // Projection of the aim point onto the segment, clamped to its ends; a degenerate
            // segment uses its start.
            double t = len2 > 1e-12
                    ? Math.max(0, Math.min(1, ((b.aimPoint.x - ax) * dx + (b.aimPoint.y - ay) * dy
                      + (b.aimPoint.u - az) * dz) / len2)) : 0;
            double rx = (ax + dx * t) - b.aimPoint.x;
            double ry = (ay + dy * t) - b.aimPoint.y;
            double rz = (az + dz * t) - b.aimPoint.u;
            double closest = Math.sqrt(rx * rx + ry * ry + rz * rz);
            // Horizontal miss distance; rz is the vertical part.
            double side = Math.hypot(rx, ry);
            double movedX = c.getX() - b.aimTargetX;
            double movedY = c.getY() - b.aimTargetY;
            float turned = CharacterHistory.angleOf(c);
            // A NaN facing on either side reports no turn.
            double turnedDeg = Float.isNaN(turned) || Float.isNaN(b.aimTargetAngle)
                    ? 0 : Math.toDegrees(CharacterHistory.angleDelta(turned, b.aimTargetAngle));
            Log.info(String.format("Shot #%d pellet %d passed %s#%d (%s under the crosshair) without touching it: "
                            + "%.3fm from the aim point (side %.3f, up %.3f) after %.3fs; "
                            + "the body moved (%.3f, %.3f) = %.2fm and turned %.1fdeg since the aim; "
                            + "rewind=%s; dead=%s",
                    b.shotSeq, b.pellet, c.getClass().getSimpleName(), c.getID(),
                    HitLocation.of(b.aimPart), closest, side, rz, b.age, movedX, movedY,
                    Math.hypot(movedX, movedY), turnedDeg,
                    CharacterHistory.describe(c, rewindTime(b, now), now), c.isDead()));
        } catch (RuntimeException e) {
            Log.errorOnce("aim miss diagnostics", e);
        }
    }

    // ----------------------------------------------------------------- impact dispatch

    private void impact(BallisticProjectile b) {
        switch (res.kind) {
            case ProjectileCollision.CHARACTER -> {
                impactsCharacter++;
                IsoGameCharacter target = res.character;
                // Speed kept as a fraction of muzzle velocity; its square is the energy fraction.
                // At v0 900 m/s and 500 m/s now, keep is 0.556 and keep² is 0.309.
                double keep = b.speed() / Math.max(1.0, b.muzzleVelocity);
                // more than the shooter ignored: this round already passed through a body
                boolean anyHit = b.ignoreCount > 1;
                int accepted = DamageBridge.hitCharacter(b.group, target, res.bodyPart,
                        res.bodyPartType, keep, anyHit, b, res);
                tracer(b, null);
                debugImpact(b, 1f, 0.15f, 0.15f);
                if (BallisticsConfig.verbose || BallisticsConfig.debugImpacts) {
                    Log.info(String.format("Shot #%d pellet %d hit %s#%d %s at %.1fm after %.3fs, %.0fm/s %.0fJ%s",
                            b.shotSeq, b.pellet, target.getClass().getSimpleName(), target.getID(),
                            HitLocation.of(res.bodyPart), b.origin.dist(res.point), b.age,
                            b.speed(), b.energy(), accepted == 0 ? " (no damage)" : ""));
                }
                // pass through only with penetration left and enough remaining energy
                boolean penetrate = accepted == 1 && b.penetrationLeft > 0
                        && keep * keep > PENETRATION_ENERGY_RATIO;
                if (penetrate) {
                    b.penetrationLeft--;
                    // The body is ignored from now on, so the next sweep, which starts at its
                    // contact point, cannot hit it again.
                    b.addIgnore(target);
                    // Cuts speed to 60%, so energy falls to 36%. A round that still had full speed
                    // (keep 1 → 0.6, keep² 0.36) can just pass one more body if drag has not
                    // slowed it further.
                    b.velocity.set(b.velocity.x * 0.6, b.velocity.y * 0.6, b.velocity.u * 0.6);
                } else {
                    finish(b);
                }
            }
            case ProjectileCollision.VEHICLE -> {
                impactsVehicle++;
                DamageBridge.hitVehicle(b.group, res.vehicle, b.speed() / Math.max(1.0, b.muzzleVelocity));
                tracer(b, null);
                debugImpact(b, 1f, 0.5f, 0.1f);
                finish(b);
            }
            default -> {
                worldImpact(b, res.point, res.world.kind, res.world.tileX, res.world.tileY, res.world.tileZ, res.world);
                finish(b);
            }
        }
    }

    private void worldImpact(BallisticProjectile b, V3 point, int kind, int tx, int ty, int tz, WorldCollision.Hit meta) {
        impactsWorld++;
        IsoGridSquare sq = collision.world.square(tx, ty, tz);
        tracer(b, sq);
        debugImpact(b, 1f, 0.15f, 0.15f);
        if (BallisticsConfig.verbose || BallisticsConfig.debugImpacts) {
            Log.info(String.format("Shot #%d pellet %d hit world (%s) at %s, %.1fm after %.3fs",
                    b.shotSeq, b.pellet, worldKind(kind), point, b.origin.dist(point), b.age));
        }
        // impact effects and sound, for real shots off the server
        ShotGroup grp = b.group;
        if (!grp.test && grp.shooter != null && sq != null && !GameServer.server) {
            // Floored so a stopped round does not divide by zero.
            double spd = Math.max(1e-9, b.velocity.length());
            impactDir.set(b.velocity.x / spd, b.velocity.y / spd, b.velocity.u / spd);
            double sx, sy, su; int edx, edy;
            if (meta != null && (meta.nx != 0 || meta.ny != 0 || meta.nu != 0)) {
                // surface normal and edge from the collision hit
                sx = meta.nx; sy = meta.ny; su = meta.nu;
                edx = meta.edgeDx; edy = meta.edgeDy;
            } else {
                // fallback: the wall is the grid line the bullet crosses
                if (Math.abs(impactDir.x) >= Math.abs(impactDir.y)) {
                    edx = impactDir.x >= 0 ? 1 : -1; edy = 0; sx = -edx; sy = 0; su = 0;
                } else {
                    edx = 0; edy = impactDir.y >= 0 ? 1 : -1; sx = 0; sy = -edy; su = 0;
                }
            }
            // The square across the edge is looked up only when an edge exists, otherwise null.
            int mat = ImpactMaterial.resolve(kind, sq,
                    (edx == 0 && edy == 0) ? null : collision.world.square(tx + edx, ty + edy, tz), edx, edy);
            // Example: 450 m/s left of 900 m/s gives 0.25 of the muzzle energy.
            double e = b.speed() / Math.max(1.0, b.muzzleVelocity); e *= e;   // remaining energy fraction
            try {
                ImpactEffects.INSTANCE.impact(point, sx, sy, su, impactDir, kind,
                        tx, ty, tz, edx, edy, mat, grp.profile, e, GameClient.client);
            } catch (RuntimeException err) {
                Log.errorOnce("bullet hole / impact debris", err);   // cosmetic — never fault the sim
            }
            // vanilla bullet effect and impact sound on the hit square
            try {
                boolean skipAttachedTile = false;
                // The vanilla bullet effect is added only when not a network client.
                if (!GameClient.client) {
                    IsoBulletTracerEffects.Effect bulletEffect = IsoBulletTracerEffects.getInstance().addEffect(
                            grp.shooter,
                            (float)b.origin.dist(point), (float)point.x, (float)point.y,
                            (float)BallisticsUnits.metersToLevels(point.u), null);
                    hitLoc.set((float)point.x, (float)point.y,
                            (float)BallisticsUnits.metersToLevels(point.u));
                    // When vanilla's square hit handles the tile, the impact sound below is
                    // skipped.
                    skipAttachedTile = bulletEffect != null
                            && CombatManager.getInstance().hitIsoGridSquare(sq, hitLoc, bulletEffect);
                }
                if (!skipAttachedTile) {
                    MaterialType vanillaMat = null;
                    // Material 0, or a name MaterialType does not know, falls back to the generic
                    // impact sound.
                    if (mat > 0) {
                        try { vanillaMat = MaterialType.valueOf(ImpactMaterial.NAMES[mat]); }
                        catch (IllegalArgumentException ignore) { vanillaMat = null; }
                    }
                    if (vanillaMat != null) SoundManager.instance.playImpactSound(sq, grp.weapon.getAmmoType(), vanillaMat);
                    else SoundManager.instance.playImpactSound(sq, grp.weapon.getAmmoType());
                }
            } catch (RuntimeException err) {
                Log.errorOnce("world impact effect", err);   // cosmetic — never fault the sim
            }
        }
    }

    /** Smashes a window the bullet passes through (unless already destroyed) and slows the bullet. */
    private void breakWindow(BallisticProjectile b, Object windowObj) {
        if (!(windowObj instanceof IsoWindow window) || b.group.test) return;
        try {
            if (!window.isDestroyed()) {
                window.addBrokenGlass(b.group.shooter);
                window.smashWindow();
            }
            // Speed drops by 15% even through an already-destroyed window; energy falls to about
            // 72%.
            b.velocity.set(b.velocity.x * BallisticsConfig.WINDOW_VELOCITY_KEEP,
                    b.velocity.y * BallisticsConfig.WINDOW_VELOCITY_KEEP,
                    b.velocity.u * BallisticsConfig.WINDOW_VELOCITY_KEEP);
            if (BallisticsDebug.enabled()) BallisticsDebug.point(b.position, 0.3, 0.5f, 0.8f, 1f);
        } catch (RuntimeException e) {
            Log.errorOnce("breaking a window", e);   // cosmetic — never fault the sim
        }
    }

    private void tracer(BallisticProjectile b, IsoGridSquare endSq) {
        // A new TracerInfo is allocated per call.
        if (!GameClient.client || b.group.test) return;   // tracers are collected only on clients
        TracerInfo ti = new TracerInfo();
        ti.set((float) b.origin.dist(b.position), (float) b.position.x, (float) b.position.y,
                (float) BallisticsUnits.metersToLevels(b.position.u), endSq);
        b.group.addTracer(ti);
    }

    private void expire(BallisticProjectile b) {
        expired++;
        tracer(b, null);
        if (BallisticsConfig.verbose) {
            Log.info(String.format("Shot #%d pellet %d spent at %s after %.1fm / %.3fs (%.0fm/s)",
                    b.shotSeq, b.pellet, b.position, b.traveled, b.age, b.speed()));
        }
        finish(b);
    }

    /** Is the point {@code t} of the way from {@code a} to {@code b} inside tile ({@code tx},{@code ty})? */
    private static boolean sameTile(V3 a, V3 b, double t, int tx, int ty) {
        double x = a.x + (b.x - a.x) * t, y = a.y + (b.y - a.y) * t;
        return (int) Math.floor(x) == tx && (int) Math.floor(y) == ty;
    }

    /** Hit an object at the current position. Returns whether the object stopped the bullet
     *  (then it is finished); otherwise the bullet flies on. */
    private boolean objectHit(BallisticProjectile b) {
        impactsWorld++;
        double spd = Math.max(1e-9, b.velocity.length());
        boolean stopped = ObjectHits.hit(b.position.x, b.position.y, b.position.u,
                b.velocity.x / spd, b.velocity.y / spd, b.velocity.u / spd, spd, b.massGrams, b.group.shooter);
        if (BallisticsDebug.enabled()) b.recordTrail();
        debugImpact(b, 0.3f, 1f, 0.3f);
        if (BallisticsConfig.verbose || BallisticsConfig.debugImpacts) {
            Log.info(String.format("Shot #%d pellet %d hit an object at %s, %.1fm after %.3fs, %.0fm/s%s",
                    b.shotSeq, b.pellet, b.position, b.origin.dist(b.position), b.age, spd, stopped ? "" : " (flies on)"));
        }
        if (!stopped) return false;   // the bullet flies on
        IsoGridSquare sq = collision.world.square((int) Math.floor(b.position.x), (int) Math.floor(b.position.y),
                (int) Math.floor(BallisticsUnits.metersToLevels(b.position.u) + 1e-6));
        tracer(b, sq);
        int tx = (int) Math.floor(b.position.x), ty = (int) Math.floor(b.position.y);
        int tz = (int) Math.floor(BallisticsUnits.metersToLevels(b.position.u) + 1e-6);
        // Resolved as furniture with no neighbouring square.
        int mat = sq != null ? ImpactMaterial.resolve(WorldCollision.HIT_FURNITURE, sq, null, 0, 0) : 0;   // resolved as furniture
        boolean test = b.group.test;
        // full impact effect where ObjectHits covers the tile, debris only elsewhere
        if (!GameServer.server && !test) {
            try {
                impactDir.set(b.velocity.x / spd, b.velocity.y / spd, b.velocity.u / spd);
                double eSpent = spd / Math.max(1.0, b.muzzleVelocity); eSpent *= eSpent;
                if (ObjectHits.covers(tx, ty, tz)) {
                    // The surface normal is taken as the reverse of the travel direction.
                    ImpactEffects.INSTANCE.impact(b.position, -impactDir.x, -impactDir.y, -impactDir.u, impactDir,
                            WorldCollision.HIT_FURNITURE, tx, ty, tz, 0, 0, mat, b.group.profile, eSpent, GameClient.client);
                } else {
                    ImpactEffects.INSTANCE.debrisOnly(b.position, impactDir, tx, ty, tz, mat, b.group.profile, eSpent);
                }
            } catch (RuntimeException err) {
                Log.errorOnce("object impact effects", err);   // cosmetic — never fault the sim
            }
        }
        // vanilla material impact sound
        try {
            if (sq != null && b.group.weapon != null && !GameServer.server) {
                MaterialType vm = null;
                if (mat > 0) { try { vm = MaterialType.valueOf(ImpactMaterial.NAMES[mat]); } catch (IllegalArgumentException ignore) { vm = null; } }
                if (vm != null) SoundManager.instance.playImpactSound(sq, b.group.weapon.getAmmoType(), vm);
                else SoundManager.instance.playImpactSound(sq, b.group.weapon.getAmmoType());
            }
        } catch (RuntimeException err) {
            Log.errorOnce("object impact sound", err);   // cosmetic — never fault the sim
        }
        finish(b);   // stopped: the bullet is spent
        return true;
    }

    private void finish(BallisticProjectile b) {
        // Idempotent, so each round decrements its group's live count exactly once.
        if (!b.alive) return;
        if (BallisticsDebug.enabled()) drawTrail(b);
        b.alive = false;
        if (b.group != null) b.group.pelletsAlive--;
    }

    private void drawTrail(BallisticProjectile b) {
        float[] t = b.trail;
        double px = b.origin.x, py = b.origin.y, pz = b.origin.u;
        for (int i = 0; i < b.trailCount; i++) {
            BallisticsDebug.line(px, py, pz, t[i * 3], t[i * 3 + 1], t[i * 3 + 2],
                    1f, 0.9f, 0.1f, 0.9f, BallisticsConfig.debugLifetime);
            px = t[i * 3]; py = t[i * 3 + 1]; pz = t[i * 3 + 2];
        }
        // last recorded point to the final position
        BallisticsDebug.line(px, py, pz, b.position.x, b.position.y, b.position.u,
                1f, 0.9f, 0.1f, 0.9f, BallisticsConfig.debugLifetime);
    }

    private void debugImpact(BallisticProjectile b, float r, float g, float bl) {
        if (!BallisticsConfig.debugImpacts) return;
        BallisticsDebug.point(b.position, 0.15, r, g, bl);
        BallisticsDebug.line(b.previousPosition, b.position, 1f, 0.55f, 0f, 1f);
    }

    private static String worldKind(int kind) {
        return switch (kind) {
            case WorldCollision.HIT_WALL -> "wall/door";
            case WorldCollision.HIT_LOW -> "low wall/fence";
            case WorldCollision.HIT_FLOOR -> "floor/ground";
            case WorldCollision.HIT_CEILING -> "ceiling";
            case WorldCollision.HIT_TREE -> "tree";
            case WorldCollision.HIT_FURNITURE -> "furniture";
            case WorldCollision.HIT_VOID -> "edge of the world";
            default -> "?";
        };
    }

    // ==================================================================== accessors for the UI =====

    public ArrayList<BallisticProjectile> activeProjectiles() {
        // The live list: it changes on every tick, through spawning and swap-removal.
        return active;
    }

    public int activeCount() {
        return active.size();
    }

    public double collisionStats() {
        return collision.charactersTested;
    }

    public void reset() {
        // Rounds are freed directly, without finish.
        for (BallisticProjectile b : active) pool.free(b);
        active.clear();
        net.clear(pool);
        BallisticsDebug.clear();
        CharacterHistory.clear();
        attackActive = false;
        lastTickNanos = 0;   // the next tick only records its time
    }

    // ==================================================================== development aids =====

    /**
     * Launches {@code count} test shots on the same frame, each pellet rotated randomly within ±35°
     * horizontally and given a random vertical velocity change. Test shots do not advance the bloom.
     */
    public int stress(IsoPlayer owner, HandWeapon weapon, int count) {
        int before = active.size();
        for (int i = 0; i < count && active.size() < MAX_ACTIVE; i++) {
            ShotGroup g = spawnShot(owner, weapon, true);
            if (g == null) break;
            // rotate each pellet's direction randomly
            for (int k = active.size() - g.pelletsAlive; k < active.size(); k++) {
                BallisticProjectile b = active.get(k);
                // Horizontal turn within ±35°; vertical speed changes within ±10 m/s.
                double ang = (rnd.uniform() - 0.5) * Math.toRadians(70);
                double ca = Math.cos(ang), sa = Math.sin(ang);
                double nx = b.velocity.x * ca - b.velocity.y * sa;
                double ny = b.velocity.x * sa + b.velocity.y * ca;
                b.velocity.set(nx, ny, b.velocity.u + (rnd.uniform() - 0.5) * 20);
            }
        }
        return active.size() - before;
    }

    public String stats() {
        return String.format("active=%d shots=%d rounds=%d impacts: world=%d characters=%d vehicles=%d expired=%d"
                        + " | update %.3fms (collision %.3fms, max %.3fms)"
                        + " | net pending=%d sent=%d packets=%d (%.1f/s)"
                        + " | hitbox tests=%d",
                active.size(), shotsFired, roundsSpawned, impactsWorld, impactsCharacter, impactsVehicle, expired,
                lastUpdateMs, lastCollisionMs, maxUpdateMs,
                net.pendingCount(), net.shotsSent, net.packetsSent, net.packetsPerSecond,
                collision.charactersTested);
    }

    public void resetStats() {
        // Only the maximum is reset; counters keep running.
        maxUpdateMs = 0;
    }
}
