package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.TinyWhiteHoleBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;

/**
 * Renders the tiny white hole block entity: the {@link WhiteHoleDraw} effect alone, centred in
 * the block with a slight vertical bob.
 */
public final class TinyWhiteHoleRenderer implements BlockEntityRenderer<TinyWhiteHoleBlockEntity> {

    public TinyWhiteHoleRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(TinyWhiteHoleBlockEntity hole, float partialTick, PoseStack pose,
                       MultiBufferSource bufferSource, int packedLight, int overlay) {
        double t = GemDraw.seconds(partialTick);
        // Deterministic per-hole phase spread (golden-ratio hash of the position bits) so
        // neighbouring holes don't pulse in lockstep.
        long h = hole.getBlockPos().asLong() * 0x9E3779B97F4A7C15L;
        // The top 24 bits of the hash over 2^24 give a fraction in [0, 1), scaled to a phase
        // offset in [0, 20) seconds. For example, a top half of 2^23 gives 0.5, so the phase is
        // 10.0.
        double phase = ((h >>> 40) / (double) (1 << 24)) * 20.0;
        pose.pushPose();
        // Centre of the block, with a barely-there vertical breath.
        pose.translate(0.5f, 0.5f + 0.030f * (float) Math.sin((t + phase) * 1.2), 0.5f);
        // Size and reach 1 and the pose's own view, with glory 1 and both core and lights drawn.
        WhiteHoleDraw.draw(t, phase, 1.0f, 1.0f, pose, bufferSource);
        pose.popPose();
    }

    @Override
    public AABB getRenderBoundingBox(TinyWhiteHoleBlockEntity hole) {
        // White-hole disk + jets reach past one block.
        return new AABB(hole.getBlockPos()).inflate(1.0);
    }

    @Override
    public int getViewDistance() {
        // View distance in blocks.
        return 96;
    }
}
