package vtb.network;

import java.util.ArrayDeque;
import java.util.ArrayList;

import vtb.Log;
import vtb.config.BallisticsConfig;
import vtb.projectile.ProjectilePool;
import vtb.projectile.ShotGroup;

import zombie.characters.IsoPlayer;
import zombie.characters.NetworkPlayerAI;
import zombie.network.GameClient;
import zombie.network.fields.hit.WeaponHit;

/**
 * Client-side sender for finished shots.
 *
 * <p>Completed shot groups are queued in fire order and sent through the vanilla
 * {@code GameClient.sendPlayerHit} with the shot's own shotID: one datagram per hit
 * target, or a single miss datagram when nothing was hit. Sends are spaced to roughly
 * the shooter's fire cadence (never waiting more than a second) so a burst does not
 * leave in a single frame.</p>
 */
public final class BallisticsNetwork {

    /** Completed shots waiting to be flushed to the network, in fire order. */
    private final ArrayDeque<ShotGroup> pending = new ArrayDeque<>();

    /** When the last real shot was sent. */
    private long lastSendNanos;

    /** Fire instant of the last real shot sent -- the cadence sends are paced by. */
    private long lastSentFireNanos;

    /** Scratch reused for the miss packet. */
    private final ArrayList<WeaponHit> missHits = new ArrayList<>(1);

    /** True once the server has confirmed it runs the ballistics protocol. */
    public static volatile boolean serverConfirmed;

    /** The version the server reported. */
    public static volatile String serverVersion = "";

    /**
     * Counts datagrams, so a shot that hits three targets adds three here.
     */
    public long packetsSent;
    /**
     * Counts shots actually sent from a local client player, one per shot whatever its datagram
     * count.
     */
    public long shotsSent;

    private long statWindowNanos;
    private long statWindowPackets;
    /** Datagrams per second over the last measured second. */
    public double packetsPerSecond;

    /** On a client, vanilla range applies until the server has confirmed the protocol. */
    public static boolean vanillaRangeOnly() {
        // False on a server and in single player, where there is no protocol to confirm.
        return GameClient.client && !serverConfirmed;
    }

    /** Queue a completed shot behind the ones still waiting. */
    public void enqueue(ShotGroup group) {
        pending.addLast(group);
    }

    /** Shots waiting to be sent. */
    public int pendingCount() {
        return pending.size();
    }

    /** Waiting shots that are not test shots. */
    public int pendingRealShots() {
        int real = 0;
        // Test shots are queued like real ones but never produce a datagram.
        for (ShotGroup g : pending) if (!g.test) real++;
        return real;
    }

    /**
     * Send queued shots in fire order, stopping at the first one that is not complete
     * yet or whose send would outrun the shooter's fire cadence.
     */
    public void flush(ProjectilePool pool) {
        long now = System.nanoTime();
        while (!pending.isEmpty()) {
            ShotGroup head = pending.peekFirst();
            // An incomplete head holds back everything behind it, so shots always leave in fire
            // order.
            boolean due = head.complete();
            // Space real sends like the shots were fired (90% of the fire gap,
            // capped at one second) instead of letting one frame spill them all.
            if (due && lastSentFireNanos != 0 && GameClient.client && !head.test) {
                // Example: fired 100 ms after the last sent shot gives a 90 ms gap, so this shot
                // is held until 90 ms after the last send.
                long gap = (long) ((head.firedNanos - lastSentFireNanos) * 0.9);
                // A zero or negative gap, from the same or an earlier fire instant, does not hold
                // the shot.
                if (gap > 0 && now - lastSendNanos < Math.min(gap, 1_000_000_000L)) {
                    due = false;
                }
            }
            ShotGroup group = due ? pending.pollFirst() : null;
            if (group == null) break;
            if (!group.test) {
                lastSendNanos = now;
                lastSentFireNanos = group.firedNanos;
            }
            // A failing shot must not stop the flush: the error is logged once and the group still
            // goes back to the pool.
            try {
                finish(group);
            } catch (RuntimeException e) {
                Log.errorOnce("finishing a shot", e);
            }
            pool.freeGroup(group);
        }
        // Packet rate measurement over roughly one-second windows.
        if (now - statWindowNanos > 1_000_000_000L) {
            // Example: 45 datagrams over a 1.5 s window gives 30 per second.
            packetsPerSecond = statWindowPackets * 1_000_000_000.0 / Math.max(1L, now - statWindowNanos);
            statWindowPackets = 0;
            statWindowNanos = now;
        }
    }

    /** Drop everything without sending. */
    public void clear(ProjectilePool pool) {
        while (!pending.isEmpty()) pool.freeGroup(pending.pollFirst());
    }

    private void finish(ShotGroup g) {
        // Test shots and shots without a shooter or weapon send nothing and cause no wear.
        if (g.test || g.shooter == null || g.weapon == null) return;

        // Weapon wear for a shot that hit something.
        if (g.conditionHit && !g.weapon.isMelee()) {
            g.weapon.checkSyncItemFields(
                g.weapon.damageCheck(0, 1.0f, false, true, g.shooter));
        }

        // Only the client owning the shooter sends; elsewhere only the wear above applies.
        if (GameClient.client && g.shooter.isLocal()) {
            // Every datagram of this shot carries the shot's own shotID; the
            // player's real ID is restored afterwards.
            NetworkPlayerAI ai = g.shooter.getNetworkCharacterAI() instanceof NetworkPlayerAI networkAi
                    ? networkAi : null;
            // Saved before the swap so the finally block can restore it; zero when there is no
            // network AI.
            byte realShotId = ai != null ? ai.getShotID() : 0;
            try {
                if (ai != null) {
                    ai.setShotID(g.shotId);
                }
                if (g.targetCount == 0) {
                    // Miss: one hit entry with no target.
                    missHits.clear();
                    WeaponHit miss = new WeaponHit();
                    // The miss list is reused between shots, so it is cleared and refilled with a
                    // fresh entry each time.
                    miss.set(0f, 1.0f, 0f, 0f, 0f, false, false, false, false);
                    missHits.add(miss);
                    GameClient.sendPlayerHit(g.shooter, null, g.weapon, false, g.tracers, missHits, false);
                    count(1);
                } else {
                    // One datagram per hit target, carrying that target's hits.
                    for (int i = 0; i < g.targetCount; i++) {
                        // hits, targets, crit and helmetFall are parallel arrays indexed by
                        // target.
                        GameClient.sendPlayerHit(g.shooter, g.targets[i], g.weapon,
                            g.crit[i], g.tracers, g.hits[i], g.helmetFall[i]);
                        count(1);
                    }
                }
                shotsSent++;
                if (BallisticsConfig.debugNetwork) {
                    Log.info("net shot #" + g.seq + " id=" + g.shotId
                            + " targets=" + g.targetCount
                            + " tracers=" + g.tracers.size()
                            + " delay=" + String.format("%.0fms",
                                (System.nanoTime() - g.firedNanos) / 1_000_000.0));
                }
            } finally {
                // Restored even when a send throws, so the player never keeps this shot's ID.
                if (ai != null) {
                    ai.setShotID(realShotId);
                }
            }
        }
    }

    private void count(int packets) {
        packetsSent += packets;
        statWindowPackets += packets;
    }

    /** The shotID currently on the player's network AI; zero when there is none. */
    public static byte currentShotId(IsoPlayer shooter) {
        // Also zero when the character AI is not a NetworkPlayerAI.
        return shooter.getNetworkCharacterAI() instanceof NetworkPlayerAI ai
                ? ai.getShotID() : 0;
    }
}
