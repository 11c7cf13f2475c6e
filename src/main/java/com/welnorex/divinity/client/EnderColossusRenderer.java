package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.EnderColossusEntity;
import com.welnorex.divinity.entity.colossus.EnderColossusMoves;
import com.welnorex.divinity.entity.colossus.EnderColossusShape;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.client.renderer.entity.layers.EyesLayer;
import net.minecraft.resources.ResourceLocation;

/**
 * The Ender Colossus: the shared colossus model at twelve times scale with a
 * glowing eyes layer. When {@link CosmicRift} is ready, the body is drawn with
 * a rift skin whose opening follows her phase, her current action and her death.
 */
public class EnderColossusRenderer extends MobRenderer<EnderColossusEntity, ColossusModel<EnderColossusEntity>> {

    /**
     * Partial tick of the frame being drawn, kept so {@link #getRenderType},
     * which is not given one, can work out the rift opening.
     */
    private float partialTick;

    public EnderColossusRenderer(EntityRendererProvider.Context context) {
        // The shadow radius is 6.
        super(context, new ColossusModel<>(EnderColossusShape.SHAPE), 6f);
        // Emissive eyes.
        addLayer(new EyesLayer<>(this) {
            @Override
            public RenderType renderType() {
                return DivinityRenderTypes.eyes(ColossusSkins.enderGlow());
            }
        });
    }

    @Override
    public void render(EnderColossusEntity colossus, float entityYaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffer, int light) {
        // Nothing is drawn once she has vanished.
        if (colossus.vanished(partialTick)) {
            return;
        }
        // This must be set before super.render, which calls getRenderType during the same frame.
        this.partialTick = partialTick;
        super.render(colossus, entityYaw, partialTick, pose, buffer, light);
    }

    /**
     * Swaps the visible, opaque body pass for the cosmic rift skin when the
     * rift shader and texture are available, and queues its tint.
     */
    @Override
    protected RenderType getRenderType(EnderColossusEntity colossus, boolean visible, boolean translucent,
                                       boolean glowing) {
        RenderType base = super.getRenderType(colossus, visible, translucent, glowing);
        // Only the visible, opaque body pass is replaced. Invisible or translucent passes, and
        // frames without the rift shader, keep the normal skin.
        if (base == null || !visible || translucent || !CosmicRift.ready()) {
            return base;
        }
        ResourceLocation cloud = ColossusSkins.enderRift();
        // Without a rift texture, the plain skin is kept.
        if (cloud == null) {
            return base;
        }
        RenderType type = CosmicRift.skin(cloud, ColossusSkins.ender());
        // The tint is queued against this colossus and the returned type, with the current opening
        // as its last argument.
        DivineSkin.pend(colossus,
                CosmicRift.color(0.78f, 0.38f, 1f, opening(colossus, partialTick)),
                type);
        return type;
    }

    /**
     * How far the rift is open: a floor set by her phase, raised during some
     * actions and forced open while she dies, kept within 0.05..1.
     */
    static float opening(EnderColossusEntity colossus, float partialTick) {
        // The phase is clamped to 0..3, so a negative phase reads as 0 and anything above 3 reads
        // as 0.58.
        float open = switch (Math.max(0, Math.min(3, colossus.clientPhase()))) {
            case 0 -> 0.08f;
            case 1 -> 0.22f;
            case 2 -> 0.40f;
            default -> 0.58f;
        };
        int action = colossus.clientAction();
        float age = colossus.clientAge(partialTick);
        // These are action bumps shaped by age. For actions 9 and 13, the bump rises to 0.65 over
        // ticks 0..20, holds until 40, and is gone by 90. For action 12, it builds slowly over
        // 30..150 and closes over 510..540.
        float up = switch (action) {
            case EnderColossusMoves.STASIS, EnderColossusMoves.SUMMON ->
                0.65f * ramp(age, 0f, 20f) * (1f - ramp(age, 40f, 90f));
            case EnderColossusMoves.SCREAM, EnderColossusMoves.ROAR ->
                0.75f * ramp(age, 0f, 16f) * (1f - ramp(age, 34f, 60f));
            case EnderColossusMoves.BLACK_HOLE ->
                0.90f * ramp(age, EnderColossusMoves.BLACK_HOLE_RISE, EnderColossusMoves.BLACK_HOLE_SET) * (1f - ramp(age, EnderColossusMoves.BLACK_HOLE_IMPLODE, EnderColossusMoves.BLACK_HOLE_LENGTH));
            default -> 0f;
        };
        // Actions can only widen the phase floor, never narrow it.
        open = Math.max(open, up);
        // While dying it opens fully.
        if (colossus.deathTime > 0) {
            // The rift is fully open 12 ticks into the death; at 6 ticks it is half open.
            open = Math.max(open, Math.min(1f, (colossus.deathTime + partialTick) / 12f));
        }
        // The rift is never fully shut; 0.05 is the least opening.
        return Math.max(0.05f, Math.min(1f, open));
    }

    /** Smoothstep from {@code from} to {@code to}, 0..1. */
    private static float ramp(float t, float from, float to) {
        // A range that is empty or reversed acts as a hard step at to.
        if (to <= from) return t >= to ? 1f : 0f;
        float x = Math.max(0f, Math.min(1f, (t - from) / (to - from)));
        // For example, x = 0.5 gives 0.5, and x = 0.25 gives about 0.16.
        return x * x * (3f - 2f * x);
    }

    /** Adds her landing tilt as a roll about Z. */
    @Override
    protected void setupRotations(EnderColossusEntity colossus, PoseStack pose, float bob,
                                  float bodyYaw, float partialTick, float scale) {
        super.setupRotations(colossus, pose, bob, bodyYaw, partialTick, scale);
        float tilt = colossus.landingTilt(partialTick);
        if (tilt != 0f) {
            pose.mulPose(Axis.ZP.rotationDegrees(tilt));
        }
    }

    /**
     * Twelve times the model. While dying she shrinks away over twenty ticks,
     * lifted as she shrinks so the collapse centres on her body.
     */
    @Override
    protected void scale(EnderColossusEntity colossus, PoseStack pose, float partialTick) {
        float size = EnderColossusShape.SCALE;
        if (colossus.deathTime > 0) {
            // The shrink completes over 20 ticks. Keep falls from 1 to 0.05, for example 0.76 at
            // tick 10.
            float raw = Math.min(1f, (colossus.deathTime + partialTick) / 20f);
            float keep = 1f - 0.95f * raw * raw;
            // This translation is applied before the scale, so the lift is in unscaled units and
            // reaches 0.55 × 0.95 of the box height.
            pose.translate(0f, colossus.getBbHeight() * 0.55f * (1f - keep), 0f);
            size *= keep;
        }
        pose.scale(size, size, size);
    }

    /** No death flip; she shrinks away instead (see {@link #scale}). */
    @Override
    protected float getFlipDegrees(EnderColossusEntity colossus) {
        // Zero stops the inherited death rotation, which would fight the shrink.
        return 0F;
    }

    @Override
    public ResourceLocation getTextureLocation(EnderColossusEntity colossus) {
        return ColossusSkins.ender();
    }
}
