/*
 * Attaches entry and exit hooks to the viewpoint library's aiming, gunplay and world-rendering
 * methods and forwards their arguments and results to Hooks. Hooks with a writable return let
 * Hooks replace the method's result, and the Shot.begin hook can skip the original body
 * altogether.
 */
package vtb;

import me.zed_0xff.zombie_buddy.Patch;

/**
 * Hooks into Viewpoint's aiming, gunplay and world rendering.
 */
public final class ViewpointPatches {

    @Patch(className = "viewpoint.input.CrosshairAim", methodName = "snapshot")
    public static class Snapshot {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object frame,
                @Patch.Argument(1) Object subject, @Patch.Argument(2) Object owner) {
            // Runs on exit, after snapshot's own work, passing its first three arguments
            // unchanged.
            Hooks.viewpointSnapshot(frame, subject, owner);
        }
    }

    // Lets True Ballistics veto Gunplay's active state.
    @Patch(className = "viewpoint.gunplay.Gunplay", methodName = "active")
    public static class GunplayActive {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object player, @Patch.Argument(1) Object weapon,
                @Patch.Return(readOnly = false) boolean ret) {
            // Only a true result can be vetoed; a false from the original stays false, and
            // overrideGunplay is not called in that case.
            if (ret && !Hooks.overrideGunplay(player, weapon)) ret = false;
        }
    }

    // Per-frame notification after Gunplay's snapshot.
    @Patch(className = "viewpoint.gunplay.Gunplay", methodName = "snapshot")
    public static class GunplaySnapshot {
        @Patch.OnExit
        public static void exit() { Hooks.gunplayFrame(); }
    }

    // Passes reticle()'s result to True Ballistics, which returns the value to use.
    @Patch(className = "viewpoint.gunplay.Gunplay", methodName = "reticle")
    public static class GunplayReticle {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object reticle,
                @Patch.Return(readOnly = false) boolean ret) {
            ret = Hooks.gunplayReticle(reticle, ret);
        }
    }

    @Patch(className = "viewpoint.gunplay.Shot", methodName = "begin")
    public static class GunplayShot {
        /**
         * With skipOn = true, a true return from enter skips the original begin body; a false
         * return lets it run as usual.
         */
        @Patch.OnEnter(skipOn = true)
        public static boolean enter(@Patch.Argument(0) Object player,
                @Patch.Argument(1) Object weapon) {
            return Hooks.skipViewpointShot(player, weapon);
        }
    }

    @Patch(className = "viewpoint.render.WorldRenderer", methodName = "drawWeather")
    public static class Draw {
        @Patch.OnExit
        public static void exit(@Patch.Argument(0) Object scene) {
            // Runs after drawWeather returns, giving Hooks a drawing point inside the world
            // renderer with its scene argument.
            Hooks.viewpointDraw(scene);
        }
    }

    private ViewpointPatches() {}
}
