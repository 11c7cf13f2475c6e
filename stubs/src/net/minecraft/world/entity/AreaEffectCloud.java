// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.level.Level;

/**
 * Setters and addEffect ignore their arguments, and getRadius gives 0 and getParticle null, unlike
 * the game's cloud, which stores them.
 */
public class AreaEffectCloud extends Entity {
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(null, level);
        setPos(x, y, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    public void addEffect(MobEffectInstance effect) {
    }

    public ParticleOptions getParticle() {
        return null;
    }

    public void setParticle(ParticleOptions particle) {
    }

    public float getRadius() {
        return 0.0F;
    }

    public void setRadius(float radius) {
    }

    public void setRadiusPerTick(float radiusPerTick) {
    }

    public void setDuration(int duration) {
    }

    public void setWaitTime(int waitTime) {
    }

    public void setOwner(LivingEntity owner) {
    }
}
