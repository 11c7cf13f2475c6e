/*
 * Wraps ItemRenderer.render's call to renderModelLists. When ShaderPackItemGlow.apart says a model
 * splits, its two parts from ShaderPackItemGlow.part are drawn one after the other through the
 * original call. The false part goes into the given buffer. The true part goes into a buffer from
 * ShaderPackFx.inOrder for the glow form of the RenderType local that @Local captures from render.
 */
package com.welnorex.divinity.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.welnorex.divinity.client.DivinityRenderTypes;
import com.welnorex.divinity.client.ShaderPackFx;
import com.welnorex.divinity.client.ShaderPackItemGlow;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Draws an item model in two parts while shader pack effects are captured - see ShaderPackItemGlow. */
@Mixin(ItemRenderer.class)
public abstract class ShaderPackItemGlowMixin {
    /** A split model's unlit part goes to the usual buffer, its full-bright part in order as a glow. */
    @WrapOperation(method = "render", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"))
    private void divinity$apart(ItemRenderer self, BakedModel model, ItemStack stack, int light, int overlay,
                                PoseStack poseStack, VertexConsumer buffer, Operation<Void> original,
                                @Local RenderType type) {
        // A model that is not split is drawn just as vanilla would, into the same buffer.
        if (!ShaderPackItemGlow.apart(model, stack)) {
            original.call(self, model, stack, light, overlay, poseStack, buffer);
            // Returning here keeps the whole model from being drawn a second time below.
            return;
        }
        // The part(model, false) half is drawn first, into the buffer render chose.
        original.call(self, ShaderPackItemGlow.part(model, false), stack, light, overlay, poseStack, buffer);
        // glowOf maps the captured item render type; inOrder may give null, which the check below
        // handles.
        VertexConsumer glow = ShaderPackFx.inOrder(DivinityRenderTypes.glowOf(type));
        // With no glow buffer the full-bright half falls back to the normal buffer, so it is still
        // drawn.
        original.call(self, ShaderPackItemGlow.part(model, true), stack, light, overlay, poseStack,
                glow != null ? glow : buffer);
    }
}
