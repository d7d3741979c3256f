package vtb.network;

import vtb.BallisticsUnits;
import vtb.Log;
import vtb.V3;
import vtb.collision.PzWorld;
import vtb.collision.WorldCollision;
import vtb.collision.WorldQuery;
import vtb.config.BallisticsConfig;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.CombatManager;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.combat.CombatConfigKey;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameServer;
import zombie.network.fields.hit.Hit;
import zombie.network.packets.hit.PlayerHitCharacter;

/**
 * Server-side plausibility checks for incoming firearm hit messages.
 *
 * <p>Two checks: the reported damage must stay under a bound derived from the
 * weapon, and at least one ray from the shooter to the target must be free of
 * solid structure. Any hit this code cannot check, or fails while checking, is
 * accepted.</p>
 */
public final class ServerValidator {

    /**
     * Judge an incoming hit message: true = deliver normally.
     */
    public static synchronized boolean validate(Object passedHitMessage) {
        // Off the server, or with validation disabled, every message is delivered.
        if (!GameServer.server || !BallisticsConfig.serverValidation) return true;
        if (passedHitMessage instanceof PlayerHitCharacter hit) {
            try {
                HandWeapon weapon = hit.getHandWeapon();
                IsoPlayer shooter = hit.getWielder();
                IsoGameCharacter target = hit.getTargetCharacter();
                // Such hits are accepted and not counted in checked.
                if (weapon == null || shooter == null || target == null
                        || !weapon.isAimedFirearm())
                    return true; // not a firearm hit this can check
                checked++;
                String problem = damageProblem(hit, weapon);
                // Line of fire is traced only when the damage passes, and the first failed check
                // is the one reported.
                if (problem == null) problem = lineOfFireProblem(shooter, target);
                if (problem == null) return true;
                rejected++;
                // Still run the attack so the round is accounted for.
                try {
                    // A rejected hit is not delivered, but its attack still runs so the round is
                    // spent.
                    hit.attack();
                } catch (RuntimeException ex) {
                    Log.errorOnce("ammo accounting for a rejected hit", ex);
                }
                Log.warn("rejected firearm hit from " + shooter.getUsername()
                        + " on " + target.getClass().getSimpleName()
                        + '#' + target.getOnlineID() + ": " + problem);
                return false;
            } catch (RuntimeException ex) {
                Log.errorOnce("server hit validation (hits are accepted while this fails)", ex);
                // Any failure while checking accepts the hit.
                return true; // never make the server less permissive by accident
            }
        }
        return true;
    }

    private static String damageProblem(PlayerHitCharacter hit, HandWeapon weapon) {
        // Bound: max damage times the head split modifier (at least 1) times the
        // ballistic damage multiplier, with a factor of five plus one of slack.
        float headMultiplier = Math.max(1.0f, CombatManager.getInstance().getCombatConfig()
                .get(CombatConfigKey.HEAD_HIT_DAMAGE_SPLIT_MODIFIER));
        // Example: max damage 2.0, head modifier 3, multiplier 1.2 gives 2.0 * 3 * 1.2 * 5 + 1 =
        // 37.
        double allowed = weapon.getMaxDamage() * headMultiplier
                * WeaponBallisticsResolver.resolve(weapon).damageMultiplier * 5.0 + 1.0;
        // A single hit over the bound rejects the whole message; null entries are skipped.
        for (int i = 0; i < hit.getHitCount(); i++) {
            Hit h = hit.getHit(i);
            if (h != null && h.getDamage() > allowed)
                return String.format("damage %.2f exceeds %.2f", h.getDamage(), allowed);
        }
        return null;
    }

    // ---------------------------------------------------------------------
    // Line of fire: rays from several shooter heights and lateral offsets to
    // several points on the target. The shot is refused only if EVERY ray
    // meets solid structure (walls, solid floors).
    // ---------------------------------------------------------------------

    /** Shooter heights above his floor, meters. */
    private static final double[] SHOOTER_HEIGHTS = {1.40, 1.05};
    /** Head, torso, legs -- target heights above its floor, meters. */
    private static final double[] TARGET_HEIGHTS = {1.55, 1.05, 0.45};
    /** Lateral offsets across the line of fire at the shooter, meters. */
    private static final double[] LATERAL = {0.0, 0.45, -0.45};

    /**
     * Shared scratch state; validate is synchronized, so only one call uses these at a time.
     */
    private static final PzWorld world = new PzWorld();
    private static final SolidOnly solid = new SolidOnly();
    private static final WorldCollision.Hit hit = new WorldCollision.Hit();
    private static final V3 start = new V3();
    private static final V3 end = new V3();

    /** Null when a ray got through; otherwise a description of the last blocking hit. */
    private static String lineOfFireProblem(IsoPlayer shooter, IsoGameCharacter target) {
        world.bind();
        // While the world view is not ready, hits are accepted.
        if (!world.ready()) return null;
        double sz = BallisticsUnits.levelsToMeters(shooter.getZ());
        double tz = BallisticsUnits.levelsToMeters(target.getZ());
        // Ground axis perpendicular to the line of fire, for the lateral offsets.
        double dx = target.getX() - shooter.getX();
        double dy = target.getY() - shooter.getY();
        double len = Math.hypot(dx, dy);
        // With the target straight above or below the shooter the axis is zero, and all lateral
        // offsets give the same ray.
        double cx = len > 1.0e-6 ? -dy / len : 0.0;
        double cy = len > 1.0e-6 ? dx / len : 0.0;
        // Shooter's tile not known to the world: cannot judge.
        if (!world.exists((int)Math.floor(shooter.getX()), (int)Math.floor(shooter.getY()),
                (int)Math.floor(shooter.getZ())))
            return null;
        // Up to 2 x 3 x 3 = 18 rays; the first clear one accepts the hit.
        for (double height : SHOOTER_HEIGHTS) {
            for (double lateral : LATERAL) {
                start.set(shooter.getX() + cx * lateral, shooter.getY() + cy * lateral, sz + height);
                for (double th : TARGET_HEIGHTS) {
                    // A prone target presents a much lower silhouette.
                    double targetHeight = target.isProne() ? th * 0.35 : th;
                    end.set(target.getX(), target.getY(), tz + targetHeight);
                    // A true result means the ray was blocked; hit then holds that ray's obstacle.
                    if (!WorldCollision.trace(start, end, solid, hit, null)) return null;
                }
            }
        }
        // Describes the last ray traced, from the lower shooter height at the -0.45 m offset to
        // the legs point.
        return "no line of fire (blocked by " + kind(hit.kind)
                + " near " + hit.tileX + ',' + hit.tileY + ',' + hit.tileZ + ')';
    }

    /**
     * World view for the line-of-fire check: only wall edges and solid floors block;
     * cells are always empty and windows are not reported.
     */
    private static final class SolidOnly implements WorldQuery {
        /**
         * Cells never block, so only edges and floors can stop a ray.
         */
        @Override
        public int cell(int x, int y, int z) { return CELL_EMPTY; }
        @Override
        public int edge(int x, int y, int z, int dx, int dy) {
            // Only a solid edge counts as blocking; every other edge value is treated as open.
            return world.edge(x, y, z, dx, dy) == EDGE_SOLID ? EDGE_SOLID : EDGE_CLEAR;
        }
        @Override
        public boolean solidFloor(int x, int y, int z) { return world.solidFloor(x, y, z); }
        @Override
        public boolean exists(int x, int y, int z) { return world.exists(x, y, z); }
        @Override
        public Object lastWindow() { return null; }
    }

    private static String kind(int obstacle) {
        switch (obstacle) {
            case WorldCollision.HIT_WALL: return "wall/door";
            case WorldCollision.HIT_FLOOR: return "floor";
            case WorldCollision.HIT_CEILING: return "ceiling";
            // Any obstacle code without a label of its own is reported as geometry.
            default: return "geometry";
        }
    }

    private ServerValidator() {}

    public static long checked;
    public static long rejected;

    /**
     * Range the distance validator should allow for this weapon: its ballistic
     * server maximum distance plus five of slack.
     */
    public static double allowedDistance(HandWeapon w) {
        // The five of slack is added on top of the ballistic maximum, whatever that maximum is.
        return WeaponBallisticsResolver.serverMaxDistance(w) + 5.0;
    }
}
