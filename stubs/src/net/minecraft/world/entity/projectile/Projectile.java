// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.projectile;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;

public abstract class Projectile extends Entity {
    private Entity owner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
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

    public Entity getOwner() {
        return owner;
    }

    public void setOwner(Entity owner) {
        this.owner = owner;
    }

    @Override
    public ItemStack getWeaponItem() {
        return null;
    }

    /**
     * Does nothing here; Minecraft sets the motion from direction, velocity and inaccuracy.
     */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
    }

    public boolean deflect(ProjectileDeflection deflection, Entity deflector, Entity owner, boolean deflectedByPlayer) {
        return false;
    }

    protected void onDeflection(Entity deflector, boolean deflectedByPlayer) {
    }

    /**
     * Always false in this stub, so nothing is hittable; Minecraft checks the target.
     */
    protected boolean canHitEntity(Entity target) {
        return false;
    }

    protected void onHitEntity(EntityHitResult result) {
    }

    protected void onHitBlock(BlockHitResult result) {
    }
}
