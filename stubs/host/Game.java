// Stand-in for the game's own part around the mod: loads the mod once through the loader stand-in,
// builds maps, makes characters and firearms, fires through the vanilla attack and runs frames
// (the combat update and, while the camera mod is looking, its frame calls).
package host;

import java.nio.file.Path;

import me.zed_0xff.zombie_buddy.ZombieBuddy;
import viewpoint.core.Frame;
import viewpoint.core.View;
import viewpoint.input.CrosshairAim;
import viewpoint.gunplay.Gunplay;
import viewpoint.input.Look;
import viewpoint.render.WorldRenderer;
import zombie.CombatManager;
import zombie.Lua.LuaManager;
import zombie.ZomboidFileSystem;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.debug.LineDrawer;
import zombie.inventory.types.HandWeapon;
import zombie.iso.IsoCell;
import zombie.iso.IsoGridSquare;
import zombie.iso.IsoWorld;
import zombie.iso.sprite.IsoReticle;

public final class Game {
    private static boolean loaded;
    /** the camera mod's frame, drawn each frame while its view is on */
    public static final Frame frame = new Frame();
    /** the aiming reticle the camera mod draws */
    public static final IsoReticle reticle = new IsoReticle();

    private Game() {
    }

    /** Loads the mod in {@code modDir} once, with the game's user folder in {@code cacheDir}. */
    public static synchronized void load(Path modDir, Path cacheDir) throws Exception {
        if (loaded) return;
        loaded = true;
        ZomboidFileSystem.instance.cacheDir = cacheDir.toString();
        ZombieBuddy.load(modDir);
    }

    /** A new empty world with a floor from (x0, y0) to (x1, y1) on level 0. */
    public static IsoCell newWorld(int x0, int y0, int x1, int y1) {
        IsoWorld.instance = new IsoWorld();
        IsoPlayer.players = new IsoPlayer[4];
        IsoCell cell = IsoWorld.instance.getCell();
        for (int x = x0; x <= x1; x++) {
            for (int y = y0; y <= y1; y++) {
                cell.getOrCreateGridSquare(x, y, 0).setFloor("floors_exterior_street_01_0");
            }
        }
        return cell;
    }

    public static IsoGridSquare square(int x, int y) {
        return IsoWorld.instance.getCell().getOrCreateGridSquare(x, y, 0);
    }

    /** A pistol: 9mm, range 20. */
    public static HandWeapon pistol() {
        return new HandWeapon("Base.Pistol", "Base.Bullets9mm");
    }

    /** A shotgun: five pellets in a 2 degree cone. */
    public static HandWeapon shotgun() {
        HandWeapon w = new HandWeapon("Base.Shotgun", "Base.ShotgunShells");
        w.projectileCount = 5;
        w.projectileSpread = 2f;
        w.maxHitCount = 5;
        w.rangeFalloff = true;
        return w;
    }

    /** A hunting rifle: .308, range 40, a round may hurt two. */
    public static HandWeapon rifle() {
        HandWeapon w = new HandWeapon("Base.HuntingRifle", "Base.308Bullets");
        w.maxRange = 40f;
        w.minDamage = 2f;
        w.maxDamage = 3f;
        w.maxHitCount = 2;
        return w;
    }

    /** The local player at (x, y) facing {@code angle} radians, holding {@code weapon}. */
    public static IsoPlayer player(float x, float y, double angle, HandWeapon weapon) {
        IsoPlayer p = new IsoPlayer();
        p.setPosition(x, y, 0);
        p.setForwardAngle(angle);
        p.primaryHandItem = weapon;
        IsoPlayer.players[0] = p;
        return p;
    }

    public static IsoZombie zombie(float x, float y) {
        IsoZombie z = new IsoZombie();
        z.setPosition(x, y, 0);
        z.setForwardAngle(Math.PI);
        return z;
    }

    /** Turns the camera mod's first-person view on, looking from the player's eye at yaw and pitch. */
    public static void look(IsoPlayer p, float yaw, float pitch) {
        View.enabled = true;
        Look.captured = true;
        Look.yaw = yaw;
        Look.pitch = pitch;
        p.setForwardAngle(yaw);
        frame.camX = p.getX();
        frame.camY = p.getY();
        frame.camZ = p.getZ();
        frame.eyeX = 0f;
        frame.eyeY = p.isSneaking() ? 1.15f : 1.55f;
        frame.eyeZ = 0f;
    }

    /** Turns the camera mod's view off. */
    public static void stopLooking() {
        View.enabled = false;
        Look.captured = false;
    }

    /** The player pulls the trigger: the game's vanilla firearm attack. */
    public static void fire(IsoGameCharacter attacker) {
        if (View.enabled) CrosshairAim.snapshot(frame, attacker, attacker);
        CombatManager.getInstance().attackCollisionCheck(attacker,
                (HandWeapon) ((IsoPlayer) attacker).getPrimaryHandItem());
    }

    /**
     * One frame: while the camera mod is looking, its frame calls (aim snapshot, Gunplay's snapshot
     * and reticle, the 3D frame), then the combat update.
     */
    public static void frame() {
        LineDrawer.clear();
        IsoPlayer p = IsoPlayer.players[0];
        if (View.enabled && p != null) {
            CrosshairAim.snapshot(frame, p, p);
            Gunplay.snapshot();
            Gunplay.reticle(reticle);
            WorldRenderer.render(frame);
        }
        CombatManager.getInstance().update();
    }

    /** Runs frames at about 60 a second for {@code seconds}. */
    public static void run(double seconds) throws InterruptedException {
        long end = System.nanoTime() + (long) (seconds * 1e9);
        do {
            frame();
            Thread.sleep(16);
        } while (System.nanoTime() < end);
    }

    /** Calls a Lua global of the mod. */
    public static Object lua(String name, Object... args) {
        return LuaManager.call(name, args);
    }
}
