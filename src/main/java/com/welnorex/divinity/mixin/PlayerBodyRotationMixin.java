package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ClientAwakeningAnimations;
import com.welnorex.divinity.client.ClientDivinePoses;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Turns the player's body for Awakening and divine poses; AwakeningModelPoseMixin poses the limbs. */
@Mixin(PlayerRenderer.class)
public abstract class PlayerBodyRotationMixin {
    /** Runs at TAIL, so the body rotations are applied on top of vanilla's. */
    @Inject(method = "setupRotations(Lnet/minecraft/client/player/AbstractClientPlayer;Lcom/mojang/blaze3d/vertex/PoseStack;FFFF)V",
            at = @At("TAIL"))
    private void divinity$bodyRotations(AbstractClientPlayer player, PoseStack poseStack, float bob, float yBodyRot,
                                        float partialTick, float scale, CallbackInfo ci) {
        ClientAwakeningAnimations.applyBodyRotations(player, poseStack, partialTick);
        ClientDivinePoses.applyBodyRotations(player, poseStack, partialTick);
    }
}
