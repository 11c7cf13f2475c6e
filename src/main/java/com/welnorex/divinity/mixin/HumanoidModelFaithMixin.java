package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ClientFaith;
import com.welnorex.divinity.client.FaithPoses;
import com.welnorex.divinity.faith.FaithServants;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Poses villagers and guard-villager guards for faith gestures after vanilla's setupAnim has run,
 * using the gesture reported by ClientFaith. Every other mob's model is untouched, and the pose is
 * skipped while crouching. The hat follows the head afterwards.
 *
 * Vanilla never re-seeds the head and body z offsets, so the values a pose moves are saved and put
 * back on the next frame; a gesture that stops does not leave the head or body displaced.
 */
@Mixin(HumanoidModel.class)
public abstract class HumanoidModelFaithMixin {
    /**
     * NaN marks that no offsets are saved. Only the head value is checked, so both fields must be
     * set together.
     */
    @Unique private float divinity$headZ = Float.NaN;
    @Unique private float divinity$bodyZ = Float.NaN;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V", at = @At("TAIL"))
    private void divinity$bow(LivingEntity entity, float limbSwing, float limbSwingAmount,
            float ageInTicks, float netHeadYaw, float headPitch, CallbackInfo ci) {
        // Every other humanoid returns before the hat copy and the restore, so its model is never
        // changed.
        if (!(entity instanceof Villager) && !FaithServants.isGuardVillagersGuard(entity)) return;
        HumanoidModel<?> model = (HumanoidModel<?>)(Object)this;
        // Restore the z offsets saved before the previous frame's pose.
        if (!Float.isNaN(divinity$headZ)) {
            // The saved values belong to this model instance. They are put back on the next
            // setupAnim of any villager or guard drawn with it.
            model.head.z = divinity$headZ;
            model.body.z = divinity$bodyZ;
            divinity$headZ = Float.NaN;
        }
        // Null means no gesture. Index 0 is the pose id, truncated to int, and index 1 is passed
        // along to both pose calls.
        float[] gesture = ClientFaith.gesture(entity, ageInTicks);
        // A crouching entity is not posed and nothing is saved, so nothing has to be restored next
        // frame.
        if (gesture != null && !model.crouching) {
            // Offsets are saved before posing, so the restore gets the unposed values.
            divinity$headZ = model.head.z;
            divinity$bodyZ = model.body.z;
            FaithPoses.pose((int) gesture[0], gesture[1], model.head,
                    new ModelPart[]{model.body, model.rightArm, model.leftArm},
                    new ModelPart[]{model.rightLeg, model.leftLeg});
            // arms runs last, so its arm angles win over any set by pose.
            FaithPoses.arms((int) gesture[0], gesture[1], model.rightArm, model.leftArm);
        }
        // Copy the final head transform so the hat layer tracks the posed head (or the relaxed one).
        model.hat.copyFrom(model.head);
    }
}
