/*
 * Primed TNT with a long fuse that hisses every HISS ticks and plays a final-breath effect at
 * BREATH, then starts a GreatCataclysm instead of a normal blast. prime is the spawn path: it
 * centres the entity on the block, gives it a small random hop, and sets the fuse, the igniter and
 * the charge. The synced charged flag, set by prime or thunderHit and saved under "Charged", picks
 * which cataclysm runs and drives client-side sparks. The igniter serves as owner and as the
 * attacker in the explosion's damage source.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModEntities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.phys.Vec3;

/**
 * Primed Ancient TNT: a long fuse with a final-breath warning, detonating as a
 * {@link GreatCataclysm}. Struck by lightning it becomes charged and detonates as the
 * Colossus's {@link CreeperColossusEntity#cataclysm() cataclysm} instead.
 */
public class PrimedAncientTnt extends PrimedTnt {
    /** 45 s at 20 tps. */
    public static final int FUSE = 900;

    /** Fuse tick at which the final breath starts. */
    public static final int BREATH = 60;
    /**
     * Used both as the hiss interval and as the duration passed to finalBreath.
     */
    private static final int HISS = 60;

    private static final EntityDataAccessor<Boolean> DATA_CHARGED =
            SynchedEntityData.defineId(PrimedAncientTnt.class, EntityDataSerializers.BOOLEAN);

    /**
     * Kept only on the server side and not written to NBT by this class.
     */
    @Nullable private LivingEntity igniter;

    public PrimedAncientTnt(EntityType<? extends PrimedAncientTnt> type, Level level) {
        super(type, level);
        // These defaults apply to any instance built from its type; prime then overrides the fuse.
        setFuse(FUSE);
        setBlockState(ModBlocks.ANCIENT_TNT.get().defaultBlockState());
    }

    /** Spawns a primed Ancient TNT at {@code pos} with the given fuse and charge. */
    public static void prime(Level level, BlockPos pos, @Nullable LivingEntity igniter,
            int fuse, boolean charged) {
        if (!(level instanceof ServerLevel server)) return;
        PrimedAncientTnt tnt = ModEntities.PRIMED_ANCIENT_TNT.get().create(server);
        if (tnt == null) return;
        double x = pos.getX() + 0.5;
        double y = pos.getY();
        double z = pos.getZ() + 0.5;
        tnt.setPos(x, y, z);
        double angle = level.random.nextDouble() * Math.PI * 2.0;
        // A random horizontal angle with a 0.02 sideways drift and a 0.2 upward hop.
        tnt.setDeltaMovement(-Math.sin(angle) * 0.02, 0.2, -Math.cos(angle) * 0.02);
        // Setting the previous position equal to the current one stops the first frame from
        // interpolating from the origin.
        tnt.xo = x;
        tnt.yo = y;
        tnt.zo = z;
        tnt.setFuse(fuse);
        tnt.igniter = igniter;
        tnt.setCharged(charged);
        server.addFreshEntity(tnt);
        server.playSound(null, x, y, z, SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1.6F, 0.55F);
        server.gameEvent(igniter, GameEvent.PRIME_FUSE, pos);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        super.defineSynchedData(builder);
        builder.define(DATA_CHARGED, false);
    }

    public boolean isCharged() {
        return entityData.get(DATA_CHARGED);
    }

    public void setCharged(boolean charged) {
        entityData.set(DATA_CHARGED, charged);
    }

    @Override
    public void tick() {
        super.tick();
        // super.tick may already have exploded and removed the entity when the fuse ran out.
        if (!isAlive()) return;

        if (level() instanceof ServerLevel server) {
            // super.tick lowers the fuse first, so from 900 the hisses fall at 840, 780, and so on
            // down to 120, the breath comes at 60, and nothing plays below that.
            if (getFuse() == BREATH) {
                AncientCreeperFx.finalBreath(server, position(), HISS);
            } else if (getFuse() > BREATH && getFuse() % HISS == 0) {
                // periodic warning hiss while the fuse burns
                server.playSound(null, getX(), getY(), getZ(), SoundEvents.TNT_PRIMED,
                        SoundSource.BLOCKS, 0.7F, 0.45F);
            }
        } else if (isCharged() && random.nextInt(2) == 0) {
            // Client only: charged TNT sparks on about half of its ticks.
            level().addParticle(ParticleTypes.ELECTRIC_SPARK,
                    getX() + (random.nextDouble() - 0.5) * 1.4, getY() + random.nextDouble() * 1.2,
                    getZ() + (random.nextDouble() - 0.5) * 1.4, 0.0, 0.0, 0.0);
        }
    }

    @Override
    protected void explode() {
        if (!(level() instanceof ServerLevel level)) return;
        Vec3 at = position();
        // Credits the blast to this entity and to the igniter, which may be null.
        DamageSource source = level.damageSources().explosion(this, igniter);
        if (isCharged()) {
            // Charged by lightning: the Colossus's cataclysm.
            if (GreatCataclysm.startAsTnt(level, this, at, CreeperColossusEntity.cataclysm(), source,
                    e -> e == this)) {
                // The effects play only if startAsTnt reports that it started.
                CreeperColossusEntity.cataclysmFx(level, at);
            }
        } else if (GreatCataclysm.startAsTnt(level, this, at, AncientGiantCreeperEntity.greatCataclysm(), source,
                e -> e == this)) {
            AncientGiantCreeperEntity.greatCataclysmFx(level, at);
        }
    }

    /** Lightning charges the TNT once. */
    public void thunderHit(ServerLevel level, LightningBolt lightning) {
        // A second strike on charged TNT does nothing.
        if (isCharged()) return;
        setCharged(true);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, getX(), getY() + 0.5, getZ(),
                40, 0.6, 0.6, 0.6, 0.3);
        level.playSound(null, getX(), getY(), getZ(), SoundEvents.BEACON_POWER_SELECT,
                SoundSource.BLOCKS, 2.0F, 0.6F);
    }

    @Override
    @Nullable
    public LivingEntity getOwner() {
        return igniter;
    }

    @Override
    public void restoreFrom(Entity entity) {
        super.restoreFrom(entity);
        // Carries the igniter over when the entity is recreated from an old copy.
        if (entity instanceof PrimedAncientTnt old) igniter = old.igniter;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("Charged", isCharged());
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        // A tag without "Charged" reads as false.
        setCharged(tag.getBoolean("Charged"));
    }
}
