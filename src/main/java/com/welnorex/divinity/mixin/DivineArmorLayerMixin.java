/*
 * Brackets each armour piece the humanoid armour layer draws. At the start, DivineGlint.beginArmor
 * gets the stack in that piece's slot. At each return, the Ancient Steel and Divinium effect
 * layers draw, and then DivineGlint.endArmor closes the piece. While the piece is open,
 * renderModel's buffer lookup goes to DivineGlint.armorFoilBuffer and renderGlint is cancelled,
 * but only when armorActive and canUse both hold for the given buffers. Because both hooks use the
 * same test, a piece gets either the divine foil without the game's foil, or the game's path
 * untouched.
 */
package com.welnorex.divinity.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.welnorex.divinity.client.AncientSteelArmorClient;
import com.welnorex.divinity.client.DivineGlint;
import com.welnorex.divinity.client.DiviniumArmorEffects;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Each worn armour piece: the divine foil while DivineGlint.armorActive() holds, then the Ancient
 * Steel and Divinium effect layers.
 */
@Mixin(HumanoidArmorLayer.class)
public abstract class DivineArmorLayerMixin {

    /** Opens the piece for DivineGlint. */
    @Inject(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
            at = @At("HEAD"))
    private void divinity$beginArmor(PoseStack pose, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot,
                                     int light, HumanoidModel<?> model, float limbSwing, float limbSwingAmount,
                                     float partialTick, float ageInTicks, float netHeadYaw, float headPitch,
                                     CallbackInfo ci) {
        // This runs before the original body, so it comes ahead of renderModel and renderGlint
        // inside the piece, whose hooks then query armorActive.
        DivineGlint.beginArmor(entity.getItemBySlot(slot));
    }

    /** Draws the effect layers over the drawn piece, then closes it for DivineGlint. */
    @Inject(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V",
            at = @At("RETURN"))
    private void divinity$afterPiece(PoseStack pose, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot,
                                     int light, HumanoidModel<?> model, float limbSwing, float limbSwingAmount,
                                     float partialTick, float ageInTicks, float netHeadYaw, float headPitch,
                                     CallbackInfo ci) {
        // A RETURN injection runs at each return of renderArmorPiece, so the effect layers follow
        // every piece that returns normally.
        AncientSteelArmorClient.afterPiece(pose, buffers, entity, slot, ageInTicks);
        DiviniumArmorEffects.afterPiece(pose, buffers, entity, slot, model, light, partialTick, ageInTicks);
        // endArmor is the last call, so the piece opened by beginArmor stays open while both
        // effect layers draw; moving it above them would close the piece first.
        DivineGlint.endArmor();
    }

    /** Draws a divine piece through DivineGlint.armorFoilBuffer, its foil with it. */
    @WrapOperation(method = "renderModel(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/model/Model;ILnet/minecraft/resources/ResourceLocation;)V",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/MultiBufferSource;getBuffer(Lnet/minecraft/client/renderer/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private VertexConsumer divinity$armorFoil(MultiBufferSource buffers, RenderType type,
                                              Operation<VertexConsumer> original) {
        // Only this getBuffer call inside renderModel is wrapped; when either check fails, the
        // original lookup runs with the same buffers and render type.
        return DivineGlint.armorActive() && DivineGlint.canUse(buffers)
                ? DivineGlint.armorFoilBuffer(buffers, type) : original.call(buffers, type);
    }

    /** Skips the game's foil on a piece that already drew the divine one. */
    @Inject(method = "renderGlint(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/client/model/Model;)V",
            at = @At("HEAD"), cancellable = true)
    private void divinity$skipFoil(PoseStack pose, MultiBufferSource buffers, int light, Model model, CallbackInfo ci) {
        // This is the same test as in divinity$armorFoil, so the game's foil is skipped on the
        // pieces whose buffer was swapped; canUse is checked against the buffers renderGlint
        // receives.
        if (DivineGlint.armorActive() && DivineGlint.canUse(buffers)) ci.cancel();
    }
}
