package com.welnorex.divinity.compat.sable;

import com.welnorex.divinity.block.AncientTntBlock;
import com.welnorex.divinity.entity.PrimedAncientTnt;

import dev.ryanhcode.sable.api.block.BlockWithSubLevelCollisionCallback;
import dev.ryanhcode.sable.api.physics.callback.BlockSubLevelCollisionCallback;
import dev.ryanhcode.sable.physics.callback.ExplosiveBlockCallback;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Vector3d;

/**
 * Ancient TNT that is primed when a Sable ship collides with it.
 */
public final class SableAncientTnt extends AncientTntBlock implements BlockWithSubLevelCollisionCallback {
    private SableAncientTnt(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /**
     * The ancient TNT for a registry to hand out: the ship-aware one when the collision
     * callback is available, the ordinary one otherwise.
     */
    public static AncientTntBlock create(BlockBehaviour.Properties properties) {
        // The plain block is handed out whenever the callback instance is null.
        return Blow.INSTANCE == null ? new AncientTntBlock(properties) : new SableAncientTnt(properties);
    }

    @Override
    public BlockSubLevelCollisionCallback sable$getCallback() {
        return Blow.INSTANCE;
    }

    /** On impact: prime the TNT and remove the block. */
    private static final class Blow extends ExplosiveBlockCallback {
        static final Blow INSTANCE = new Blow();

        @Override
        public BlockSubLevelCollisionCallback.CollisionResult onHit(ServerLevel level, BlockPos pos, BlockState state, Vector3d velocity) {
            // No igniter is passed: a ship collision has no entity behind it.
            PrimedAncientTnt.prime(level, pos, null, 61, false);
            // The block is removed after priming. The primed entity takes its place, and the block
            // cannot be primed again.
            level.setBlock(pos, Blocks.AIR.defaultBlockState(), 11);
            return new BlockSubLevelCollisionCallback.CollisionResult(new Vector3d(), true);
        }
    }
}
