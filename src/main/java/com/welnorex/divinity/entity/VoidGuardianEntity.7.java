package com.welnorex.divinity.entity;
import com.welnorex.divinity.ritual.altar.RitualEncounterEntity;
import com.welnorex.divinity.worldgen.build.StructureMob;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

/**
 * Le Gardien du Vide : sanctuaires, Néant, garde et étourdissement.
 */
public final class VoidGuardianEntity extends Monster implements
        RitualEncounterEntity, StructureMob {

    // ================================================================
    //  SYNCED DATA
    // ================================================================

    private static final EntityDataAccessor<Integer> DATA_COMBAT_STATE =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_ACTION_STATE =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Integer> DATA_PHASE =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Byte> DATA_FLAGS =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.BYTE);
    /** Position de la relique quand elle flotte (drapeau « relic » levé). */
    private static final EntityDataAccessor<Vector3f> DATA_RELIC =
            SynchedEntityData.defineId(VoidGuardianEntity.class, EntityDataSerializers.VECTOR3);

    @Nullable
    private Vec3 relic;
    /** Bornes verticales du vol de combat. */
    private double minFlyY;
    private double maxFlyY;
    private boolean boundsResolved;

    // ---- phases / attaques ----
    private int phase;
    /** Action en cours. */
    private int action = 0;
    /** Tick dans l'action en cours. */
    private int actionAge;
    private int actionSerial;
    private float actionYaw;
    @Nullable
    private UUID actionTargetUuid;
    private Vec3 actionPoint = Vec3.ZERO;
    private int passesRemaining;
    private float waveRadius;
    /** Joueurs déjà frappés par l'action en cours. */
    private final Set<UUID> struck = new HashSet<>();
    private final List<PendingLance> pendingLances = new ArrayList<>();
    private final List<Lance> lances = new ArrayList<>();
    private float chargeDamage;
    /** > 0 : étourdi. */
    private int stunTicks;
    /** Délai restant avant la prochaine attaque. */
    private int abilityGap = 20;
    private int neantCooldown;
    /** Une phase ≥ 2 vient d'être atteinte : le Néant est dû. */
    private boolean neantPending;
    private int aegisReform;
    /** > 0 : aucun étourdissement ne compte encore. */
    private int stunImmunity;
    private final List<Vec3> sanctuaries = new ArrayList<>();
    private final List<ServerPlayer> intruders = new ArrayList<>();

    @Nullable
    private UUID retaliateUuid;
    private int retaliateTicks;

    /** Tick du dernier coup dévié. */
    private int lastDeflectTick = -100;

    /** Les effets complets de la mort ne se déclenchent qu'une fois. */
    private boolean deathBurstTriggered;

    private int station;
    private int arrivalTicks;
    private int dissolveTicks;
    /**
     * This holds the game time of the last Néant burst and is set when the wave fires at action
     * age 50.
     */
    private long neantAt = -4611686018427387904L;

    // ================================================================
    //  SANCTUAIRES
    // ================================================================

    private void placeSanctuariesServant(ServerLevel level) {
        sanctuaries.clear();
        // Phase 3 places only two sanctuaries instead of three.
        int wanted = phase >= 3 ? 2 : 3;
        Vec3 heart = guardedPoint();
        ServerPlayer grounded = null;
        double best = Double.MAX_VALUE;
        for (ServerPlayer player : intruders) {
            double d = player.position().distanceToSqr(heart);
            // The ground sanctuary only follows an affectable grounded player within 30 blocks of
            // the heart (900 is 30 squared).
            if (canAffect(player) && player.onGround() && d < 900.0 && d < best) {
                best = d;
                grounded = player;
            }
        }
        // D'abord un sanctuaire au sol près du joueur au sol le plus proche.
        if (grounded != null) {
            double offset = getRandom().nextDouble() * Math.PI * 2.0;
            for (int i = 0; i < 8; i++) {
                double a = offset + (Math.PI * 2.0) * i / 8.0;
                // The ground sanctuary lands 4 to 8 blocks from that player. The eight angles stop
                // at the first valid spot.
                double r = 4.0 + getRandom().nextDouble() * 4.0;
                Vec3 spot = groundIn(level,
                        grounded.getX() + Math.cos(a) * r,
                        grounded.getZ() + Math.sin(a) * r,
                        grounded.getY() + 3.0, grounded.getY() - 6.0);
                if (spot != null && inLordSpace(spot)) {
                    sanctuaries.add(spot);
                    VoidGuardianFx.sanctuary(level, spot, 3.0F, 50);
                    break;
                }
            }
        }
        // Puis des sanctuaires aériens espacés autour du point gardé.
        double offset = getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < 16 && sanctuaries.size() < wanted; i++) {
            // A step of about 137.5 degrees spreads successive tries evenly around the circle
            // without repeating a direction among the 16 tries.
            double a = offset + i * 2.39996;
            double r = 12.0 + getRandom().nextDouble() * 7.0;
            // Height is heart level minus one, plus or minus 5, held within the flight bounds.
            double y = Mth.clamp(heart.y - 1.0 + (getRandom().nextDouble() - 0.5) * 10.0,
                    minFlyY, maxFlyY);
            Vec3 spot = openAir(level, heart.x + Math.cos(a) * r, y, heart.z + Math.sin(a) * r);
            if (spot == null || !inLordSpace(spot)) {
                continue;
            }
            boolean apart = true;
            for (Vec3 other : sanctuaries) {
                // Aerial sanctuaries stay at least 10 blocks apart (100 is 10 squared).
                if (other.distanceToSqr(spot) < 100.0) {
                    apart = false;
                    break;
                }
            }
            if (apart) {
                sanctuaries.add(spot);
                VoidGuardianFx.sanctuaryAir(level, spot, 3.0F, 50);
            }
        }
    }

    /** Jusqu'à trois sanctuaires au sol, espacés et en vue du cœur. */
    private void placeSanctuaries(ServerLevel level) {
        if (servesPanoptes()) {
            placeSanctuariesServant(level);
            return;
        }
        sanctuaries.clear();
        int wanted = phase >= 3 ? 2 : 3;
        Vec3 center = guardedPoint();
        double offset = getRandom().nextDouble() * Math.PI * 2.0;
        for (int i = 0; i < 12 && sanctuaries.size() < wanted; i++) {
            // Each step turns 5/12 of a circle (150 degrees). Because 5 and 12 share no factor,
            // the twelve tries visit all twelve directions in a scattered order.
            double angle = offset + Math.PI * 2.0 * i / 12.0 * 5.0;
            // Each direction tries distances 15, 13, 11 and 9. The first usable spot ends the
            // direction even when spacing rejects it, so nearer distances are not retried.
            for (double distance = 15.0; distance >= 9.0; distance -= 2.0) {
                Vec3 spot = standingSpot(level,
                        center.x + Math.cos(angle) * distance,
                        center.z + Math.sin(angle) * distance);
                if (spot == null || !inDomain(spot)) {
                    continue;
                }
                Vec3 eyes = spot.add(0.0, 1.6, 0.0);
                // A spot is kept if its eye height can see either the post's eyes or the sanctum
                // heart.
                if (!clearPath(level, eyes, postEyes()) && !clearPath(level, eyes, sanctumHeart())) {
                    continue;
                }
                boolean apart = true;
                for (Vec3 other : sanctuaries) {
                    // Ground sanctuaries stay at least 8 blocks apart (64 is 8 squared).
                    if (other.distanceToSqr(spot) < 64.0) {
                        apart = false;
                        break;
                    }
                }
                if (apart) {
                    sanctuaries.add(spot);
                    VoidGuardianFx.sanctuary(level, spot, 2.6F, 50);
                }
                break;
            }
        }
    }

    /** Joueur à portée horizontale d'un sanctuaire, à hauteur voisine. */
    private boolean inSanctuary(ServerPlayer player) {
        // These radii match the radii of the sanctuary effects drawn when the sanctuaries are
        // placed.
        float radius = servesPanoptes() ? 3.0F : 2.6F;
        for (Vec3 spot : sanctuaries) {
            double dy = player.getY() - spot.y;
            // The vertical window is 1.5 below to 4 above the sanctuary point.
            if (horizontalDistance(player.position(), spot) <= radius
                    && dy > -1.5 && dy < 4.0) {
                return true;
            }
        }
        return false;
    }

    // ================================================================
    //  LE NÉANT
    // ================================================================

    private void startNeant(ServerLevel level, ServerPlayer target) {
        neantPending = false;
        // The next Néant waits 480 ticks in phase 3 and 640 ticks otherwise.
        neantCooldown = phase >= 3 ? 480 : 640;
        startAction(6, 0);
        dropAegis(level);
        actionTargetUuid = target.getUUID();
        actionPoint = guardedPoint();
        placeSanctuaries(level);
        faceYaw(yawToward(this, target.position()));
        if (servesPanoptes()) {
            VoidGuardianFx.neantCharge(level, this, actionPoint, 50, 2.2F);
            level.playSound(null, getX(), getY() + 5, getZ(),
                    SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.5F, 0.5F);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 2.5F, 0.5F);
            for (ServerPlayer p : intruders) {
                // A servant darkens only intruders within 40 blocks. Otherwise every intruder is
                // darkened.
                if (p.position().distanceTo(actionPoint) < 40.0) {
                    p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0,
                            false, true, true));
                }
            }
            return;
        }
        VoidGuardianFx.neantCharge(level, this, actionPoint, 50);
        level.playSound(null, getX(), getY() + 5, getZ(),
                SoundEvents.WITHER_SPAWN, SoundSource.HOSTILE, 2.5F, 0.5F);
        level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                SoundEvents.PORTAL_TRIGGER, SoundSource.HOSTILE, 2.5F, 0.5F);
        for (ServerPlayer p : intruders) {
            p.addEffect(new MobEffectInstance(MobEffects.DARKNESS, 80, 0,
                    false, true, true));
        }
    }

    private void tickNeant(ServerLevel level) {
        boolean servant = servesPanoptes();
        // Ticks 0–49 are the charge, with a sound at tick 16. At tick 50 the burst fires, the wave
        // spreads afterwards, and the action ends at tick 86.
        if (actionAge < 50) {
            faceAction(actionTarget(level), 6.0F);
            if (servant) {
                actionPoint = guardedPoint();
                Vec3 flat = new Vec3(getX() - actionPoint.x, 0.0, getZ() - actionPoint.z);
                // When the Guardian sits right above the point, the flat offset has no usable
                // direction, so the station direction stands in.
                flat = flat.lengthSqr() < 1.0E-4 ? stationDirection(station) : flat.normalize();
                Vec3 chest = actionPoint.add(flat.scale(10.0)).add(0.0, 2.0, 0.0);
                // The target is the chest point lowered by 4.4, so the Guardian hovers 10 blocks
                // out from the guarded point.
                flyToward(clampToSanctum(chest.subtract(0.0, 4.4, 0.0)), 0.35, 0.2);
            } else {
                flyToward(new Vec3(getX(), boundsResolved ? maxFlyY : getY() + 2.0, getZ()),
                        0.25, 0.2);
            }
            if (actionAge == 16) {
                level.playSound(null, getX(), getY() + 5, getZ(),
                        SoundEvents.WARDEN_SONIC_CHARGE, SoundSource.HOSTILE, 3.0F, 0.55F);
            }
            return;
        }
        damp(0.5);
        faceYaw(actionYaw);
        float neantRadius = servant ? 30.0F : 26.0F;
        float neantSpeed = servant ? 1.25F : 1.1F;
        if (actionAge == 50) {
            aegisReform = 16;
            waveRadius = 0.0F;
            neantAt = level.getGameTime();
            VoidGuardianFx.neant(level, actionPoint, neantRadius, neantSpeed);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.END_PORTAL_SPAWN, SoundSource.HOSTILE, 4.0F, 0.6F);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.GENERIC_EXPLODE.value(), SoundSource.HOSTILE, 4.0F, 0.45F);
            level.playSound(null, actionPoint.x, actionPoint.y, actionPoint.z,
                    SoundEvents.WARDEN_SONIC_BOOM, SoundSource.HOSTILE, 4.0F, 0.5F);
        }
        // L'onde s'étend jusqu'à son rayon ; chaque joueur hors sanctuaire
        // n'est frappé qu'une fois.
        if (waveRadius < neantRadius) {
            // The front grows by neantSpeed each tick. For example, 30 / 1.25 gives 24 ticks and
            // 26 / 1.1 gives about 24 ticks, so the wave is complete well before the action ends
            // at age 86.
            waveRadius = Math.min(neantRadius, waveRadius + neantSpeed);
            for (ServerPlayer player : level.getEntitiesOfClass(ServerPlayer.class,
                    new AABB(actionPoint, actionPoint).inflate(waveRadius + 1.0), this::canAffect)) {
                // The query box is only a coarse cube; this is the exact spherical test against
                // the box centre, with 0.8 of slack. Players already in the struck set are
                // skipped, so each player is hit at most once per Néant.
                if (player.getBoundingBox().getCenter().distanceTo(actionPoint) > waveRadius + 0.8
                        || !struck.add(player.getUUID())) {
                    continue;
                }
                // A sheltered player was already added to struck above, so standing in a sanctuary
                // when the front passes protects them for the rest of this wave.
                if (inSanctuary(player)) {
                    VoidGuardianFx.sanctuaryShelter(level, player.position());
                    continue;
                }
                // Void wither is applied only if the blow actually landed. The throw from the
                // relic happens either way.
                if (player.hurt(blow(), 4000.0F)) {
                    VoidGuardianCombatEvents.applyVoidWither(player);
                }
                hurlFromRelic(player, 2.8, 1.0, null);
            }
        }
        if (actionAge >= 86) {
            sanctuaries.clear();
            endAction();
        }
    }

    // ================================================================
    //  ÉTOURDISSEMENT, RÉGÉNÉRATION, PHASES
    // ================================================================

    /** Cumule les dégâts reçus en garde ; au seuil, le Gardien est étourdi. */
    public void recordChargeDamage(float effectiveDamage) {
        // Damage counts only in combat state 2, outside post-stun immunity, for positive amounts
        // and while alive.
        if (getCombatState() != 2 || stunImmunity > 0
                || effectiveDamage <= 0.0F || !isAlive()) {
            return;
        }
        chargeDamage += effectiveDamage;
        // For example, with a threshold of 10000, three hits of 4000 reach 12000 and start the
        // stun. The counter is then reset in beginStun.
        float threshold = servesPanoptes() ? 200000.0F : 10000.0F;
        if (chargeDamage >= threshold && level() instanceof ServerLevel level) {
            beginStun(level);
        }
    }

    /** Coup dévié par la garde : effet et sons du côté d'où il vient. */
    public void onGuardedHit(DamageSource source) {
        // At most one deflection effect is played every 4 ticks. The initial lastDeflectTick of
        // -100 lets the first hit through.
        if (!(level() instanceof ServerLevel level) || tickCount - lastDeflectTick < 4) {
            return;
        }
        lastDeflectTick = tickCount;
        countDeflect();
        Vec3 center = chestCenter();
        Vec3 from = source.getSourcePosition();
        if (from == null && source.getEntity() != null) {
            from = source.getEntity().getEyePosition();
        }
        Vec3 dir = from == null ? Vec3.directionFromRotation(0.0F, getYRot()) : from.subtract(center);
        // If the hit comes from the chest itself or has no position, the facing direction is used.
        // This avoids normalizing a zero vector.
        dir = dir.lengthSqr() < 1.0E-4 ? Vec3.directionFromRotation(0.0F, getYRot()) : dir.normalize();
        Vec3 at = center.add(dir.scale(1.8));
        VoidGuardianFx.deflect(level, at, dir);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.HOSTILE, 2.0F, 0.5F);
        level.playSound(null, at.x, at.y, at.z,
                SoundEvents.SHIELD_BLOCK, SoundSource.HOSTILE, 1.2F, 0.5F);
    }

    private void beginStun(ServerLevel level) {
        pendingLances.clear();
        action = 0;
        actionAge = 0;
        actionTargetUuid = null;
        struck.clear();
        // Action 0 is published as the serial shifted left by four, with the low four bits
        // cleared.
        entityData.set(DATA_ACTION_STATE, actionSerial << 4);
        setCombatState(3);
        aegisReform = 0;
        stunTicks = 50;
        chargeDamage = 0.0F;
        passesRemaining = 0;
        getNavigation().stop();
        setDeltaMovement(Vec3.ZERO);
        hasImpulse = true;
        VoidGuardianFx.stun(level, this, chestCenter());
        level.playSound(null, getX(), getY() + 4.0, getZ(),
                SoundEvents.ANVIL_LAND, SoundSource.HOSTILE, 1.5F, 0.6F);
        level.playSound(null, getX(), getY() + 4.0, getZ(),
                SoundEvents.GLASS_BREAK, SoundSource.HOSTILE, 2.5F, 0.5F);
        level.playSound(null, getX(), getY() + 4.0, getZ(),
                SoundEvents.WITHER_HURT, SoundSource.HOSTILE, 2.0F, 0.4F);
    }

    private void tickStun(ServerLevel level) {
        // Motion keeps 60% per tick. Once flight bounds are known, the Guardian also sinks 0.06
        // per tick until it is within 0.3 of the floor.
        Vec3 motion = getDeltaMovement().scale(0.6);
        // Étourdi, il redescend doucement vers le plancher de vol.
        if (boundsResolved && getY() > minFlyY + 0.3) {
            motion = motion.add(0.0, -0.06, 0.0);
        }
        setDeltaMovement(motion);
        hasImpulse = true;
        // One smoke puff every 5 ticks; a 50-tick stun gives ten puffs.
        if (stunTicks % 5 == 0) {
            level.sendParticles(ParticleTypes.SMOKE, getX(), getY() + getBbHeight() * 0.65, getZ(),
                    7, 0.65, 1.0, 0.65, 0.025);
        }
        // When the stun ends, guard returns, stuns are ignored for 100 ticks, and the next attack
        // comes after 12 ticks.
        if (--stunTicks <= 0) {
            setCombatState(2);
            chargeDamage = 0.0F;
            stunImmunity = 100;
            aegisReform = 16;
            abilityGap = 12;
        }
    }

    /**
     * Guard (state 2) and stun (state 3) scale damage by 0.6 and 0.75; every other state uses 0.1.
     */
    public float voidGuardDamageMultiplier() {
        switch (getCombatState()) {
            case 2:
                return 0.6F;
            case 3:
                return 0.75F;
            default:
                return 0.1F;
        }
    }

    private void tickRegeneration() {
        if (servesPanoptes() || getCombatState() == 3 || getHealth() >= getMaxHealth()) {
            return;
        }
        // Soin par tick : plus rapide quand aucun intrus n'est présent.
        heal((intruders.isEmpty() ? 45000.0F : 15000.0F) / 20.0F);
    }

    private int healthPhase() {
        // Example: health at 60% of max gives phase 1, and at 25% or less gives phase 3.
        float ratio = getHealth() / getMaxHealth();
        if (ratio <= 0.25F) {
            return 3;
        }
        if (ratio <= 0.5F) {
            return 2;
        }
        if (ratio <= 0.75F) {
            return 1;
        }
        return 0;
    }

    private void updatePhase(ServerLevel level) {
        int reached = healthPhase();
        // The phase only ever rises. A hit that drops health across several thresholds fires a
        // single transition straight to the reached phase.
        if (reached <= phase) {
            return;
        }
        setPhase(reached);
        VoidGuardianFx.phase(level, this, reached);
        level.playSound(null, getX(), getY() + 5.0, getZ(),
                SoundEvents.ENDER_DRAGON_GROWL, SoundSource.HOSTILE, 3.5F, 0.6F);
        level.playSound(null, getX(), getY() + 5.0, getZ(),
                SoundEvents.ENDER_DRAGON_FLAP, SoundSource.HOSTILE, 3.0F, 0.45F);
        // Reaching phase 2 or 3 marks a Néant as owed. startNeant clears the mark.
        if (reached >= 2) {
            neantPending = true;
        }
    }

    private void setPhase(int value) {
        // The phase stays between 0 and 3, and the synced copy always matches the field.
        phase = Mth.clamp(value, 0, 3);
        entityData.set(DATA_PHASE, phase);
    }

    /**
     * This reads the synced copy, so it also works on the client. The server-side field is phase.
     */
    public int getPhase() {
        return entityData.get(DATA_PHASE);
    }

    public int getCombatState() {
        return entityData.get(DATA_COMBAT_STATE);
    }

    private void setCombatState(int state) {
        entityData.set(DATA_COMBAT_STATE, state);
    }

    // ================================================================
    //  SOMMEIL
    // ================================================================

    public boolean isDormant() {
        return (entityData.get(DATA_FLAGS) & 1) != 0;
    }

    private void setDormant(boolean dormant) {
        byte flags = entityData.get(DATA_FLAGS);
        // Bit 1 of the flags byte is dormancy and bit 2 marks a floating relic. The value is read
        // and rewritten so the other bit survives.
        entityData.set(DATA_FLAGS, (byte) (dormant ? flags | 1 : flags & ~1));
    }

    // ================================================================
    //  RELIQUE FLOTTANTE
    // ================================================================

    private void syncRelic() {
        // The synced position is written only while a relic exists. getRelic relies on bit 2, not
        // on that position, to report null.
        byte flags = entityData.get(DATA_FLAGS);
        if (relic != null) {
            entityData.set(DATA_RELIC, new Vector3f((float) relic.x, (float) relic.y,
                    (float) relic.z));
            entityData.set(DATA_FLAGS, (byte) (flags | 2));
        } else {
            entityData.set(DATA_FLAGS, (byte) (flags & ~2));
        }
    }

    @Nullable
    public Vec3 getRelic() {
        // With bit 2 cleared, the last synced position may be stale, so null is returned instead.
        if ((entityData.get(DATA_FLAGS) & 2) == 0) {
            return null;
        }
        Vector3f v = entityData.get(DATA_RELIC);
        return new Vec3(v.x(), v.y(), v.z());
    }

    // ================================================================
    //  PERSISTANCE, DÉGÂTS, IMMUNITÉS, AUDIO
    // ================================================================

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // Insensible à la suffocation, l'écrasement, la noyade et les chutes.
        if (source.is(DamageTypes.IN_WALL) || source.is(DamageTypes.CRAMMING)
                || source.is(DamageTypes.DROWN) || source.is(DamageTypeTags.IS_FALL)) {
            return false;
        }
        // While serving, every hit during arrival or dissolving, or one that fromPanoptes accepts,
        // is ignored. GENERIC_KILL is the only exception.
        if (servesPanoptes() && !source.is(DamageTypes.GENERIC_KILL)
                && (arrivalTicks > 0 || dissolveTicks > 0
                || isDissolving() || fromPanoptes(source))) {
            return false;
        }
        boolean hurt = super.hurt(source, amount);
        // A successful hit from an affectable player marks them for retaliation for 200 ticks.
        if (hurt && source.getEntity() instanceof ServerPlayer player
                && canAffect(player)) {
            retaliateUuid = player.getUUID();
            retaliateTicks = 200;
        }
        return hurt;
    }

    @Override
    public void knockback(double strength, double x, double z) {
        // Le Gardien ne subit aucun recul.
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    public boolean isPickable() {
        if (servesPanoptes() && (isInvisible() || isDissolving())) {
            return false;
        }
        return super.isPickable();
    }

    @Override
    public boolean isPushedByFluid() {
        return false;
    }

    @Override
    public boolean removeWhenFarAway(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public boolean requiresCustomPersistence() {
        return true;
    }

    @Override
    protected boolean shouldDespawnInPeaceful() {
        return false;
    }

    @Override
    public boolean causeFallDamage(float fallDistance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean fireImmune() {
        return true;
    }

    /** Insensible au Wither et à l'Obscurité. */
    @Override
    public boolean canBeAffected(MobEffectInstance effect) {
        // The Guardian's own Néant spreads Darkness, and it cannot receive that effect or Wither.
        return !effect.is(MobEffects.WITHER) && !effect.is(MobEffects.DARKNESS)
                && super.canBeAffected(effect);
    }

    /** Élargie pour couvrir le corps et, s'il y en a une, la garde et ses
     *  ancres, qui débordent largement de la hitbox. */
    @Override
    public AABB getBoundingBoxForCulling() {
        // The body alone is widened by 7 horizontally and 3 vertically before the ward is added.
        AABB box = getBoundingBox().inflate(7.0, 3.0, 7.0);
        Vec3 ward = getWard();
        if (ward != null) {
            box = box.minmax(new AABB(getWardAnchor(), getWardKnot()).inflate(2.0))
                    .minmax(new AABB(ward, ward).inflate(14.0, 1.0, 14.0));
        }
        return box;
    }

    @Override
    public int getAmbientSoundInterval() {
        return 220;
    }

    @Override
    public void playAmbientSound() {
        if (!isDormant()) {
            super.playAmbientSound();
        }
    }

    public float getVoicePitch() {
        // The pitch lies between 0.5 and 0.6.
        return 0.5F + getRandom().nextFloat() * 0.1F;
    }

    @Override
    protected SoundEvent getAmbientSound() {
        return SoundEvents.WITHER_AMBIENT;
    }

    @Override
    protected SoundEvent getHurtSound(DamageSource source) {
        return SoundEvents.WITHER_HURT;
    }

    @Override
    protected SoundEvent getDeathSound() {
        return SoundEvents.WITHER_DEATH;
    }

    /** À la première mort : corps caché, effets de défaite côté serveur. */
    @Override
    public void die(DamageSource source) {
        // super.die may leave dead unset, or run again later. The death burst runs only on the
        // first call that actually sets dead.
        boolean wasDead = dead;
        super.die(source);
        if (wasDead || !dead || deathBurstTriggered) {
            return;
        }
        deathBurstTriggered = true;
        setInvisible(true);
        setNoGravity(true);
        setDeltaMovement(Vec3.ZERO);
        lances.clear();
        if (level() instanceof ServerLevel level) {
            spawnDeathBurst(level);
            dropVoidGem(level);
            // A servant snaps its tether and returns, so altar notification and the cage are
            // skipped.
            if (servesPanoptes()) {
                snapTether(level);
                return;
            }
            notifyLinkedAltarOfDefeat();
            openCage(level);
        }
    }
}
