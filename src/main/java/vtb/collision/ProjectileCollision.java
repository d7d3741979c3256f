/*
 * Sweeps one segment from a to b and records the nearest world, character or vehicle hit in a
 * reused Result, as a fraction t along a→b. The world trace runs first and shortens the segment to
 * its hit. Characters are then gathered from grid squares near that shortened segment, filtered by
 * height and 2D distance, and tested against hit volumes, which can be rewound through
 * CharacterHistory. Vehicles come last: a box test against their physics shapes, or else the
 * game's own intersection. Each later test replaces the result only when it is closer. All scratch
 * vectors and arrays are instance fields, so one instance cannot serve overlapping sweeps.
 */
package vtb.collision;

import java.util.ArrayList;
import java.util.Set;

import org.joml.Matrix3f;
import org.joml.Vector3f;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;

import zombie.ai.states.FakeDeadZombieState;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoZombie;
import zombie.core.physics.Transform;
import zombie.core.physics.WorldSimulation;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoMovingObject;
import zombie.scripting.objects.VehicleScript;
import zombie.vehicles.BaseVehicle;

/**
 * Finds the first world surface, character or vehicle along one 3D segment.
 */
public final class ProjectileCollision {
  /**
   * Values stored in Result.kind; NONE means the sweep hit nothing.
   */
  public static final int NONE = 0;
  public static final int WORLD = 1;
  public static final int CHARACTER = 2;
  public static final int VEHICLE = 3;

  /** Outcome of one sweep: what was hit first and where. */
  public static final class Result {
    public int kind;
    /**
     * Fraction along the full a→b segment; it stays 1.0 when nothing was hit.
     */
    public double t = 1.0;
    public final V3 point = new V3();
    public IsoGameCharacter character;
    public int bodyPart;
    public int bodyPartType = -1;
    public BaseVehicle vehicle;
    /** A trustworthy capsule-part exit is available only when the capsule was hit. */
    public boolean hasCapsuleExit;
    public final V3 capsuleExit = new V3();
    /** Owned scratch for world details. Borrowed by the caller only until the next sweep. */
    public final WorldCollision.Hit world = new WorldCollision.Hit();
    public final WorldCollision.Crossings windows = new WorldCollision.Crossings();

    /**
     * Resets only the per-sweep fields. The point, capsuleExit and world scratch keep stale
     * values, so they mean something only when kind or hasCapsuleExit says so.
     */
    void clear() {
      kind = NONE;
      t = 1.0;
      character = null;
      vehicle = null;
      bodyPart = -1;
      bodyPartType = -1;
      hasCapsuleExit = false;
      windows.clear();
    }
  }

  /**
   * addCandidate drops any distinct character past this cap without notice.
   */
  private static final int MAX_CANDIDATES = 64;
  /**
   * Compared squared against SegmentMath.dist2D2, so the cut-off is a horizontal distance of 1.1
   * from the segment.
   */
  private static final double CHARACTER_BROAD_RADIUS = 1.1;
  private static final double VEHICLE_BROAD_RADIUS = 6.0;

  public final PzWorld world = new PzWorld();
  private final CharacterHitbox hitbox = new CharacterHitbox();
  private final HitVolumes volumes = new HitVolumes();
  private final IsoGameCharacter[] candidates = new IsoGameCharacter[MAX_CANDIDATES];
  private int candidateCount;
  private final int[] partOut = new int[2];
  private final V3 end = new V3();
  private final Vector3f va = new Vector3f(), vb = new Vector3f(), vr = new Vector3f();
  private final Transform vxf = new Transform();
  private final Vector3f la = new Vector3f(), lb = new Vector3f(), sa = new Vector3f(),
      sb = new Vector3f();
  private final Matrix3f rot = new Matrix3f();
  /**
   * Static, so one failure in any instance sends every later vehicle test to vanillaVehicle.
   */
  private static boolean vehicleBoxFailed;
  public long charactersTested, volumesBuilt, rewound;
  public long rewindTo; // rewind target for CharacterHistory, or 0 to disable
  private final double[] back = new double[4]; // scratch for CharacterHistory.offset

  public boolean sweep(V3 a, V3 b, IsoGameCharacter[] exclude, int excludeCount, boolean wantWindows,
      boolean checkCharacters, boolean checkVehicles, Result out) {
    out.clear();
    // Binds lazily; if the game has no cell yet, the sweep reports no hit.
    if (!world.ready()) world.bind();
    if (!world.ready()) return false;
    boolean worldHit = WorldCollision.trace(a, b, world, out.world,
        wantWindows ? out.windows : null);
    // Character fractions are measured along a→end and are scaled back to a→b with worldT.
    double worldT = worldHit ? out.world.t : 1.0;
    if (worldHit) {
      out.kind = WORLD;
      out.t = worldT;
      out.point.set(out.world.point);
    }
    end.lerp(a, b, worldT); // characters beyond a closer world hit are irrelevant
    if (checkCharacters) {
      long rw = rewindTo;
      // The clock is read only when rewinding, because only CharacterHistory.offset uses it.
      long now = rw > 0 ? System.nanoTime() : 0L;
      // Rewinding widens the square ring from 3x3 to 5x5 around each sampled square, since a
      // rewound character may stand away from the square it occupies now.
      gather(a, end, exclude, excludeCount, rw > 0 ? 2 : 1);
      for (int i = 0; i < candidateCount; i++) {
        IsoGameCharacter p = candidates[i];
        candidates[i] = null; // release live refs held by the reusable broadphase array
        // offset fills back with x, y, level offsets and a rotation; when it fails, the character
        // is tested in its current pose.
        boolean rev = rw > 0 && CharacterHistory.offset(p, rw, now, back);
        double ox = rev ? back[0] : 0, oy = rev ? back[1] : 0,
            oz = rev ? BallisticsUnits.levelsToMeters(back[2]) : 0;
        // The vertical filter skips a character when the segment stays wholly below its floor
        // minus 0.2 m or wholly above its floor plus its hitbox reach; the 2D filter follows.
        double maxU = Math.max(a.u, end.u),
            minU = Math.min(a.u, end.u);
        double cl = BallisticsUnits.levelsToMeters(p.getZ()) + oz;
        if (maxU < cl - 0.2 || minU > cl + CharacterHitbox.reach(p)
            || SegmentMath.dist2D2(a, end, p.getX() + ox, p.getY() + oy)
                > CHARACTER_BROAD_RADIUS * CHARACTER_BROAD_RADIUS) continue;
        charactersTested++;
        hitbox.build(p, volumes);
        if (rev) {
          // Move the volumes to the character's rewound position.
          volumes.rotateAbout(p.getX(), p.getY(), back[3]);
          volumes.translate(ox, oy, oz);
          rewound++;
        }
        volumesBuilt++;
        double hit = volumes.test(a, end, partOut);
        if (!(hit >= 0)) continue;
        // hit is measured along a→end, and end = a + worldT·(b−a). For example, hit 0.5 with
        // worldT 0.4 gives 0.2 along a→b.
        double ct = hit * worldT;
        // ct never exceeds worldT, so the nearest character replaces a world hit and any farther
        // character.
        if (ct < out.t || out.kind == NONE) {
          out.kind = CHARACTER;
          out.t = ct;
          out.character = p;
          out.bodyPart = partOut[0];
          out.bodyPartType = partOut[1];
          out.point.lerp(a, b, ct);
          double sd = a.dist(b);
          // The exit point needs a unit direction, so a segment of near-zero length reports no
          // capsule exit.
          out.hasCapsuleExit = sd > 1e-9 && volumes.exitPoint(volumes.lastIndex, out.point,
              (b.x - a.x) / sd, (b.y - a.y) / sd, (b.u - a.u) / sd, out.capsuleExit);
        }
      }
      // Resets the count; the loop above has already nulled each entry it read.
      candidateCount = 0;
    }
    // Vehicles are tested along the full a→b, not along end; testVehicles keeps a vehicle only if
    // it is closer than the current t.
    if (checkVehicles) testVehicles(a, b, out);
    return out.kind != NONE;
  }

  @SuppressWarnings("unchecked")
  private void gather(V3 a, V3 b, IsoGameCharacter[] exclude, int excludeCount, int ring) {
    // Samples the 2D path every 0.5 units. A length of 3 gives 6 steps and 7 samples. Each sample
    // scans every level the segment spans, inclusive.
    candidateCount = 0;
    IsoCell cell = world.isoCell();
    if (cell == null) return;
    int l0 = BallisticsUnits.levelOf(Math.min(a.u, b.u)),
        l1 = BallisticsUnits.levelOf(Math.max(a.u, b.u));
    double dx = b.x - a.x, dy = b.y - a.y;
    int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / 0.5));
    int lx = Integer.MIN_VALUE, ly = Integer.MIN_VALUE;
    for (int s = 0; s <= steps; s++) {
      double f = (double) s / steps;
      int x = (int) Math.floor(a.x + dx * f), y = (int) Math.floor(a.y + dy * f);
      // This only skips a repeat of the previous square; overlapping rings still meet the same
      // character again, and addCandidate removes those duplicates.
      if (x == lx && y == ly) continue;
      lx = x;
      ly = y;
      for (int level = l0; level <= l1; level++)
        for (int cx = x - ring; cx <= x + ring; cx++)
          for (int cy = y - ring; cy <= y + ring; cy++) {
            IsoGridSquare sq = cell.getGridSquare(cx, cy, level);
            if (sq == null) continue;
            ArrayList<IsoMovingObject> mov = sq.getMovingObjects();
            for (int i = 0, n = mov.size(); i < n; i++) {
              IsoMovingObject m = mov.get(i);
              if (!(m instanceof IsoGameCharacter p)) continue;
              if (hittable(p) && !contains(exclude, excludeCount, p)) addCandidate(p);
            }
          }
    }
  }

  /** A shared definition of whether an existing game character can receive a shot. */
  public static boolean hittable(IsoGameCharacter p) {
    // Excludes dead characters, those off the grid, non-zombies in god mode, grapple-only
    // reanimations, zombies feigning death, and any whose hit reaction contains "Death".
    if (p.isDead() || p.getCurrentSquare() == null) return false;
    // God mode is a game state, not a part of the anatomy shape being traced.
    if (p.isGodMod() && !p.isZombie()) return false;
    if (p instanceof IsoZombie z) {
      if (z.isReanimatedForGrappleOnly()) return false;
      if (z.isCurrentState(FakeDeadZombieState.instance())) return false;
    }
    String reaction = p.getHitReaction();
    return reaction == null || !reaction.contains("Death");
  }

  private static boolean contains(IsoGameCharacter[] values, int count, IsoGameCharacter wanted) {
    for (int i = 0; i < count; i++) if (values[i] == wanted) return true;
    return false;
  }

  private void addCandidate(IsoGameCharacter p) {
    // A linear scan is enough for at most 64 entries.
    for (int i = 0; i < candidateCount; i++) if (candidates[i] == p) return;
    if (candidateCount < MAX_CANDIDATES) candidates[candidateCount++] = p;
  }

  /**
   * Returns the entry fraction into the vehicle's physics boxes, -1 on a miss, or NaN
   * when the game's own vehicle test should be used. A failure disables this test for
   * the rest of the session.
   */
  private double vehicleBox(BaseVehicle vehicle, V3 a, V3 b) {
    // Maps game x to local x, height u to local y and game y to local z, after subtracting the
    // simulation offset and the vehicle origin. transformTranspose then applies the inverse of the
    // rotation basis.
    try {
      VehicleScript script = vehicle.getScript();
      if (script == null || WorldSimulation.instance == null) return Double.NaN;
      Vector3f extents = script.getExtents();
      Vector3f center = script.getCenterOfMassOffset();
      if (extents == null || center == null || !(extents.x > 0) || !(extents.y > 0)
          || !(extents.z > 0)) return Double.NaN;
      vehicle.getWorldTransform(vxf);
      float ox = WorldSimulation.instance.offsetX, oy = WorldSimulation.instance.offsetY;
      la.set((float) (a.x - ox - vxf.origin.x), (float) (a.u - vxf.origin.y),
          (float) (a.y - oy - vxf.origin.z));
      lb.set((float) (b.x - ox - vxf.origin.x), (float) (b.u - vxf.origin.y),
          (float) (b.y - oy - vxf.origin.z));
      // Move the segment into the vehicle's local frame.
      vxf.basis.transformTranspose(la);
      vxf.basis.transformTranspose(lb);
      // A single sum catches a NaN or infinity in any component.
      if (!Float.isFinite(la.x + la.y + la.z + lb.x + lb.y + lb.z))
        return Double.NaN;
      double best = -1;
      int count = script.getPhysicsShapeCount();
      // The chassis box is used when chassis collision is requested or no shapes exist.
      boolean chassis = script.useChassisPhysicsCollision() || count == 0;
      if (chassis) {
        Vector3f shape = script.hasPhysicsChassisShape() ? script.getPhysicsChassisShape()
            : extents;
        // The chassis box is centred on the centre-of-mass offset, with half extents taken from
        // the chassis shape or the script extents.
        best = slab(la.x - center.x, la.y - center.y, la.z - center.z,
            lb.x - center.x, lb.y - center.y, lb.z - center.z,
            shape.x * 0.5, shape.y * 0.5, shape.z * 0.5);
      }
      boolean sawBox = chassis;
      for (int shape = 0; shape < count; shape++) {
        VehicleScript.PhysicsShape p = script.getPhysicsShape(shape);
        // Only box shapes (type 1) are tested.
        if (p == null || p.type != 1) continue;
        sawBox = true;
        // Box shapes are placed by their own offset and rotation, without the centre-of-mass
        // shift; the nearest entry among all boxes and the chassis wins.
        double t = boxEntry(la, lb, p.offset, p.rotate, p.extents, sa, sb, rot);
        if (t >= 0 && (best < 0 || t < best)) best = t;
      }
      // With no chassis and no box shapes, the extents box centred on the centre of mass is used.
      if (!sawBox)
        best = slab(la.x - center.x, la.y - center.y, la.z - center.z,
            lb.x - center.x, lb.y - center.y, lb.z - center.z,
            extents.x * 0.5, extents.y * 0.5, extents.z * 0.5);
      return best;
    }
    catch (RuntimeException | LinkageError e) {
      vehicleBoxFailed = true;
      Log.error("vehicle chassis box test unavailable; using the game's vehicle test", e);
      return Double.NaN;
    }
  }

  /** Returns the smallest slab entry fraction in [0,1], or -1 for a miss. */
  static double boxEntry(Vector3f a, Vector3f b, Vector3f offset, Vector3f rotate,
      Vector3f extents, Vector3f outA, Vector3f outB, Matrix3f rot) {
    // Undoes the box offset, then the box rotation, given as XYZ angles in degrees. The transpose
    // inverts the rotation matrix.
    outA.set(a).sub(offset);
    outB.set(b).sub(offset);
    if (rotate.x != 0 || rotate.y != 0 || rotate.z != 0) {
      rot.rotationXYZ((float) Math.toRadians(rotate.x), (float) Math.toRadians(rotate.y),
          (float) Math.toRadians(rotate.z));
      rot.transformTranspose(outA);
      rot.transformTranspose(outB);
    }
    return slab(outA.x, outA.y, outA.z, outB.x, outB.y, outB.z,
        extents.x * 0.5, extents.y * 0.5, extents.z * 0.5);
  }

  /** Returns the smallest slab entry fraction in [0,1], or -1 for a miss. */
  static double slab(double ax, double ay, double az, double bx, double by, double bz,
      double hx, double hy, double hz) {
    // Intersects the segment's [0,1] range with each axis slab. For example, ax=−2, bx=2, hx=1
    // gives u=0.25 and v=0.75, narrowing the range to [0.25, 0.75]. A segment that starts inside
    // returns 0.
    double t0 = 0, t1 = 1;
    double dx = bx - ax;
    // An axis parallel to the slab either stays inside it for the whole segment or misses
    // outright.
    if (Math.abs(dx) < 1e-12) {
      if (ax < -hx || ax > hx) return -1;
    } else {
      double u = (-hx - ax) / dx, v = (hx - ax) / dx;
      if (u > v) { double s = u; u = v; v = s; }
      if (u > t0) t0 = u;
      if (v < t1) t1 = v;
      if (t0 > t1) return -1;
    }
    double dy = by - ay;
    if (Math.abs(dy) < 1e-12) {
      if (ay < -hy || ay > hy) return -1;
    } else {
      double u = (-hy - ay) / dy, v = (hy - ay) / dy;
      if (u > v) { double s = u; u = v; v = s; }
      if (u > t0) t0 = u;
      if (v < t1) t1 = v;
      if (t0 > t1) return -1;
    }
    double dz = bz - az;
    if (Math.abs(dz) < 1e-12) {
      if (az < -hz || az > hz) return -1;
    } else {
      double u = (-hz - az) / dz, v = (hz - az) / dz;
      if (u > v) { double s = u; u = v; v = s; }
      if (u > t0) t0 = u;
      if (v < t1) t1 = v;
      if (t0 > t1) return -1;
    }
    return t0;
  }

  private double vanillaVehicle(BaseVehicle vehicle, V3 a, V3 b, double sd) {
    // The game's test takes height in levels, so u is converted, and the hit's height is converted
    // back to metres.
    va.set((float) a.x, (float) a.y, (float) BallisticsUnits.metersToLevels(a.u));
    vb.set((float) b.x, (float) b.y, (float) BallisticsUnits.metersToLevels(b.u));
    Vector3f hit = vehicle.getIntersectPoint(va, vb, vr);
    if (hit == null) return -1;
    double dx = hit.x - a.x, dy = hit.y - a.y, du = BallisticsUnits.levelsToMeters(hit.z) - a.u;
    // The hit becomes a fraction by its distance from a over the segment length. A zero-length
    // segment gives 0.
    return sd > 1e-9 ? Math.sqrt(dx * dx + dy * dy + du * du) / sd : 0;
  }

  private void testVehicles(V3 a, V3 b, Result out) {
    IsoCell cell = world.isoCell();
    if (cell == null) return;
    Set<BaseVehicle> vehicles;
    // A failure to list vehicles is logged once and skips the whole vehicle pass.
    try { vehicles = cell.getVehicles(); }
    catch (RuntimeException e) { Log.errorOnce("listing vehicles", e); return; }
    if (vehicles == null || vehicles.isEmpty()) return;
    double sd = a.dist(b);
    for (BaseVehicle vehicle : vehicles) {
      if (vehicle == null) continue;
      double centre = BallisticsUnits.levelsToMeters(vehicle.getZ());
      // Broad phase: the segment must reach between 1 m below and 4 m above the vehicle's level
      // height and pass within 6 units of its centre in 2D.
      if (Math.min(a.u, b.u) > centre + 4 || Math.max(a.u, b.u) < centre - 1
          || SegmentMath.dist2D2(a, b, vehicle.getX(), vehicle.getY())
              > VEHICLE_BROAD_RADIUS * VEHICLE_BROAD_RADIUS) continue;
      try {
        // NaN marks a box test that could not run, so the game's test is used instead.
        double t = vehicleBoxFailed ? Double.NaN : vehicleBox(vehicle, a, b);
        if (Double.isNaN(t)) t = vanillaVehicle(vehicle, a, b, sd);
        // Rejects NaN, a miss of −1, anything past b, and anything not strictly closer than the
        // current hit.
        if (!(t >= 0) || t > 1 || (out.kind != NONE && t >= out.t)) continue;
        out.kind = VEHICLE;
        out.t = t;
        out.vehicle = vehicle;
        // Clears the character fields so that a vehicle result does not also name a character.
        out.character = null;
        out.hasCapsuleExit = false;
        out.bodyPartType = -1;
        out.point.lerp(a, b, t);
      }
      catch (RuntimeException e) { Log.errorOnce("vehicle intersection test", e); }
    }
  }

}
