package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for the Astral Godblade.
 *
 * <p>Fits the blade to each display context, then hands the drawing to {@link GodbladeVisuals}.
 * Singleton because the renderer holds no state.
 */
public final class AstralGodbladeItemRenderer extends BlockEntityWithoutLevelRenderer {

    /**
     * Built on the first get() and reused for every stack and display context.
     */
    private static AstralGodbladeItemRenderer instance;

    // ── Context fitting ──────────────────────────────────────────────────────
    private static final float TP_FIST_X         = 0.2019f;
    private static final float TP_FIST_Y         = 0.1566f;
    private static final float TP_SCALE          = 2.352941f;
    private static final float FP_SCALE          = 1.44f;
    private static final float FIT_SCALE         = 0.42f;
    /**
     * Shifts are given in pixels over 16, so FIT_SHIFT_Y moves the model about 0.022 of a block.
     */
    private static final float FIT_SHIFT_X       = 0.0f / 16f;
    private static final float FIT_SHIFT_Y       = 0.35f / 16f;                // nudge the blade up off the ground
    private static final float GROUND_SCALE      = 0.477f;

    private AstralGodbladeItemRenderer() {
        super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
    }

    public static AstralGodbladeItemRenderer get() {
        if (instance == null) instance = new AstralGodbladeItemRenderer();
        return instance;
    }

    @Override
    public void renderByItem(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                             MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Third-person, ground, fixed and every other context draw in WORLD mode.
        GodbladeVisuals.Mode mode = switch (context) {
            case GUI -> GodbladeVisuals.Mode.GUI;
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> GodbladeVisuals.Mode.FIRST_PERSON;
            default -> GodbladeVisuals.Mode.WORLD;
        };
        // Every branch pushes here and pops after render, so no transform leaks into the caller's
        // pose.
        pose.pushPose();
        switch (context) {
            case FIRST_PERSON_LEFT_HAND, FIRST_PERSON_RIGHT_HAND -> {
                // Tilted 45° about the item centre, scaled up and lifted into the hand.
                pose.translate(0.5f, 0.5f, 0.5f);
                pose.mulPose(Axis.ZP.rotationDegrees(-45f));
                pose.scale(FP_SCALE, FP_SCALE, FP_SCALE);
                pose.translate(-0.5f, 0.625f, -0.5f);
            }
            case THIRD_PERSON_LEFT_HAND, THIRD_PERSON_RIGHT_HAND -> {
                // Pivot at the fist, tilted 45° and scaled up.
                pose.translate(TP_FIST_X, TP_FIST_Y, 0.5f);
                pose.mulPose(Axis.ZP.rotationDegrees(-45f));
                pose.scale(TP_SCALE, TP_SCALE, TP_SCALE);
                pose.translate(-0.5f, 0.625f, -0.5f);
            }
            // HEAD and NONE also land here and get the GUI fit and shift.
            default -> {
                // GUI, fixed and ground: tilted 45°, scaled to fit, turned to face forward.
                boolean ground = context == ItemDisplayContext.GROUND;
                float s = ground ? GROUND_SCALE : FIT_SCALE;
                // Ground: no shift, keeping it on the ground.
                pose.translate(
                        0.5f + (ground ? 0f : FIT_SHIFT_X),
                        0.5f + (ground ? 0f : FIT_SHIFT_Y),
                        0.5f);
                pose.mulPose(Axis.ZP.rotationDegrees(-45f));
                pose.scale(s, s, s);
                pose.mulPose(Axis.YP.rotationDegrees(180f));            // face forward, not mirrored
                pose.translate(-0.5f, -0.50625f, -0.5f);
            }
        }

        GodbladeVisuals.render(stack, pose, bufferSource, packedLight, packedOverlay,
                mode, GodbladeVisuals.time(), 1f);
        pose.popPose();
    }
}
