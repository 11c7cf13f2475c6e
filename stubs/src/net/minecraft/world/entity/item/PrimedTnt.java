// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class PrimedTnt extends Entity {
    public PrimedTnt(EntityType<? extends PrimedTnt> type, Level level) {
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

    protected void explode() {
    }

    /**
     * setFuse is ignored here, so getFuse always gives 0; Minecraft keeps the fuse in synched
     * data.
     */
    public int getFuse() {
        return 0;
    }

    public void setFuse(int fuse) {
    }

    public BlockState getBlockState() {
        return null;
    }

    public void setBlockState(BlockState state) {
    }

    public LivingEntity getOwner() {
        return null;
    }
}
