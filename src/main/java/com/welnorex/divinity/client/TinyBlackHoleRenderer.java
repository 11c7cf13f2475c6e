package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.TinyBlackHoleBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/**
 * Renders the Tiny Black Hole block with {@link BlackHoleDraw}, bobbing gently
 * with a phase offset taken from the block position.
 */
public final class TinyBlackHoleRenderer implements BlockEntityRenderer<TinyBlackHoleBlockEntity> {

    public TinyBlackHoleRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(TinyBlackHoleBlockEntity blockEntity, float partialTick,
                       PoseStack pose, MultiBufferSource buffer, int packedLight, int packedOverlay) {
        double t = GemDraw.seconds(partialTick);
        // Per-hole desync from the block position, so no two holes pulse in phase.
        long h = blockEntity.getBlockPos().asLong() * 0x9E3779B97F4A7C15L;
        // The top 24 bits divided by 2^24 give [0,1), and times 20 gives [0,20).
        double seed = (h >>> 40) / (double) (1 << 24) * 20.0; // [0,20) time-warp offset

        pose.pushPose();
        // The bob amplitude is 0.03 block at 1.2 radians per unit of t, a period of about 5.2.
        pose.translate(0.5f, 0.5f + 0.03f * (float) Math.sin((t + seed) * 1.2), 0.5f);
        BlackHoleDraw.draw(t, seed, 1f, 1f, pose, buffer);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(TinyBlackHoleBlockEntity blockEntity) {
        // The effect reaches past the block, so the box is the block grown by 0.8 on every side
        // (2.6 wide). This keeps the effect from being culled while it is still visible.
        return new AABB(blockEntity.getBlockPos()).inflate(0.8);
    }

    @Override
    public int getViewDistance() {
        return 96;
    }
}
