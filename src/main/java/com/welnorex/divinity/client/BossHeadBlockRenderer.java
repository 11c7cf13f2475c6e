package com.welnorex.divinity.client;

import com.welnorex.divinity.block.BossHeadBlock;
import com.welnorex.divinity.block.BossHeadBlockEntity;
import com.welnorex.divinity.entity.BossHead;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a boss head block as the creature's head model, turned to the
 * block's facing.
 */
public class BossHeadBlockRenderer implements BlockEntityRenderer<BossHeadBlockEntity> {

    /**
     * The context is not used. The constructor keeps this shape so it can be registered as
     * BossHeadBlockRenderer::new.
     */
    public BossHeadBlockRenderer(final BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(final BossHeadBlockEntity block, final float partialTick, final PoseStack pose,
            final MultiBufferSource buffers, final int light, final int overlay) {
        final BlockState state = block.getBlockState();
        // Any other block draws nothing.
        if (!(state.getBlock() instanceof final BossHeadBlock kind)) {
            return;
        }
        final BossHead creature = kind.kind();
        final Direction facing = state.getValue(BossHeadBlock.FACING);

        // The head's middle, as an offset from this block's corner.
        final Vec3 offset = middle(creature, facing);

        // Falls back to 0 with no level. Adding partialTick smooths the Warden's pulsing between
        // ticks.
        final float gameTime = block.getLevel() == null ? 0.0F : block.getLevel().getGameTime() + partialTick;

        pose.pushPose();
        pose.translate(offset.x, offset.y, offset.z);
        // Worked example: SOUTH (yaw 0) turns 180°, NORTH (yaw 180) turns 0°, and EAST (yaw 270)
        // turns -90°.
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - facing.toYRot()));
        BossHeadArt.draw(creature, pose, buffers, light, gameTime, creature.scale());
        pose.popPose();
    }

    /**
     * Where the creature's middle stands, as an offset from the corner of the
     * head's first cell for the given facing.
     */
    private static Vec3 middle(final BossHead kind, final Direction facing) {
        // The block entity's own block is taken as cell (0, 0, 0).
        final BlockPos corner = kind.cell(BlockPos.ZERO, facing, 0, 0, 0);
        return kind.middle(facing).subtract(corner.getX(), corner.getY(), corner.getZ());
    }

    @Override
    public AABB getRenderBoundingBox(final BossHeadBlockEntity block) {
        final BlockState state = block.getBlockState();
        if (state.getBlock() instanceof final BossHeadBlock kind) {
            // A cube around the head's middle, wide enough for its whole reach
            // whichever way it faces.
            final Vec3 middle = Vec3.atLowerCornerOf(block.getBlockPos())
                    .add(middle(kind.kind(), state.getValue(BossHeadBlock.FACING)));
            // One extra block of margin beyond the head's reach. The box is a cube, so it holds
            // for every facing.
            final double reach = kind.kind().reach() + 1.0;
            return new AABB(middle.x - reach, middle.y - reach, middle.z - reach,
                    middle.x + reach, middle.y + reach, middle.z + reach);
        }
        // Fallback box of just this block.
        return new AABB(block.getBlockPos());
    }

    @Override
    public boolean shouldRenderOffScreen(final BossHeadBlockEntity block) {
        // The head reaches far past its own block, so it must still draw when that block is out of
        // view.
        return true;
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks within which the head is drawn.
        return 160;
    }
}
