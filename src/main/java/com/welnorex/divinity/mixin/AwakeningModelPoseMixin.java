/*
 * Runs after HumanoidModel.setupAnim has set the vanilla pose and hands the model to three pose
 * appliers in a fixed order. Where two of them set the same parts, the last call's values stand.
 * It fires for every humanoid model's living entity, not only players.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ClientAnnihilatorPoses;
import com.welnorex.divinity.client.ClientAwakeningAnimations;
import com.welnorex.divinity.client.ClientDivinePoses;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Applies Awakening poses to humanoid player models. */
@Mixin(HumanoidModel.class)
public abstract class AwakeningModelPoseMixin {
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void divinity$awakeningPose(LivingEntity entity, float limbSwing, float limbSwingAmount,
                                        float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        ClientAnnihilatorPoses.applyPose((HumanoidModel<?>) (Object) this, entity, ageInTicks);
        ClientAwakeningAnimations.applyPose((HumanoidModel<?>) (Object) this, entity, ageInTicks);
        ClientDivinePoses.applyPose((HumanoidModel<?>) (Object) this, entity, ageInTicks);
    }
}
