/*
 * Adds a gesture pose on top of the villager model's normal animation, running after setupAnim
 * finishes. Each call first puts back any part rotations saved on the previous call. It then asks
 * ClientFaith for a gesture for this entity and tick. If one comes back, it saves the head, body,
 * arms and leg rotations and lets FaithPoses pose them. The saved array lives on the model
 * instance, not on the entity, so restore must always run before the next save.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ClientFaith;
import com.welnorex.divinity.client.FaithPoses;

import net.minecraft.client.model.VillagerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(VillagerModel.class)
public abstract class VillagerModelFaithMixin {

    @Shadow
    @Final
    private ModelPart root;
    @Shadow
    @Final
    private ModelPart head;
    @Shadow
    @Final
    private ModelPart rightLeg;
    @Shadow
    @Final
    private ModelPart leftLeg;

    /**
     * Rotations captured just before the last gesture was applied, or null when the last call
     * posed nothing.
     */
    @Unique
    private float[] divinity$before;

    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/Entity;FFFFF)V", at = @At("TAIL"))
    private void divinity$bow(Entity entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch, CallbackInfo ci) {
        // The body and arms parts are looked up by name from the root, so a model without both
        // children is left with its normal animation.
        if (!root.hasChild("body") || !root.hasChild("arms")) return;
        ModelPart body = root.getChild("body");
        ModelPart arms = root.getChild("arms");
        // Restoring first keeps a pose from an earlier call from carrying into this one. Clearing
        // the field keeps the same values from being put back twice.
        if (divinity$before != null) {
            FaithPoses.restore(divinity$before, head, body, arms, rightLeg, leftLeg);
            divinity$before = null;
        }
        float[] gesture = ClientFaith.gesture(entity, ageInTicks);
        if (gesture == null) return;
        // Saves before posing, so the next call can undo exactly what this call changes.
        divinity$before = FaithPoses.save(head, body, arms, rightLeg, leftLeg);
        // The first gesture value is truncated to an int and passed as the pose kind, and the
        // second is passed through as is.
        FaithPoses.pose((int) gesture[0], gesture[1], head, new ModelPart[]{body, arms}, new ModelPart[]{rightLeg, leftLeg});
    }
}
