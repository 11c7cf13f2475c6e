/*
 * Draws the Eden portal surface as stacked flat, untextured layers near three quarters of block
 * height, in block-local coordinates. The layers are a near-white sheet, a pulsing blue band, two
 * drifting ribbons and five twinkling diamonds. A block with portal neighbours on all four sides
 * also gets a central sigil. Each layer sits slightly higher than the one before, from 0.754 to
 * 0.7598. Animation runs on game time plus partial tick, with phases and star positions derived
 * from the block position. Every shape is written in both windings.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.EdenPortalBlockEntity;
import com.welnorex.divinity.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;

import org.joml.Matrix4f;

public final class EdenPortalBlockEntityRenderer implements BlockEntityRenderer<EdenPortalBlockEntity> {
    /**
     * Height of the base sheet inside the block; every later layer is offset just above it.
     */
    private static final float PORTAL_Y = 0.754F;

    public EdenPortalBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public void render(EdenPortalBlockEntity portal, float partialTick, PoseStack poseStack,
            MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Game time drives every layer, so nothing is drawn without a level.
        if (portal.getLevel() == null) return;
        Matrix4f pose = poseStack.last().pose();
        // Debug quads take position and colour only, four vertices per quad, which is what every
        // helper here emits.
        VertexConsumer vc = bufferSource.getBuffer(RenderType.debugQuads());
        BlockPos pos = portal.getBlockPos();
        double time = portal.getLevel().getGameTime() + partialTick;

        quad(vc, pose, 0.0F, 1.0F, PORTAL_Y, 0.0F, 1.0F, 0.96F, 0.985F, 1.0F, 0.88F);

        // Alpha swings between 0.14 and 0.22. The phase depends on x and z so adjacent blocks
        // pulse out of step.
        float bandAlpha = (float)(0.14D + 0.08D * (0.5D + 0.5D * Math.sin(time * 0.075D + pos.getX() * 0.37D + pos.getZ() * 0.29D)));
        quad(vc, pose, 0.0F, 1.0F, 0.7552F, 0.0F, 1.0F, 0.28F, 0.66F, 1.0F, bandAlpha);

        // Java's % keeps the dividend's sign, so a negative remainder is shifted up by 1 to land
        // in [0, 1); -0.3 becomes 0.7.
        double raw = (time * 0.011D + pos.getX() * 0.071D - pos.getZ() * 0.053D) % 1.0D;
        if (raw < 0.0D) raw += 1.0D;
        float drift = (float) raw;
        // Both ribbons cross the block diagonally and slide as drift goes from 0 to 1 and wraps.
        // Their ends reach past 0..1, so they enter and leave across the block edges.
        ribbon(vc, pose, -0.20F + drift * 0.42F, -0.08F, 0.88F + drift * 0.42F, 1.08F,
                0.7562F, 0.030F, 0.08F, 0.44F, 1.0F, 0.38F);
        ribbon(vc, pose, 1.18F - drift * 0.36F, -0.10F, 0.10F - drift * 0.36F, 1.10F,
                0.7568F, 0.020F, 0.22F, 0.72F, 1.0F, 0.31F);

        // Seeding from the packed block position gives each block its own fixed star layout, which
        // then only twinkles over time.
        long seed = mix(pos.asLong());
        for (int i = 0; i < 5; i++) {
            seed = mix(seed + i * -7046029254386353131L);
            // Keeps stars between 0.12 and 0.88 so they stay clear of the block edges.
            float x = 0.12F + unit(seed) * 0.76F;
            seed = mix(seed ^ 0xd1b54a32d192ed03L);
            float z = 0.12F + unit(seed) * 0.76F;
            // Radius reuses the z seed shifted left by 7 so it draws on different bits, giving
            // 0.018 to about 0.038.
            float radius = 0.018F + unit(seed << 7) * 0.020F;
            // Twinkle alpha ranges from 0.28 to 0.62, and each star runs at a slightly different
            // speed.
            float twinkle = (float)(0.28D + 0.34D * (0.5D + 0.5D * Math.sin(time * (0.10D + i * 0.008D) + x * 8.0D + z * 11.0D)));
            diamond(vc, pose, x, z, 0.7575F, radius, 0.05F, 0.40F, 1.0F, twinkle);
        }

        // Only blocks with portal blocks on all four horizontal sides get the sigil, so a 3×3
        // portal draws it once, on its middle block.
        if (isPortalCenter(portal)) {
            // Pulses between 0.36 and 0.80 alpha.
            float sigilPulse = (float)(0.58D + 0.22D * Math.sin(time * 0.055D));
            diamond(vc, pose, 0.5F, 0.5F, 0.7585F, 0.27F, 0.10F, 0.52F, 1.0F, sigilPulse);
            diamond(vc, pose, 0.5F, 0.5F, 0.759F, 0.16F, 0.78F, 0.93F, 1.0F, 0.70F);
            ribbon(vc, pose, 0.18F, 0.5F, 0.82F, 0.5F, 0.7595F, 0.012F,
                    0.06F, 0.46F, 1.0F, 0.72F);
            ribbon(vc, pose, 0.5F, 0.18F, 0.5F, 0.82F, 0.7598F, 0.012F,
                    0.06F, 0.46F, 1.0F, 0.72F);
        }
    }

    /**
     * Checks horizontal neighbours only, reading the level's block states again on every frame.
     */
    private static boolean isPortalCenter(EdenPortalBlockEntity portal) {
        if (portal.getLevel() == null) return false;
        BlockPos pos = portal.getBlockPos();
        return portal.getLevel().getBlockState(pos.north()).is(ModBlocks.EDEN_PORTAL.get())
                && portal.getLevel().getBlockState(pos.south()).is(ModBlocks.EDEN_PORTAL.get())
                && portal.getLevel().getBlockState(pos.east()).is(ModBlocks.EDEN_PORTAL.get())
                && portal.getLevel().getBlockState(pos.west()).is(ModBlocks.EDEN_PORTAL.get());
    }

    /**
     * The second pass repeats the corners in reverse order, so the horizontal sheet is visible
     * from above and below.
     */
    private static void quad(VertexConsumer vc, Matrix4f pose, float minX, float maxX, float y,
            float minZ, float maxZ, float r, float g, float b, float a) {
        vertex(vc, pose, minX, y, minZ, r, g, b, a);
        vertex(vc, pose, minX, y, maxZ, r, g, b, a);
        vertex(vc, pose, maxX, y, maxZ, r, g, b, a);
        vertex(vc, pose, maxX, y, minZ, r, g, b, a);
        vertex(vc, pose, maxX, y, minZ, r, g, b, a);
        vertex(vc, pose, maxX, y, maxZ, r, g, b, a);
        vertex(vc, pose, minX, y, maxZ, r, g, b, a);
        vertex(vc, pose, minX, y, minZ, r, g, b, a);
    }

    private static void diamond(VertexConsumer vc, Matrix4f pose, float x, float z, float y,
            float radius, float r, float g, float b, float a) {
        vertex(vc, pose, x, y, z - radius, r, g, b, a);
        vertex(vc, pose, x + radius, y, z, r, g, b, a);
        vertex(vc, pose, x, y, z + radius, r, g, b, a);
        vertex(vc, pose, x - radius, y, z, r, g, b, a);
        vertex(vc, pose, x - radius, y, z, r, g, b, a);
        vertex(vc, pose, x, y, z + radius, r, g, b, a);
        vertex(vc, pose, x + radius, y, z, r, g, b, a);
        vertex(vc, pose, x, y, z - radius, r, g, b, a);
    }

    /**
     * (nx, nz) is the segment direction turned 90° and scaled to half, giving a strip 2 × half
     * wide. Degenerate segments are skipped.
     */
    private static void ribbon(VertexConsumer vc, Matrix4f pose, float x0, float z0, float x1, float z1,
            float y, float half, float r, float g, float b, float a) {
        float dx = x1 - x0;
        float dz = z1 - z0;
        float length = (float) Math.sqrt(dx * dx + dz * dz);
        if (length < 0.00001F) return;
        float nx = -dz / length * half;
        float nz = dx / length * half;
        vertex(vc, pose, x0 + nx, y, z0 + nz, r, g, b, a);
        vertex(vc, pose, x0 - nx, y, z0 - nz, r, g, b, a);
        vertex(vc, pose, x1 - nx, y, z1 - nz, r, g, b, a);
        vertex(vc, pose, x1 + nx, y, z1 + nz, r, g, b, a);
        vertex(vc, pose, x1 + nx, y, z1 + nz, r, g, b, a);
        vertex(vc, pose, x1 - nx, y, z1 - nz, r, g, b, a);
        vertex(vc, pose, x0 - nx, y, z0 - nz, r, g, b, a);
        vertex(vc, pose, x0 + nx, y, z0 + nz, r, g, b, a);
    }

    private static void vertex(VertexConsumer vc, Matrix4f pose, float x, float y, float z,
            float r, float g, float b, float a) {
        vc.addVertex(pose, x, y, z).setColor(r, g, b, a);
    }

    /**
     * Bit-mixing hash: alternating xor-shifts and multiplications spread every input bit across
     * the output, so nearby positions give unrelated values.
     */
    private static long mix(long z) {
        z ^= z >>> 33;
        z *= -49064778989728563L;
        z ^= z >>> 33;
        z *= -4265267296055464877L;
        z ^= z >>> 33;
        return z;
    }

    /**
     * Takes the top 24 bits (40–63) and divides by 2^24 − 1, giving a float in [0, 1] inclusive.
     */
    private static float unit(long value) {
        return ((value >>> 40) & 0xFFFFFFL) / 16777215.0F;
    }

    /** Keeps the portal surface rendered from up to 128 blocks away. */
    @Override
    public int getViewDistance() {
        return 128;
    }
}
