package vtb.api;

import java.util.ArrayList;
import java.util.Map;

import vtb.V3;
import vtb.config.BallisticsConfig;
import vtb.network.BallisticsNetwork;
import vtb.projectile.BallisticProjectile;
import vtb.projectile.BallisticsManager;
import vtb.weapon.BallisticProfile;
import vtb.weapon.ProfileOverride;
import vtb.weapon.WeaponBallisticsResolver;

import zombie.characters.IsoPlayer;
import zombie.characters.NetworkPlayerAI;
import zombie.inventory.types.HandWeapon;
import zombie.network.GameClient;

/** Public facade for other mods. */
public final class BallisticsAPI {
    public static final String VERSION = "1.4.6";

    private BallisticsAPI() {}

    public static BallisticProfile getWeaponProfile(HandWeapon weapon) {
        return WeaponBallisticsResolver.resolve(weapon);
    }

    public static void registerWeaponProfile(String itemId, Map<String, Object> overrides) {
        WeaponBallisticsResolver.registerWeapon(itemId, ProfileOverride.fromMap(overrides));
    }

    public static void registerAmmoProfile(String ammoItemId, Map<String, Object> overrides) {
        WeaponBallisticsResolver.registerAmmo(ammoItemId, ProfileOverride.fromMap(overrides));
    }

    /** Explicit modder trigger; only a local player can fire. */
    public static boolean fireProjectile(IsoPlayer player, HandWeapon weapon) {
        // Returns false without firing unless both arguments are non-null and the player is local.
        if (player == null || weapon == null || !player.isLocalPlayer()) return false;
        // On a client, the player's network AI is told of the shot before the projectile spawns.
        if (GameClient.client && player.getNetworkCharacterAI() instanceof NetworkPlayerAI ai) {
            ai.onShot();
        }
        // Reports success only when spawnShot returned a projectile.
        return BallisticsManager.INSTANCE.spawnShot(player, weapon, false) != null;
    }

    public static double getCurrentZero() {
        // A negative override means none is set, so the configured value is used.
        return zeroOverride >= 0 ? zeroOverride : BallisticsConfig.zeroDistance;
    }

    /** Session override of the zero distance, capped at 1000; negative reverts to the sandbox value. */
    public static void setCurrentZero(double meters) {
        // For example, 1500 is stored as 1000 and -5 as -1. An override of 0 is kept as a real
        // override. The sandbox value in effect is kept when the first override is set.
        if (zeroOverride < 0) sandboxZero = BallisticsConfig.zeroDistance;
        zeroOverride = meters < 0 ? -1 : Math.min(1000.0, meters);
        // Reverting restores the value kept here or last captured by reapplyZero.
        BallisticsConfig.zeroDistance = zeroOverride >= 0 ? zeroOverride : sandboxZero;
    }

    private static double zeroOverride = -1, sandboxZero = 0;

    /** Re-read the sandbox zero, reapplying any API override; for code that writes the sandbox
     *  value directly rather than through {@link #setCurrentZero}. */
    public static void reapplyZero() {
        // Assumes zeroDistance holds the sandbox value at this point. Called while an override is
        // applied, it would capture the override as the sandbox value.
        sandboxZero = BallisticsConfig.zeroDistance;
        if (zeroOverride >= 0) BallisticsConfig.zeroDistance = zeroOverride;
    }

    /** True unless the network session limits shots to vanilla range. */
    public static boolean fullRange() {
        return !BallisticsNetwork.vanillaRangeOnly();
    }

    /**
     * Volatile, so a filter set on one thread is seen by readers on other threads. It is null when
     * no filter is set.
     */
    private static volatile BodyPartFilter bodyPartFilter;

    public static void setBodyPartFilter(BodyPartFilter filter) { bodyPartFilter = filter; }
    public static BodyPartFilter getBodyPartFilter() { return bodyPartFilter; }

    public static int activeProjectiles() {
        return BallisticsManager.INSTANCE.activeCount();
    }

    /** Writes active projectile positions into the given buffers, creating missing elements; returns how many were written. */
    public static int projectilePositions(V3[] out) {
        ArrayList<BallisticProjectile> active = BallisticsManager.INSTANCE.activeProjectiles();
        // Writes at most out.length entries. With 4 slots and 10 active projectiles, 4 are written
        // and the rest are skipped.
        int count = Math.min(out.length, active.size());
        for (int i = 0; i < count; i++) {
            // Only null slots are allocated, so a caller can pass the same array every frame.
            if (out[i] == null) out[i] = new V3();
            out[i].set(active.get(i).position);
        }
        return count;
    }
}
