/*
 * Redirects the fluid-overlay draw inside ScreenEffectRenderer.renderScreenEffect. When the client
 * player is a deity and their eyes are in water or lava, the overlay is not drawn. Any other
 * fluid, a non-deity or a missing player falls through to the normal renderOverlay call.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.ascension.AscensionState;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ScreenEffectRenderer;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(ScreenEffectRenderer.class)
public abstract class DeityFluidOverlayMixin {
    @Redirect(method = "renderScreenEffect", at = @At(value = "INVOKE",
            target = "Lnet/neoforged/neoforge/client/extensions/common/IClientFluidTypeExtensions;renderOverlay(Lnet/minecraft/client/Minecraft;Lcom/mojang/blaze3d/vertex/PoseStack;)V"))
    private static void divinity$skipFluidOverlayForDeity(IClientFluidTypeExtensions extension,
                                                          Minecraft minecraft, PoseStack poseStack) {
        if (minecraft.player != null && AscensionState.isDeity(minecraft.player)) {
            FluidType eyeFluid = minecraft.player.getEyeInFluidType();
            // Only water and lava are matched; other fluid types still draw their overlay for a
            // deity.
            if (eyeFluid == NeoForgeMod.WATER_TYPE.value()
                    || eyeFluid == NeoForgeMod.LAVA_TYPE.value()) {
                return;
            }
        }
        extension.renderOverlay(minecraft, poseStack);
    }
}
