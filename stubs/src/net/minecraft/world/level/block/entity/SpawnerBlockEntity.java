// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super(null, pos, state);
    }

    public BaseSpawner getSpawner() { return null; }

    public void setEntityId(EntityType<?> type, RandomSource random) {}
}
