/*
 * Calls ShaderPackHand.likeTheGame with the hand pose stack at the start of each
 * renderHandsWithItems call; vanilla's hand and item rendering still runs afterwards.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ShaderPackHand;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The hand, shaded and placed like the game's - see ShaderPackHand. */
@Mixin(ItemInHandRenderer.class)
public abstract class ShaderPackHandMixin {

    @Inject(method = "renderHandsWithItems", at = @At("HEAD"))
    private void divinity$likeTheGame(float partialTick, PoseStack pose, MultiBufferSource.BufferSource buffers,
                                      LocalPlayer player, int light, CallbackInfo ci) {
        // The injection runs at HEAD without cancelling, so whatever this call leaves on the pose
        // stack carries into the vanilla rendering that follows.
        ShaderPackHand.likeTheGame(pose);
    }
}
