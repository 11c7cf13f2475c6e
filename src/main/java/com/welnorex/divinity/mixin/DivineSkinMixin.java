/*
 * Lets DivineSkin take part in each LivingEntityRenderer.render call. begin and end bracket the
 * call with the entity being drawn. The body's render type is wrapped so DivineSkin.swap may
 * replace it. The type handed to getBuffer is reported through drawnWith, and the colour argument
 * of renderToBuffer is passed through DivineSkin.color.
 */
package com.welnorex.divinity.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.welnorex.divinity.client.DivineSkin;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** The rift paint on a living entity's body - see DivineSkin. */
@Mixin(LivingEntityRenderer.class)
public abstract class DivineSkinMixin {

    /** Marks the entity whose body is drawn. */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("HEAD"))
    private void divinity$begin(LivingEntity entity, float entityYaw, float partialTick, PoseStack pose,
                                MultiBufferSource buffers, int light, CallbackInfo ci) {
        // At HEAD, so DivineSkin has the entity before the render type, buffer and tint hooks
        // below run for this same call.
        DivineSkin.begin(entity);
    }

    /** Unmarks it on every way out, a cancelled render included. */
    @Inject(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At("RETURN"))
    private void divinity$end(LivingEntity entity, float entityYaw, float partialTick, PoseStack pose,
                              MultiBufferSource buffers, int light, CallbackInfo ci) {
        // An exception thrown out of render skips this hook, since RETURN matches only return
        // instructions.
        DivineSkin.end();
    }

    /** The body's render type, swapped for the divine skin where DivineSkin.swap gives one. */
    @WrapOperation(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;getRenderType(Lnet/minecraft/world/entity/LivingEntity;ZZZ)Lnet/minecraft/client/renderer/RenderType;"))
    private RenderType divinity$swap(LivingEntityRenderer<?, ?> renderer, LivingEntity entity, boolean bodyVisible,
                                     boolean translucent, boolean glowing, Operation<RenderType> original) {
        // The vanilla type is computed first, so swap can base its choice on it and any other
        // wrapper of the same call still runs.
        RenderType type = original.call(renderer, entity, bodyVisible, translucent, glowing);
        // swap gets the renderer, the entity, the visibility and translucency flags and the
        // vanilla type; the glowing flag is not passed on.
        RenderType skin = DivineSkin.swap(renderer, entity, bodyVisible, translucent, type);
        // A null from swap means no divine skin for this entity, and the vanilla type is kept as
        // is.
        return skin != null ? skin : type;
    }

    /** Tells DivineSkin which render type the body is drawn with. */
    @ModifyArg(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private RenderType divinity$drawnWith(RenderType type) {
        // This sees the type actually passed to getBuffer, which is the swapped one when swap gave
        // one, so DivineSkin learns what is drawn rather than what vanilla chose.
        DivineSkin.drawnWith(type);
        // The type goes on unchanged; this hook only observes it.
        return type;
    }

    /** The body's vertex colour, the rift's where one is armed. */
    @ModifyArg(method = "render(Lnet/minecraft/world/entity/LivingEntity;FFLcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;I)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/model/EntityModel;renderToBuffer(Lcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;III)V"),
            index = 4)
    private int divinity$color(int tint) {
        // Index 4 is renderToBuffer's fifth argument, the int after light and overlay; whatever
        // color returns is the tint the model is drawn with.
        return DivineSkin.color(tint);
    }
}
