package com.welnorex.divinity.client;

import com.welnorex.divinity.block.StatueBlock;
import com.welnorex.divinity.block.entity.StatueBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.phys.AABB;

/**
 * Draws a carved statue as the depicted player standing on its lower block, in the player's own
 * shape (wide or slim arms), wearing the skin {@link StatueTextures} carved from its material, and
 * turned to the statue's facing. An uncarved statue, or one whose skin is not read yet, draws
 * nothing.
 */
public final class StatueRenderer implements BlockEntityRenderer<StatueBlockEntity> {
    private final PlayerModel<LivingEntity> wide;
    private final PlayerModel<LivingEntity> slim;

    public StatueRenderer(BlockEntityRendererProvider.Context context) {
        this.wide = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER), false);
        this.slim = new PlayerModel<>(context.bakeLayer(ModelLayers.PLAYER_SLIM), true);
    }

    /** Forgets any pending carve, so the next world reads it afresh. */
    public static void forget() {
        StatueTextures.forgetPending();
    }

    @Override
    public void render(StatueBlockEntity statue, float partialTick, PoseStack pose, MultiBufferSource buffers,
                       int light, int overlay) {
        ResolvableProfile owner = statue.owner();
        if (owner == null || statue.ownerId() == null) {
            return;
        }
        // Asked every frame: the skin manager keeps the skin, and hands a default one until it has
        // loaded, which must not be kept here.
        PlayerSkin skin = Minecraft.getInstance().getSkinManager().getInsecureSkin(owner.gameProfile());
        ResourceLocation texture = StatueTextures.texture(skin, statue.material());
        if (texture == null) {
            return;
        }
        PlayerModel<LivingEntity> model = skin.model() == PlayerSkin.Model.SLIM ? slim : wide;
        pose.pushPose();
        // As a living entity is drawn: stood on the block's bottom centre, turned to its yaw, then
        // flipped into model space.
        pose.translate(0.5F, 0.0F, 0.5F);
        pose.mulPose(Axis.YP.rotationDegrees(180.0F - StatueBlock.yaw(statue.getBlockState())));
        pose.scale(-1.0F, -1.0F, 1.0F);
        pose.translate(0.0F, -1.501F, 0.0F);
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutoutNoCull(texture)), light,
                OverlayTexture.NO_OVERLAY, 0xFFFFFFFF);
        pose.popPose();
    }

    /** The statue stands two blocks high. */
    @Override
    public AABB getRenderBoundingBox(StatueBlockEntity statue) {
        return new AABB(statue.getBlockPos()).expandTowards(0.0D, 1.0D, 0.0D);
    }
}
