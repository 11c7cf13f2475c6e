package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.DivineSkin;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The rift paint on the first-person arm - see DivineSkin. */
@Mixin(PlayerRenderer.class)
public abstract class DivineSkinHandMixin {

    /** Marks the player whose arm is drawn, with the buffers it is drawn into. */
    @Inject(method = "renderHand", at = @At("HEAD"))
    private void divinity$beginHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                    ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        DivineSkin.beginHand(player, buffers);
    }

    /** Draws the arm and the sleeve through DivineSkin.renderHandPart, which draws them plain without a rift. */
    @Redirect(method = "renderHand", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/model/geom/ModelPart;render(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;II)V"))
    private void divinity$renderHandPart(ModelPart part, PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        DivineSkin.renderHandPart(part, pose, buffer, light, overlay);
    }

    /** Unmarks the player. */
    @Inject(method = "renderHand", at = @At("TAIL"))
    private void divinity$endHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                                  ModelPart arm, ModelPart sleeve, CallbackInfo ci) {
        DivineSkin.endHand();
    }
}
