/*
 * Swaps the foil vertex consumers that ItemRenderer hands out. Both getFoilBuffer and
 * getFoilBufferDirect are cut short at their head and return DivineGlint's buffer when the item
 * glints and DivineGlint allows it; otherwise the game's method runs unchanged.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.DivineGlint;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** The item foil, divine or cosmic while DivineGlint.itemActive() holds. */
@Mixin(ItemRenderer.class)
public abstract class DivineItemGlintMixin {

    /** Replaces a glinting getFoilBuffer with DivineGlint.foilBuffer. */
    @Inject(method = "getFoilBuffer", at = @At("HEAD"), cancellable = true)
    private static void divinity$foilBuffer(MultiBufferSource buffers, RenderType type, boolean isItem, boolean glint,
                                            CallbackInfoReturnable<VertexConsumer> cir) {
        // All three must hold: a non-glinting call is never replaced, and canUse is checked
        // against this call's buffers.
        if (glint && DivineGlint.itemActive() && DivineGlint.canUse(buffers)) {
            cir.setReturnValue(DivineGlint.foilBuffer(buffers, type, isItem));
        }
    }

    /** Replaces a glinting getFoilBufferDirect with DivineGlint.foilBufferDirect. */
    @Inject(method = "getFoilBufferDirect", at = @At("HEAD"), cancellable = true)
    private static void divinity$foilBufferDirect(MultiBufferSource buffers, RenderType type, boolean noEntity,
                                                  boolean glint, CallbackInfoReturnable<VertexConsumer> cir) {
        // This uses the same test as getFoilBuffer; the noEntity flag is passed on to
        // foilBufferDirect as it came.
        if (glint && DivineGlint.itemActive() && DivineGlint.canUse(buffers)) {
            cir.setReturnValue(DivineGlint.foilBufferDirect(buffers, type, noEntity));
        }
    }
}
