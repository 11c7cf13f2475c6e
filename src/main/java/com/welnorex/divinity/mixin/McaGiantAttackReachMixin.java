/*
 * Widens the melee attack box of mobs whose MCA_GIANT attachment is true, so they can hit targets
 * up to 10 more blocks away on each horizontal side; the height is unchanged.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Mob.class)
public abstract class McaGiantAttackReachMixin {
    @Inject(method = "getAttackBoundingBox", at = @At("RETURN"), cancellable = true)
    private void divinity$extendMcaGiantMeleeReach(CallbackInfoReturnable<AABB> cir) {
        Mob self = (Mob)(Object)this;
        // A false attachment value keeps vanilla's box.
        if (!self.getData(ModAttachments.MCA_GIANT.get())) return;
        cir.setReturnValue(cir.getReturnValue().inflate(10.0D, 0.0D, 10.0D));
    }
}
