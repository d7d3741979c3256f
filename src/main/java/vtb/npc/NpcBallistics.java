package vtb.npc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ThreadLocalRandom;

import se.krka.kahlua.vm.KahluaTable;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.api.ImpactEvents;
import vtb.collision.HitVolumes;
import vtb.collision.ProjectileCollision;
import vtb.collision.WorldCollision;
import vtb.config.BallisticsConfig;
import vtb.effects.ImpactEffects;
import vtb.effects.ImpactMaterial;
import vtb.projectile.BallisticProjectile;
import vtb.projectile.BallisticsManager;
import vtb.projectile.ProjectilePhysics;
import vtb.weapon.BallisticProfile;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.GameTime;
import zombie.Lua.LuaManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.core.skinnedmodel.animation.AnimationPlayer;
import zombie.core.skinnedmodel.model.Model;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoGridSquare;
import zombie.iso.Vector3;
import zombie.iso.objects.IsoWindow;
import zombie.network.GameServer;

/**
 * NPC projectiles.
 * <p>
 * Two round types:
 * <ul>
 *   <li>VISUAL - tracer only, no damage decision.</li>
 *   <li>AUTHORITATIVE - reports impacts to Lua, and a completion once every pellet of the shot has ended.</li>
 * </ul>
 */
public final class NpcBallistics {

    public static final NpcBallistics INSTANCE = new NpcBallistics();

    /** Hard cap on simultaneous rounds: a bad burst or a modded fire rate cannot grow the table. */
    private static final int MAX_ROUNDS = 512;
    /** Safety cap on sub-steps per frame for a single round. */
    private static final int MAX_SUBSTEPS = 64;
    /** Torso radius in metres, used to size the aim deviation. */
    private static final double TORSO_RADIUS = 0.25;
    /** Bounds of the aim deviation (radians). */
    private static final double MIN_SIGMA = 0.0008;
    private static final double MAX_SIGMA = 0.08;
    /** Upper limit on a round's range in metres. */
    private static final double HARD_CAP = 150.0;

    /** One simulated pellet and the shot it belongs to. */
    private static final class Round {
        final BallisticProjectile p = new BallisticProjectile();
        int id;
        boolean authoritative;
        IsoGameCharacter shooter;
        HandWeapon weapon;
        BallisticProfile profile;
        int pellets;
    }

    private final ArrayList<Round> rounds = new ArrayList<Round>();
    /** Rounds drawn as tracers. */
    private final ArrayList<BallisticProjectile> tracers = new ArrayList<BallisticProjectile>();

    /** AUTHORITATIVE shots only: {@code id -> [pellets still alive]}. */
    private final HashMap<Integer, int[]> pelletsAlive = new HashMap<Integer, int[]>();

    private final ProjectileCollision collision = new ProjectileCollision();
    /**
     * This result is shared by every sweep and overwritten on each one. impact, worldEffects and
     * report read it, so they must run before the next sweep.
     */
    private final ProjectileCollision.Result res = new ProjectileCollision.Result();

    /**
     * These are scratch vectors shared by fire, visual and the impact code. tmp and muzzle are
     * overwritten on each call.
     */
    private final V3 muzzle = new V3();
    private final V3 aim = new V3();
    private final V3 dir = new V3();
    private final V3 tmp = new V3();
    private final Vector3 bone = new Vector3();

    private int nextId = 1;
    private long lastNanos;

    /** Statistics. */
    public long fired;
    public long impacts;

    private NpcBallistics() {
    }

    /**
     * Fire one NPC shot.  Returns null when no round could be spawned, otherwise a table with the
     * origin, ballistics and the {@code dirs} of every pellet.
     *
     * @param weaponObj      a {@code HandWeapon}
     * @param accuracy       hit chance in [0,1]; it sizes the deviation
     * @param maxRangeM      range limit when positive
     * @param authoritative  true = the rounds report impacts and completion
     * @param tracer         draw the rounds as tracers
     */
    public KahluaTable fire(Object shooterObj, Object targetObj,
                            double x, double y, double level,
                            Object weaponObj, double accuracy, double maxRangeM,
                            boolean authoritative, boolean tracer) {
        if (!(shooterObj instanceof IsoGameCharacter shooter) || !(weaponObj instanceof HandWeapon weapon)) return null;
        if (rounds.size() >= MAX_ROUNDS) return null;

        collision.world.bind();
        BallisticProfile prof = WeaponBallisticsResolver.resolve(weapon);
        double v0 = prof.muzzleVelocity * BallisticsConfig.velocityScale;
        double g = BallisticsConfig.GRAVITY * BallisticsConfig.gravityScale * prof.gravityScale;
        double k = prof.drag * BallisticsConfig.dragScale;
        double range = WeaponBallisticsResolver.maxDistance(weapon, prof, false);
        if (maxRangeM > 0.0) range = Math.min(range, maxRangeM);
        range = Math.min(range, HARD_CAP);

        IsoGameCharacter targetChar = targetObj instanceof IsoGameCharacter c ? c : null;
        if (targetChar != null) {
            aim.set(targetChar.getX(), targetChar.getY(),
                BallisticsUnits.levelsToMeters(targetChar.getZ()) + aimHeight(targetChar));
        } else {
            // no target character: aim at the given point, chest height
            aim.set(x, y, BallisticsUnits.levelsToMeters(level) + 1.1);
        }
        muzzleOf(shooter, aim, muzzle);

        // zero the arc on the ground distance to the aim point
        dir.set(aim.x - muzzle.x, aim.y - muzzle.y, aim.u - muzzle.u);
        double toTarget = dir.length();
        // A near-zero or non-finite direction cannot be normalised.
        if (toTarget < 0.05 || !dir.finite()) return null;
        dir.normalize();
        // The zero angle uses horizontal distance only. Height difference is already in dir.
        ProjectilePhysics.pitchUp(dir, ProjectilePhysics.zeroAngle(v0, g, k,
            Math.hypot(aim.x - muzzle.x, aim.y - muzzle.y)));

        // deviation sized from the hit chance, the torso radius and the distance
        double a = Math.max(0.02, Math.min(0.995, accuracy));
        // A 2D Gaussian with per-axis deviation sigma lands inside radius R with chance 1 -
        // exp(-R²/2σ²), so sigma = R/sqrt(-2 ln(1-a)) puts a share a of shots inside the torso
        // radius. Dividing by the distance turns that into an angle. For example, a = 0.5 at 10 m
        // gives 0.25 / (10 × 1.177) ≈ 0.021 rad. Distances under 1 m count as 1 m, so the angle
        // cannot grow without bound.
        double sigma = Math.max(MIN_SIGMA, Math.min(MAX_SIGMA,
            TORSO_RADIUS / (Math.max(1.0, toTarget) * Math.sqrt(-2.0 * Math.log(1.0 - a)))))
            * BallisticsConfig.spreadScale;
        ThreadLocalRandom rnd = ThreadLocalRandom.current();
        ProjectilePhysics.deflect(dir, rnd.nextGaussian() * sigma, rnd.nextGaussian() * sigma);

        int shotSeq = nextId++;
        // Ids wrap before reaching 1e9, so they stay positive and exact as Lua doubles. Id 0 is
        // left for visual rounds.
        if (nextId > 1_000_000_000) nextId = 1;
        int pellets = prof.pelletCount;
        double spreadRad = Math.toRadians(prof.pelletSpreadDeg);
        double life = prof.lifetime > 0 ? prof.lifetime : BallisticsConfig.projectileLifetime;

        KahluaTable result = LuaManager.platform.newTable();
        result.rawset("id", (double) shotSeq);
        // origin and ballistics, so the shot can be replayed as visual rounds
        result.rawset("ox", muzzle.x);
        result.rawset("oy", muzzle.y);
        result.rawset("ou", muzzle.u);
        result.rawset("v0", v0);
        result.rawset("g", g);
        result.rawset("k", k);
        result.rawset("range", range);
        result.rawset("life", life);
        KahluaTable dirs = LuaManager.platform.newTable();
        result.rawset("dirs", dirs);

        int made = 0;
        for (int i = 0; i < pellets && rounds.size() < MAX_ROUNDS; i++) {
            tmp.set(dir);
            // A single-pellet round keeps the deviated aim direction unchanged.
            if (pellets > 1) {
                // Taking the square root of a uniform draw spreads pellets evenly over the spread
                // disc. A plain uniform radius would crowd them toward the centre.
                double r = spreadRad * Math.sqrt(rnd.nextDouble());
                double th = rnd.nextDouble() * Math.PI * 2.0;
                ProjectilePhysics.deflect(tmp, Math.cos(th) * r, Math.sin(th) * r);
            }
            Round round = spawn(shotSeq, muzzle, tmp, v0, g, k, range, life, authoritative, tracer);
            round.p.massGrams = prof.massGrams;
            // With penetration off, every character hit stops the round.
            round.p.penetrationLeft = BallisticsConfig.penetration ? prof.penetration : 0;
            // the shooter's own body must not stop the round
            round.p.addIgnore(shooter);
            round.p.pellet = i;
            round.shooter = shooter;
            round.weapon = weapon;
            round.profile = prof;
            round.pellets = pellets;
            made++;

            KahluaTable d = LuaManager.platform.newTable();
            d.rawset("x", tmp.x);
            d.rawset("y", tmp.y);
            d.rawset("u", tmp.u);
            // Pellet directions form a 1-based Lua array keyed by spawn count, with no gaps, which
            // visual relies on.
            dirs.rawset((double) made, d);
        }
        if (made == 0) return null;   // no pellet could be spawned
        // This stores made, not prof.pelletCount, because the round cap can stop the loop early.
        // The counter must match the rounds that actually exist, or "done" is never reported.
        if (authoritative) pelletsAlive.put(shotSeq, new int[]{made});
        result.rawset("pellets", (double) made);
        // counts shots, not pellets
        fired += 1;
        return result;
    }

    /**
     * Spawn tracer-only rounds from a table produced by {@link #fire}.  They deal no damage.
     */
    public void visual(KahluaTable d) {
        if (d == null) return;
        double sx = num(d, "ox"), sy = num(d, "oy"), su = num(d, "ou");
        double v0 = num(d, "v0"), g = num(d, "g"), k = num(d, "k");
        double range = Math.min(HARD_CAP, num(d, "range"));
        double life = num(d, "life");
        // !(v0 > 1.0) also rejects NaN. A single NaN or infinity in any field makes the sum
        // non-finite. A missing or NaN life falls back to 3 s below.
        if (!(v0 > 1.0) || !Double.isFinite(sx + sy + su + g + k + range)) return;
        if (!(d.rawget("dirs") instanceof KahluaTable dirs)) return;
        muzzle.set(sx, sy, su);
        // At most 16 pellet directions are read, and reading stops at the first missing index or
        // at the round cap.
        for (int i = 1; i <= 16 && rounds.size() < MAX_ROUNDS; i++) {
            if (!(dirs.rawget((double) i) instanceof KahluaTable dd)) break;
            tmp.set(num(dd, "x"), num(dd, "y"), num(dd, "u"));
            // Stored directions are unit vectors, so a length under 0.5 or any non-finite value is
            // treated as corrupt and skipped.
            if (!tmp.finite() || tmp.length() < 0.5) continue;
            tmp.normalize();
            spawn(0, muzzle, tmp, v0, g, k, range, life > 0 ? life : 3.0, false, true);
        }
    }

    private Round spawn(int id, V3 pos, V3 d, double v0, double g, double k, double range,
                        double life, boolean authoritative, boolean showLine) {
        Round r = new Round();
        BallisticProjectile p = r.p;
        r.id = id;
        r.authoritative = authoritative;
        p.position.set(pos);
        p.previousPosition.set(pos);
        p.origin.set(pos);
        p.velocity.set(d.x * v0, d.y * v0, d.u * v0);
        p.muzzleVelocity = v0;
        p.gravity = g;
        p.drag = k;
        p.maxDistance = range;
        p.maxLifetime = life;
        p.tracer = showLine;
        p.alive = true;
        rounds.add(r);
        if (showLine) tracers.add(p);
        return r;
    }

    private static double aimHeight(IsoGameCharacter target) {
        try {
            if (target.isProne() || target.isOnFloor() || (target instanceof IsoZombie z && z.isCrawling())) {
                return 0.25;   // m: target on the ground
            }
            return target.isSneaking() ? 0.85 : 1.3;
        } catch (RuntimeException ignored) {
            return 1.3;   // m chest
        }
    }

    private void muzzleOf(IsoGameCharacter shooter, V3 aim, V3 out) {
        double sx = shooter.getX(), sy = shooter.getY();
        double su = BallisticsUnits.levelsToMeters(shooter.getZ());
        double dx = aim.x - sx, dy = aim.y - sy;
        double h = Math.hypot(dx, dy);
        // If the aim point is straight above the shooter, facing falls back to +x.
        double fx = h > 1e-6 ? dx / h : 1.0;
        double fy = h > 1e-6 ? dy / h : 0.0;
        try {
            if (shooter.hasAnimationPlayer()) {
                AnimationPlayer ap = shooter.getAnimationPlayer();
                if (ap != null && ap.isReady()) {
                    int b = ap.getSkinningBoneIndex("Bip01_R_Hand", -1);
                    if (b >= 0) {
                        Model.boneToWorldCoords(shooter, b, bone);
                        double bu = BallisticsUnits.levelsToMeters(bone.z);
                        double ox = bone.x - sx, oy = bone.y - sy;
                        // only trust the hand bone near the body
                        if (Double.isFinite(bu) && ox * ox + oy * oy < 1.0 && bu > su + 0.3 && bu < su + 1.9) {
                            // start a little ahead of the hand
                            out.set(bone.x + fx * 0.45, bone.y + fy * 0.45, bu + 0.05);
                            return;
                        }
                    }
                }
            }
        } catch (RuntimeException e) {
            Log.errorOnce("NPC muzzle from skeleton", e);
        }
        out.set(sx + fx * 0.6, sy + fy * 0.6, su + (shooter.isSneaking() ? 0.95 : 1.4));
    }

    /** Advance every round one frame.  Returns Lua events (impacts, completed shots); may be null. */
    public KahluaTable tick() {
        long now = System.nanoTime();
        // The first tick after start or reset gets dt = 0. The 0.25 s cap stops a frame hitch from
        // moving rounds far in a single frame. lastNanos is updated before the paused and empty
        // checks, so paused time does not pile up into the next dt.
        double dt = lastNanos == 0 ? 0 : Math.min(0.25, (now - lastNanos) / 1e9);
        lastNanos = now;
        if (rounds.isEmpty() || dt <= 0) return null;
        try {
            if (GameTime.isGamePaused()) return null;
        } catch (RuntimeException | LinkageError ignored) {
            // game time unavailable: keep simulating
        }
        collision.world.bind();
        KahluaTable out = null;
        // The loop walks backwards so that remove(i) does not skip the next round.
        for (int i = rounds.size() - 1; i >= 0; i--) {
            Round r = rounds.get(i);
            try {
                out = simulate(r, dt, out);
            } catch (RuntimeException e) {
                Log.errorOnce("NPC round update (round removed)", e);
                // Marking the round dead sends it through the removal below, which also decrements
                // its shot's pellet counter.
                r.p.alive = false;   // a thrown round must not be iterated every frame forever
            }
            if (!r.p.alive) {
                rounds.remove(i);
                if (r.p.tracer) tracers.remove(r.p);
                // authoritative shots report completion once every pellet has ended
                if (r.authoritative) out = finished(r.id, out);
            }
        }
        return out;
    }

    private KahluaTable simulate(Round r, double dt, KahluaTable out) {
        BallisticProjectile p = r.p;
        int steps = 0;

        double remaining = dt;
        while (remaining > 1e-9 && p.alive && steps++ < MAX_SUBSTEPS) {
            // Each sub-step covers about 4 m of travel. At 400 m/s h = 0.01 s, so 64 sub-steps
            // cover 0.64 s, more than the 0.25 s dt cap. Any time left when MAX_SUBSTEPS is
            // reached is dropped.
            double h = Math.min(remaining, BallisticsConfig.MAX_SEGMENT / Math.max(1.0, p.speed()));
            ProjectilePhysics.step(p.position, p.velocity, p.previousPosition, h, p.gravity, p.drag);
            p.age += h;
            remaining -= h;

            // clip the step at the end of the range
            double reach = p.previousPosition.dist(p.position);
            boolean toRange = false;
            if (p.traveled + reach >= p.maxDistance && reach > 1e-9) {
                // This trims the step back to exactly maxDistance. For example, traveled 148,
                // reach 4 and max 150 give a fraction of 0.5. The fraction is floored at 0 in case
                // traveled already exceeds the range.
                p.position.lerp(p.previousPosition, p.position, Math.max(0, (p.maxDistance - p.traveled) / reach));
                reach = p.previousPosition.dist(p.position);
                toRange = true;
            }

            // visual rounds ignore characters during their first metre
            boolean seen = r.authoritative || p.traveled > 1.0;
            boolean hit = collision.sweep(p.previousPosition, p.position, p.ignore, p.ignoreCount,
                r.authoritative, seen, true, res);
            double frac = hit ? res.t : 1.0;

            // authoritative rounds break the windows passed before the hit
            if (r.authoritative) {
                // The loop stops at the first window at or past the hit fraction, so it relies on
                // the windows being listed in order along the step.
                for (int w = 0; w < res.windows.count && res.windows.t[w] < frac; w++) {
                    smash(p, res.windows.window[w]);
                }
            }

            if (hit) {
                // Only the part of the step before the hit counts toward the distance travelled.
                p.traveled += reach * frac;
                p.position.set(res.point);
                out = impact(r, out);
            } else {
                p.traveled = p.traveled + reach;
            }
            // A round killed by impact must not sub-step again.
            if (!p.alive) break;

            // end of range, lifetime, or too slow
            if (toRange || p.traveled >= p.maxDistance || p.age >= p.maxLifetime
                    || p.speed() < Math.min(BallisticsConfig.MIN_SPEED, 0.25 * p.muzzleVelocity)) {
                p.alive = false;
            }
        }
        return out;
    }

    /** Bullet hole and debris for a world hit.  Visual only: never damage. */
    private void worldEffects(Round r) {
        try {
        BallisticProjectile p = r.p;
        WorldCollision.Hit hw = res.world;
        double vl = Math.max(1e-9, p.velocity.length());
        tmp.set(p.velocity.x / vl, p.velocity.y / vl, p.velocity.u / vl);
        collision.world.bind();
        IsoGridSquare cell = collision.world.square(hw.tileX, hw.tileY, hw.tileZ);
        IsoGridSquare neighbor = (hw.edgeDx == 0 && hw.edgeDy == 0) ? null
            : collision.world.square(hw.tileX + hw.edgeDx, hw.tileY + hw.edgeDy, hw.tileZ);
        int mat = ImpactMaterial.resolve(hw.kind, cell, neighbor, hw.edgeDx, hw.edgeDy);
        BallisticProfile prof = r.profile != null ? r.profile
            : (r.weapon != null ? WeaponBallisticsResolver.resolve(r.weapon) : null);
        // The squared speed ratio is the share of muzzle kinetic energy left at the same mass.
        // Half speed gives 0.25.
        double energy = (p.speed() / Math.max(1.0, p.muzzleVelocity));
        energy *= energy;
        ImpactEffects.INSTANCE.impact(res.point, hw.nx, hw.ny, hw.nu, tmp,
            hw.kind, hw.tileX, hw.tileY, hw.tileZ, hw.edgeDx, hw.edgeDy, mat, prof, energy, false);
        } catch (RuntimeException e) {
            Log.errorOnce("NPC bullet hole / impact debris", e);
        }
    }

    private KahluaTable impact(Round r, KahluaTable out) {
        BallisticProjectile p = r.p;
        // A world hit has its details in res.world. Holes and debris are skipped on the server.
        if (res.kind == ProjectileCollision.WORLD && !GameServer.server) worldEffects(r);
        if (!r.authoritative) {
            // visual rounds stop at the first hit and report nothing
            p.alive = false;
            return out;
        }
        impacts++;
        KahluaTable d = LuaManager.platform.newTable();
        d.rawset("id", (double) r.id);
        d.rawset("x", p.position.x);
        d.rawset("y", p.position.y);
        d.rawset("z", BallisticsUnits.metersToLevels(p.position.u));
        d.rawset("dist", p.origin.dist(p.position));
        double speedRatio = p.speed() / Math.max(1.0, p.muzzleVelocity);
        d.rawset("energy", speedRatio * speedRatio);
        switch (res.kind) {
            case ProjectileCollision.CHARACTER:
                IsoGameCharacter c = res.character;
                d.rawset("kind", "character");
                d.rawset("character", c);
                d.rawset("zone", zone(res.bodyPart));
                // A body part type from the sweep is used first; the ragdoll index is mapped only
                // when it is negative.
                d.rawset("part", (double) (res.bodyPartType >= 0 ? res.bodyPartType : HitVolumes.defaultType(res.bodyPart)));
                // The energy ratio must exceed 0.35, which is a speed ratio of about 0.59. One
                // pass cuts the energy ratio by 0.36 (0.6²). A full-speed round therefore keeps
                // 0.36 and can pass a second body only if drag has cost almost nothing; a third
                // pass, at 0.13, always fails.
                boolean passes = p.penetrationLeft > 0
                        && speedRatio * speedRatio > BallisticsManager.PENETRATION_ENERGY_RATIO;
                // Reporting happens before the budget, the ignore list and the velocity change, so
                // listeners see the state at the moment of the hit.
                if (ImpactEvents.hasListeners()) report(r, c, speedRatio, passes);
                if (passes) {
                    p.penetrationLeft--;
                    // Ignoring the pierced body stops the next sweep from hitting it again.
                    p.addIgnore(c);
                    // passing through a body keeps 60% of the velocity
                    p.velocity.set(p.velocity.x * 0.6, p.velocity.y * 0.6, p.velocity.u * 0.6);
                } else {
                    p.alive = false;
                }
                break;
            case ProjectileCollision.VEHICLE:
                d.rawset("kind", "vehicle");
                d.rawset("vehicle", res.vehicle);
                p.alive = false;
                break;
            default:
                d.rawset("kind", "world");
                p.alive = false;
                break;
        }
        return append(out, d);
    }

    private KahluaTable finished(int id, KahluaTable out) {
        int[] alive = pelletsAlive.get(id);
        if (alive == null) return out;
        alive[0]--;
        if (alive[0] > 0) return out;   // other pellets are still flying
        pelletsAlive.remove(id);
        KahluaTable d = LuaManager.platform.newTable();
        d.rawset("id", (double) id);
        d.rawset("kind", "done");
        return append(out, d);
    }

    private static KahluaTable append(KahluaTable table, KahluaTable row) {
        if (table == null) table = LuaManager.platform.newTable();
        // New rows go at len()+1, keeping the event list a 1-based Lua array.
        table.rawset((double) (table.len() + 1), row);
        return table;
    }

    private void smash(BallisticProjectile p, Object object) {
        if (object instanceof IsoWindow w) {
            try {
                if (!w.isDestroyed() && !w.isSmashed()) w.smashWindow();
                // The 15% velocity loss applies even if the window was already broken.
                p.velocity.set(p.velocity.x * BallisticsConfig.WINDOW_VELOCITY_KEEP,
                        p.velocity.y * BallisticsConfig.WINDOW_VELOCITY_KEEP,
                        p.velocity.u * BallisticsConfig.WINDOW_VELOCITY_KEEP);
            } catch (RuntimeException e) {
                Log.errorOnce("NPC round breaking a window", e);
            }
        }
    }

    /** Coarse hit zone for a ragdoll body part index. */
    static String zone(int bodyPart) {
        switch (bodyPart) {
            case -1:
            case HitVolumes.PELVIS:
            case HitVolumes.SPINE:
                return "torso";
            case HitVolumes.HEAD: return "head";
            default: return "limb";
        }
    }

    private static double num(KahluaTable t, String key) {
        Object v = t.rawget(key);
        return v instanceof Number n ? n.doubleValue() : Double.NaN;
    }

    /**
     * This returns the live internal list, which changes as rounds spawn and end.
     */
    public ArrayList<BallisticProjectile> tracerRounds() {
        return tracers;
    }

    public int activeCount() {
        return rounds.size();
    }

    /**
     * Clearing lastNanos makes the next tick a zero-dt warm-up.
     */
    public void reset() {
        rounds.clear();
        tracers.clear();
        pelletsAlive.clear();
        lastNanos = 0;
    }

    /** Report one pellet hit on a character to the impact listeners. */
    private void report(Round r, IsoGameCharacter target, double speedRatio, boolean penetrates) {
        BallisticProjectile p = r.p;
        ImpactEvents.Impact e = ImpactEvents.begin();
        e.npc = true;
        e.shooter = r.shooter;
        e.target = target;
        e.weapon = r.weapon;
        e.shotSeq = r.id;
        e.pellet = p.pellet;
        e.pelletCount = r.pellets;
        e.ragdollPart = res.bodyPart;
        e.bodyPartType = res.bodyPartType >= 0 ? res.bodyPartType : HitVolumes.defaultType(res.bodyPart);
        e.hitX = res.point.x;
        e.hitY = res.point.y;
        e.hitU = res.point.u;
        double vl = p.velocity.length();
        if (vl > 1e-9) {
            e.dirX = p.velocity.x / vl;
            e.dirY = p.velocity.y / vl;
            e.dirU = p.velocity.u / vl;
        }
        if (res.hasCapsuleExit) {
            e.hasCapsuleExit = true;
            e.capsuleExitX = res.capsuleExit.x;
            e.capsuleExitY = res.capsuleExit.y;
            e.capsuleExitU = res.capsuleExit.u;
        }
        e.speed = p.speed();
        e.muzzleSpeed = p.muzzleVelocity;
        e.speedRatio = speedRatio;
        e.massGrams = p.massGrams;
        if (r.profile != null) {
            e.category = r.profile.category;
            e.penetrationBudget = r.profile.penetration;
            e.energyJoules = r.profile.energy(r.profile.muzzleVelocity * speedRatio);
        }
        // The shooter is the first ignored body, so more than one entry means the round has
        // already gone through a character.
        e.pierced = p.ignoreCount > 1;
        e.penetrates = penetrates;
        ImpactEvents.fire(e, ImpactEvents.PHASE_REPORTED);
    }
}
