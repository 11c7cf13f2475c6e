package com.welnorex.divinity.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * The Behemoth's heart, a still box set on the core of its open throat by {@link BehemothThroat}.
 * Touching it, by using or striking it, renews the player's hold on it, and the throat turns held
 * ticks into the pull that tears the heart out. It is never saved, and the server drops it as soon
 * as the active Behemoth no longer keeps it.
 */
public class BehemothHeartEntity extends Entity {

    public BehemothHeartEntity(EntityType<? extends BehemothHeartEntity> type, Level level) {
        super(type, level);
        // The throat moves it each tick; it never moves on its own.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        if (level() instanceof ServerLevel server && !BehemothThroat.keeps(server, this)) {
            discard();
        }
    }

    /** Using the heart is a touch. */
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        touch(player);
        return InteractionResult.sidedSuccess(level().isClientSide);
    }

    /** Striking the heart is a touch too; it takes no damage. */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (source.getEntity() instanceof Player player) {
            touch(player);
        }
        return false;
    }

    private void touch(Player player) {
        if (level() instanceof ServerLevel server && player instanceof ServerPlayer p) {
            BehemothThroat.held(server, this, p);
        }
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
    }
}
