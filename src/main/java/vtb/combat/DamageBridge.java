package vtb.combat;

import vtb.Log;
import vtb.api.ImpactEvents;
import vtb.collision.HitVolumes;
import vtb.collision.ProjectileCollision;
import vtb.config.BallisticsConfig;
import vtb.network.BallisticsNetwork;
import vtb.projectile.BallisticProjectile;
import vtb.projectile.BallisticsManager;
import vtb.projectile.ShotGroup;

import zombie.CombatManager;
import zombie.Lua.LuaEventManager;
import zombie.ai.states.ZombieGetUpState;
import zombie.ai.states.ZombieOnGroundState;
import zombie.audio.parameters.ParameterBulletHitSurface;
import zombie.characters.BodyDamage.BodyPartType;
import zombie.characters.CharacterStat;
import zombie.characters.HitReactionNetworkAI;
import zombie.characters.IsoGameCharacter;
import zombie.characters.IsoPlayer;
import zombie.characters.IsoZombie;
import zombie.combat.CombatConfigKey;
import zombie.core.random.Rand;
import zombie.inventory.types.HandWeapon;
import zombie.iso.Vector2;
import zombie.network.GameClient;
import zombie.network.GameServer;
import zombie.network.PacketTypes;
import zombie.network.fields.hit.WeaponHit;
import zombie.network.packets.INetworkPacket;
import zombie.vehicles.BaseVehicle;

/**
 * Applies a ballistic impact to characters and vehicles through PZ's own combat calls.
 * Damage is rolled from the weapon and scaled by the projectile's delivered energy; body part
 * selection, hit-location damage, sound, gore, XP, weapon wear and the multiplayer hit packet are
 * left to vanilla (directly or through {@link VanillaCombat}). In multiplayer an aimed wound rides
 * inside the hit packet (see {@link TargetedWound}).
 */
public final class DamageBridge {
    /**
     * The result codes of hitCharacter.
     */
    public static final int ABSORBED = 0;
    public static final int DAMAGED = 1;


    private DamageBridge() {
    }

    /**
     * @param ragdollPart         ragdoll body part ordinal, or -1 to let vanilla pick the part
     * @param ragdollBodyPartType BodyPartType index of the wound, or -1
     * @param speedRatio          impact speed relative to muzzle velocity
     * @param pierced             whether the projectile already passed through something
     * @return {@link #DAMAGED} or {@link #ABSORBED}
     */
    public static int hitCharacter(ShotGroup group, IsoGameCharacter target, int ragdollPart,
                                   int ragdollBodyPartType, double speedRatio, boolean pierced) {
        return hitCharacter(group, target, ragdollPart, ragdollBodyPartType, speedRatio, pierced, null, null);
    }

    /**
     * @param projectile the projectile that struck, or null
     * @param hitResult  the collision result, or null
     */
    public static int hitCharacter(ShotGroup group, IsoGameCharacter target, int ragdollPart,
                                   int ragdollBodyPartType, double speedRatio, boolean pierced,
                                   BallisticProjectile projectile, ProjectileCollision.Result hitResult) {
        IsoPlayer shooter = group.shooter;
        HandWeapon weapon = group.weapon;
        // A missing shooter, weapon or target ends the hit before any state changes, so the
        // per-shot hit budget is left untouched.
        if (shooter == null || weapon == null || target == null) {
            return ABSORBED;
        }
        // Test groups never apply damage and never consume the hit budget.
        if (group.test) {
            return ABSORBED;
        }

        CombatManager vanilla = CombatManager.getInstance();
        // animals skip the PvP rules. Rejection returns early, so it does not consume the
        // per-shot hit budget.
        if (!target.isAnimal() && !CombatManager.checkPVP(shooter, target, false)) {
            if (BallisticsConfig.verbose) {
                Log.info("hit on " + target + " blocked by PvP rules");
            }
            return ABSORBED;
        }
        // A weapon that reports zero or a negative max hit count still gets one hit. The same
        // characterHits budget is shared with vehicle hits in hitVehicle.
        int victimMaxHitCount = Math.max(1, weapon.getMaxHitCount());
        if (group.characterHits >= victimMaxHitCount) {
            return ABSORBED;
        }

        // The budget is consumed only after the PvP check, whether or not damage actually lands
        // later.
        group.characterHits++;

        IsoZombie zombie = (target instanceof IsoZombie asZombie) ? asZombie : null;
        boolean isHeadShot = ragdollPart == HitVolumes.HEAD;

        // 1) damage: the weapon's range, jittered like PZ weapon damage, reduced after piercing
        //    and scaled by the delivered energy
        float min = weapon.getMinDamage();
        float max = weapon.getMaxDamage();
        // The piercing reduction divides the range. A value of 0 or below is ignored, so it never
        // divides by zero. For example, with a reduction of 2, a range of 1..3 becomes 0.5..1.5.
        if (pierced) {
            float reduction = vanilla.getCombatConfig().get(CombatConfigKey.PIERCING_BULLET_DAMAGE_REDUCTION);
            if (reduction > 0f) {
                min /= reduction;
                max /= reduction;
            }
        }
        // When max is not above min, min is used as is, so Rand.Next never gets an empty or
        // inverted range.
        float baseDamage = max > min ? Rand.Next(min, max) : min;
        // The falloff follows delivered energy (v^2), not raw speed.
        double energyRatio = Math.min(1.0, speedRatio * speedRatio);
        float damage = (baseDamage
                * (float) ((1.0 - BallisticsConfig.damageFalloff * (1.0 - energyRatio))
                * group.profile.damageMultiplier));

        // 2) the bullet-hit-body sound on the target, played by a local shooter only
        long soundInstance = 0;
        // Only the machine of a local shooter plays the sound. A client also sends a PlaySound
        // packet so other players hear it.
        if (shooter.isLocalPlayer()) {
            try {
                String hitSound = weapon.getZombieHitSound();
                if (hitSound != null) {
                    soundInstance = target.getEmitter().playSoundImpl(hitSound, null);
                    ParameterBulletHitSurface.Material material = isHeadShot
                            ? ParameterBulletHitSurface.Material.Flesh_Hollow
                            : ParameterBulletHitSurface.Material.Flesh;
                    target.getEmitter().setParameterValueByName(soundInstance, "BulletHitSurface", material.label);
                    if (GameClient.client) {
                        INetworkPacket.send(PacketTypes.PacketType.PlaySound, hitSound, (byte) 0, target, material);
                    }
                }
            } catch (RuntimeException e) {
                // A sound failure is logged once and does not stop the hit.
                Log.errorOnce("playing the bullet hit sound", e);
            }
        }

        // 3) reanimate bookkeeping
        if (zombie != null) {
            if (zombie.isCurrentState(ZombieOnGroundState.instance())) {
                zombie.setReanimateTimer(zombie.getReanimateTimer() + Rand.Next(10));
            }
            if (zombie.isCurrentState(ZombieGetUpState.instance())) {
                zombie.setReanimateTimer(30 + Rand.Next(60));
            }
        }

        // 4) attack state ahead of Hit(...)
        float damageMod = weapon.isRangeFalloff() ? 2f : 1f;
        shooter.knockbackAttackMod = 1f;
        shooter.getAttackVars().closeKill = false;
        target.setCloseKilled(false);

        // 5) world noise + the angle facts vanilla derives from the attack
        shooter.addWorldSoundUnlessInvisible(8, 8, false);
        // There is always one radius-8 sound. A 1-in-3 roll adds radius 10; otherwise a 1-in-7
        // roll adds radius 16.
        if (Rand.Next(3) == 0) {
            shooter.addWorldSoundUnlessInvisible(10, 10, false);
        } else if (Rand.Next(7) == 0) {
            shooter.addWorldSoundUnlessInvisible(16, 16, false);
        }

        target.setHitFromAngle(lookDot(shooter, target));
        if (zombie != null) {
            zombie.setHitFromBehind(shooter.isBehind(zombie));
            zombie.setPlayerAttackPosition(zombie.testDotSide(shooter));
            zombie.setHitHeadWhileOnFloor(0);
            zombie.setHitLegsWhileOnFloor(false);
        }

        // 6) body part: the aimed part through processTargetedHit(...), otherwise vanilla's
        //    CombatManager.processHit(...)
        boolean targeted = false;
        // The crit is rolled only on the aimed path. If processTargetedHit is unavailable or
        // fails, the hit falls back to vanilla's processHit.
        if (BallisticsConfig.hitLocations && ragdollPart >= 0) {
            shooter.setCriticalHit(Rand.Next(100) < shooter.calculateCritChance(target));
            targeted = VanillaCombat.processTargetedHit(weapon, shooter, target, ragdollPart);
        }
        // bodyPart is the ragdoll part when the aimed path went through, otherwise whatever
        // processHit returns. Both are compared against the head part.
        int bodyPart = targeted ? ragdollPart
                : vanilla.processHit(weapon, shooter, target);
        boolean headHit = bodyPart == HitVolumes.HEAD;

        // 7) vanilla's hit-location damage where available; otherwise the head/leg split modifiers
        float locatedDamage = VanillaCombat.applyRangeHitLocationDamage(target, weapon, bodyPart, damage);
        // NaN means vanilla's location damage was unavailable. In that case any part from the left
        // upper leg on takes the leg modifier.
        if (Float.isNaN(locatedDamage)) {
            if (headHit) {
                damage *= vanilla.getCombatConfig().get(CombatConfigKey.HEAD_HIT_DAMAGE_SPLIT_MODIFIER);
            } else if (bodyPart >= HitVolumes.L_UPPER_LEG) {
                damage *= vanilla.getCombatConfig().get(CombatConfigKey.LEG_HIT_DAMAGE_SPLIT_MODIFIER);
            }
        } else {
            damage = locatedDamage;
        }

        // 8) a head hit may knock the helmet off
        boolean helmetFall = false;
        // The helmet roll happens in single player, or on the client that owns the shooter. A
        // dedicated server never rolls it.
        if (!GameClient.client && !GameServer.server
                || GameClient.client && IsoPlayer.isLocalPlayer(shooter)) {
            helmetFall = target.helmetFall(headHit);
        }

        // 9) the wound and its follow-ups
        float damageApplied = 0f;
        ImpactEvents.Impact impact = null;
        // Without both squares nothing is applied. damageApplied stays 0 and no impact event
        // fires, yet DAMAGED is still returned.
        if (target.getSquare() != null && shooter.getSquare() != null) {
            target.setCloseKilled(false);
            // Only a local or NPC shooter calls Hit. Other machines still run the follow-ups
            // below.
            if (shooter.isLocalPlayer() || shooter.isNpc()) {
                boolean playerHit = BallisticsConfig.hitLocations
                    && ragdollBodyPartType >= 0
                    && target instanceof IsoPlayer;
                if (playerHit) {
                    TargetedWound.begin(target, ragdollBodyPartType);
                }
                // the impact is only built when someone listens for it
                impact = ImpactEvents.hasListeners()
                    ? describe(group, target, ragdollPart, ragdollBodyPartType, speedRatio,
                        pierced, projectile, hitResult, damage)
                    : null;
                if (impact != null) {
                    ImpactEvents.applying(impact);
                }
                // The finally block clears the pending wound and the applying state even if Hit
                // throws, so neither leaks into a later hit.
                try {
                    damageApplied = target.Hit(weapon, shooter, damage, false, damageMod);
                } finally {
                    if (playerHit) {
                        TargetedWound.end();
                    }
                    if (impact != null) {
                        ImpactEvents.applied();
                    }
                }
                vanilla.applyMeleeEnduranceLoss(shooter, target, weapon, damageApplied);
                VanillaCombat.setParameterCharacterHitResult(shooter, zombie, soundInstance);
            }

            // 10) XP, single player only; a range-falloff weapon awards it once per shot group
            if (!GameClient.client && !GameServer.server) {
                // A range-falloff weapon awards XP only for its first hit in the group. Any other
                // weapon awards it on every hit.
                if (!weapon.isRangeFalloff() || !group.xpAwarded) {
                    LuaEventManager.triggerEvent("OnWeaponHitXp", shooter, weapon, target, damage,
                            1);
                    if (weapon.isRangeFalloff()) {
                        group.xpAwarded = true;
                    }
                }
            }

            // 11) blood on the shooter at close range
            if (shooter.DistToSquared(target) < 2.0f
                    && Math.abs(shooter.getZ() - target.getZ()) < 0.5f) {
                shooter.addBlood(null, false, false, false);
                if (GameClient.client) {
                    shooter.syncVisuals();
                }
            }

            // 12) firearm wear
            group.conditionHit = true;
            vanilla.processMaintenanceCheck(shooter, weapon, target);

            // 13) stress relief on a kill, gore on surviving non-players
            if (target.isDead()) {
                shooter.getStats().remove(CharacterStat.STRESS, .02f);
            } else if (!(target instanceof IsoPlayer)) {
                vanilla.splash(target, weapon, shooter);
            }

            // 14) MP hit-reaction
            HitReactionNetworkAI.calculateHitReactionFromWeapon(shooter, target, weapon);

            // 15) the network hit packet
            if (GameClient.client) {
                WeaponHit whs = new WeaponHit();
                Vector2 hitDir = target.getHitDir();
                whs.set(damageApplied, damageMod, target.getHitForce(),
                        (hitDir != null) ? hitDir.x : 0f,
                        (hitDir != null) ? hitDir.y : 0f,
                        headHit, false, false, false);
                // the aimed wound travels with the packet once the server has confirmed support
                if (BallisticsConfig.hitLocations && target instanceof IsoPlayer
                        && BallisticsNetwork.serverConfirmed) {
                    TargetedWound.encode(whs, ragdollBodyPartType);
                } else if (zombie != null && ragdollBodyPartType >= 0
                        && ImpactEvents.zombiePartEncodingRequested()
                        && BallisticsNetwork.serverConfirmed) {
                    // zombie wound with the encoding feature on: send the rolled location
                    TargetedWound.encode(whs, ragdollBodyPartType);
                }
                // Packets are collected per shot group rather than sent here.
                group.addHit(target, whs, shooter.isCriticalHit(), helmetFall);
            }
        }

        // Listeners get the final applied damage and kill state, which are known only after Hit.
        if (impact != null) {
            impact.damageApplied = damageApplied;
            impact.killed = target.isDead();
            ImpactEvents.fire(impact, ImpactEvents.PHASE_APPLIED);
        }

        if (BallisticsConfig.verbose) {
            Log.info("hit " + target.getClass().getSimpleName() + '#' + target.getID()
                    + " part=" + HitLocation.partName(bodyPart)
                    + (targeted ? "" : " (vanilla location)")
                    + (ragdollBodyPartType >= 0
                        ? " wound=" + BodyPartType.FromIndex(ragdollBodyPartType) : "")
                    + " dmg=" + damage
                    + " applied=" + damageApplied
                    + " energy=" + String.format("%.2f", energyRatio));
        }
        return DAMAGED;
    }

    /** Builds the impact snapshot handed to {@link ImpactEvents} listeners. */
    private static ImpactEvents.Impact describe(ShotGroup group, IsoGameCharacter target,
                                                int ragdollPart, int ragdollBodyPartType,
                                                double speedRatio, boolean pierced,
                                                BallisticProjectile projectile,
                                                ProjectileCollision.Result hitResult,
                                                float damageRolled) {
        // begin() supplies the snapshot that is filled in below.
        ImpactEvents.Impact impact = ImpactEvents.begin();
        impact.shooter = group.shooter;
        impact.target = target;
        impact.weapon = group.weapon;
        impact.shotSeq = group.seq;
        // Without a profile, a single pellet is reported and the mass, energy and penetration
        // fields keep their begin() values.
        impact.pelletCount = group.profile != null ? group.profile.pelletCount : 1;
        impact.ragdollPart = ragdollPart;
        impact.bodyPartType = ragdollBodyPartType;
        impact.speedRatio = speedRatio;
        impact.pierced = pierced;
        impact.damageRolled = damageRolled;
        if (group.profile != null) {
            impact.massGrams = group.profile.massGrams;
            impact.category = group.profile.category;
            impact.penetrationBudget = group.profile.penetration;
            impact.energyJoules = group.profile.energy(group.profile.muzzleVelocity * speedRatio);
        }
        if (projectile != null) {
            impact.pellet = projectile.pellet;
            impact.speed = projectile.speed();
            impact.muzzleSpeed = projectile.muzzleVelocity;
            double heading = projectile.velocity.length();
            // A near-zero velocity leaves the direction fields as begin() set them, rather than
            // dividing by zero.
            if (heading > 1e-9) {
                impact.dirX = projectile.velocity.x / heading;
                impact.dirY = projectile.velocity.y / heading;
                impact.dirU = projectile.velocity.u / heading;
            }
            // penetrating needs budget left and enough of the muzzle energy
            impact.penetrates = projectile.penetrationLeft > 0
                    && speedRatio * speedRatio > BallisticsManager.PENETRATION_ENERGY_RATIO;
            impact.hitX = projectile.position.x;
            impact.hitY = projectile.position.y;
            impact.hitU = projectile.position.u;
        }
        // the collision result's point overrides the projectile position above
        if (hitResult != null) {
            impact.hitX = hitResult.point.x;
            impact.hitY = hitResult.point.y;
            impact.hitU = hitResult.point.u;
            if (hitResult.hasCapsuleExit) {
                impact.hasCapsuleExit = true;
                impact.capsuleExitX = hitResult.capsuleExit.x;
                impact.capsuleExitY = hitResult.capsuleExit.y;
                impact.capsuleExitU = hitResult.capsuleExit.u;
            }
        }
        return impact;
    }

    /** Applies a ballistic impact to a vehicle. */
    public static void hitVehicle(ShotGroup group, BaseVehicle vehicle, double speedRatio) {
        // A vehicle hit skips the PvP rules and the piercing reduction, but shares the per-shot
        // hit budget.
        if (group.test) {
            return;
        }
        HandWeapon weapon = group.weapon;
        if (group.shooter == null || weapon == null || vehicle == null) {
            return;
        }
        int victimMaxHitCount = Math.max(1, weapon.getMaxHitCount());
        if (group.characterHits >= victimMaxHitCount) {
            return;
        }
        group.characterHits++;

        float min = weapon.getMinDamage();
        float max = weapon.getMaxDamage();
        float baseDamage = max > min ? Rand.Next(min, max) : min;
        double energyRatio = Math.min(1.0, speedRatio * speedRatio);
        float damage = (baseDamage
                * (float) ((1.0 - BallisticsConfig.damageFalloff * (1.0 - energyRatio))
                * group.profile.damageMultiplier));
        // only a hit the vehicle took wears the gun and is sent
        if (vehicle.processHit(group.shooter, weapon, damage)) {
            group.conditionHit = true;
            CombatManager.getInstance().processMaintenanceCheck(group.shooter, weapon, vehicle);
            if (GameClient.client) {
                WeaponHit whs = new WeaponHit();
                // The damage mod uses the same 2/1 rule as the character path.
                whs.set(damage, weapon.isRangeFalloff() ? 2f : 1f, 0f, 0f, 0f, false, false, false, false);
                group.addHit(vehicle, whs, false, false);
            }
        }
    }

    /** Cosine between shooter's facing and the shooter->target vector. */
    private static float lookDot(IsoGameCharacter shooter, IsoGameCharacter target) {
        float fx = shooter.getForwardDirectionX();
        float fy = shooter.getForwardDirectionY();
        float tx = target.getX() - shooter.getX();
        float ty = target.getY() - shooter.getY();
        float len = (float) Math.sqrt(tx * tx + ty * ty);
        // When the two positions coincide, this returns 1 (straight ahead) instead of dividing by
        // zero.
        if (len < 0.0001f) {
            return 1f;
        }
        return (fx * tx + fy * ty) / len;
    }
}
