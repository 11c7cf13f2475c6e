package com.welnorex.divinity.entity;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Explosion;
import net.neoforged.neoforge.entity.PartEntity;

/**
 * Une hitbox du Colosseux, disposée le long de son os. Elle n'est pas sauvegardée, et les coups
 * qui la touchent sont redirigés vers l'entité parent.
 */
public class ColossusPart extends PartEntity<ColossusEntity> {

    /**
     * Width and height both take the one size passed to the constructor, so each hitbox is a cube.
     */
    private final EntityDimensions size;

    /** L'index de l'arête de l'os où se trouve cette hitbox. */
    public final int bone;
    /** La position le long de cette arête. */
    public final float along;

    public ColossusPart(ColossusEntity parent, int bone, float along, float size) {
        super(parent);
        this.bone = bone;
        this.along = along;
        this.size = EntityDimensions.scalable(size, size);
        // Recomputes the bounding box now that size is set, so the part takes its real dimensions.
        this.refreshDimensions();
        this.noPhysics = true;
    }

    /** Centre cette hitbox sur le point donné, en gardant l'ancienne position pour l'interpolation. */
    public void place(double x, double y, double z) {
        // The previous position is copied before moving so rendering interpolates from where the
        // box was last tick.
        this.xo = this.getX();
        this.yo = this.getY();
        this.zo = this.getZ();
        this.xOld = this.xo;
        this.yOld = this.yo;
        this.zOld = this.zo;
        // Entity position is the bottom of the box, so lowering by half the height centres it on
        // the point: size 2 at y = 10 puts the feet at y = 9.
        this.setPos(x, y - this.size.height() * 0.5, z);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {}

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {}

    @Override
    public boolean isPickable() {
        // Parts can only be targeted while the parent is alive.
        return this.getParent().isAlive();
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        // The part has no health of its own; accepted damage goes to the parent through
        // hurtFromPart.
        return !this.isInvulnerableTo(source) && this.getParent().hurtFromPart(this, source, amount);
    }

    @Override
    public boolean ignoreExplosion(Explosion explosion) {
        // Explosions whose direct source is the parent never push or hurt its own parts.
        return explosion.getDirectSourceEntity() == this.getParent()
            || super.ignoreExplosion(explosion);
    }

    @Override
    public boolean is(Entity entity) {
        // The parent counts as the same entity as this part.
        return this == entity || this.getParent() == entity;
    }

    @Override
    @Nullable
    public ItemStack getPickResult() {
        return this.getParent().getPickResult();
    }

    @Override
    public EntityDimensions getDimensions(Pose pose) {
        return this.size;
    }

    @Override
    public boolean shouldBeSaved() {
        // Parts are never written to save data.
        return false;
    }

    @Override
    public boolean isPushable() {
        return false;
    }

}
