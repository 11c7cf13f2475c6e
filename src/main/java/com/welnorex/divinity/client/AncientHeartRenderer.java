package com.welnorex.divinity.client;

import com.welnorex.divinity.block.AncientHeartBlock;
import com.welnorex.divinity.block.entity.AncientHeartBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws the Ancient Heart as a beating heart.
 *
 * <p>The base model and a glow model are scaled together about the heart's
 * centre by a lub-dub envelope: a systole bulge plus a smaller second bump,
 * zero at rest. The glow brightens with the same envelope.
 */
public final class AncientHeartRenderer implements BlockEntityRenderer<AncientHeartBlockEntity> {

    public static final ModelResourceLocation BASE = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_heart_base"));
    public static final ModelResourceLocation GLOW = ModelResourceLocation.standalone(
            ResourceLocation.fromNamespaceAndPath("divinity", "block/ancient_heart_glow"));

    /** Ticks per beat. */
    public static final int PERIOD = 32;

    /** The bulge at systole - the rest of the envelope scales off it, so this bounds the whole motion. */
    public static final float SWELL = 0.05F;

    // The point everything scales about.
    private static final float CX = 0.5F;
    /**
     * The heart's centre height, 7/16 of a block above the floor.
     */
    private static final float CY = 0.4375F;
    private static final float CZ = 0.5F;

    /** Glow intensity at rest. The glow brightens with the pulse. */
    private static final float REST = 0.35F;

    /** Every face direction plus the unculled quads ({@code null}). */
    private static final Direction[] SIDES = {
            Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null
    };

    private final RandomSource random = RandomSource.create();

    /**
     * The lub-dub heartbeat as a 0..1 bulge over one beat: {@code t} runs 0..1
     * and the value peaks at 0.1 - a tall first beat (lub) and a smaller one at
     * 0.32 (dub), as two overlapping Gaussian envelopes.
     */
    public static float beat(float t) {
        // Each bump is 0.06 of a beat wide, about 1.9 ticks at a 32-tick PERIOD. The first bump
        // peaks at t = 0.1, which is tick 3.2.
        float first = (t - 0.1F) / 0.06F;
        float second = (t - 0.32F) / 0.06F;
        // Taking the max instead of the sum keeps the result at 1 or below. beat(0.1) = 1 and
        // beat(0.32) is about 0.7. By t = 0.5 the value is below 0.0001.
        return (float) Math.max(Math.exp(-first * first), 0.7D * Math.exp(-second * second));
    }

    public AncientHeartRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(AncientHeartBlockEntity blockEntity, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = blockEntity.getLevel();
        if (level == null) {
            return;
        }
        BlockState state = blockEntity.getBlockState();
        // Falls back to SOUTH when the state has no FACING. SOUTH has a Y rotation of 0, so the
        // model is not turned.
        Direction facing = state.hasProperty(AncientHeartBlock.FACING)
                ? state.getValue(AncientHeartBlock.FACING) : Direction.SOUTH;

        // Per-position phase offset, so separate hearts don't beat in lockstep.
        int phase = AncientHeartBlock.phase(blockEntity.getBlockPos());
        // t stays in [0, 1). For example, game time 100 with phase 5 gives 105 % 32 = 9. Adding a
        // partial tick of 0.5 gives 9.5 / 32, about 0.297.
        float t = ((level.getGameTime() + phase) % PERIOD + partialTick) / PERIOD;
        float systole = beat(t);
        // Scale runs from 1.0 at rest to 1.05 at the first peak.
        float s = 1.0F + SWELL * systole;

        poseStack.pushPose();

        // Turn the model to the block's facing about the floor-plane centre.
        poseStack.translate(0.5F, 0.0F, 0.5F);
        // CX and CZ lie on this rotation axis, and the scale is uniform, so the rotation and the
        // scale below give the same result in either order.
        poseStack.mulPose(Axis.YP.rotationDegrees(-facing.toYRot()));
        poseStack.translate(-0.5F, 0.0F, -0.5F);

        // The pulse itself: every quad scales about the heart's centre.
        poseStack.translate(CX, CY, CZ);
        poseStack.scale(s, s, s);
        poseStack.translate(-CX, -CY, -CZ);

        ModelManager models = Minecraft.getInstance().getModelManager();
        ModelBlockRenderer modelRenderer = Minecraft.getInstance().getBlockRenderer().getModelRenderer();

        // The model's quads use block-atlas sprites, so the render type is bound to that atlas.
        RenderType flesh = RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS);
        modelRenderer.renderModel(poseStack.last(), buffers.getBuffer(flesh), state,
                models.getModel(BASE), 1.0F, 1.0F, 1.0F, light, overlay, ModelData.EMPTY, flesh);

        // The glow brightens with the beat.
        float intensity = REST + (1.0F - REST) * systole;
        BakedModel glow = models.getModel(GLOW);
        // The glow is drawn unlit; see Unshaded.
        VertexConsumer glowBuffer = new Unshaded(buffers.getBuffer(
                DivinityRenderTypes.emissive(TextureAtlas.LOCATION_BLOCKS)));
        // The base model goes through renderModel, which walks the faces itself. The glow is fed
        // quad by quad, so every face list and the null list are read here.
        for (Direction side : SIDES) {
            // Reseeding before each query makes any random quad choice the same on every frame.
            random.setSeed(42L);
            for (BakedQuad quad : glow.getQuads(state, side, random, ModelData.EMPTY, null)) {
                // Full-bright, tinted by the pulse.
                glowBuffer.putBulkData(poseStack.last(), quad,
                        intensity, intensity, intensity, 1.0F, LightTexture.FULL_BRIGHT, overlay);
            }
        }

        // Matches the pushPose above. The only early return happens before the push.
        poseStack.popPose();
    }

    /**
     * Passes vertices through unchanged but pins every normal straight up, so
     * directional shading does not darken the glow.
     */
    private static final class Unshaded implements VertexConsumer {
        /**
         * Every call is forwarded unchanged except setNormal.
         */
        private final VertexConsumer to;

        Unshaded(VertexConsumer to) {
            this.to = to;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            to.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // Fixed up-facing normal, whatever the quad says.
            to.setNormal(0.0F, 1.0F, 0.0F);
            return this;
        }
    }

    /**
     * The swell moves the top face by at most 0.05 * (1 - 0.4375), about 0.028, which the 0.1
     * inflation covers.
     */
    @Override
    public AABB getRenderBoundingBox(AncientHeartBlockEntity blockEntity) {
        // The block's bounds plus a little room for the swell, with extra headroom above.
        return new AABB(blockEntity.getBlockPos())
                .inflate(0.1D)
                .expandTowards(0.0D, 0.25D, 0.0D);
    }
}
