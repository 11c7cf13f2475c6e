/*
 * Widens the culling box of players for whom AscensionState.isDeity is true, so the renderer still
 * draws their full form when their normal bounding box is just off screen; other entities keep the
 * vanilla box.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.ascension.AscensionState;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class DivineCullingBoxMixin {
    @Inject(method = "getBoundingBoxForCulling", at = @At("RETURN"), cancellable = true)
    private void divinity$wholeForm(CallbackInfoReturnable<AABB> cir) {
        if ((Object)this instanceof Player player && AscensionState.isDeity(player)) {
            // Scale is floored at 1, so shrunken deities keep the base margin; at scale 2 the box
            // grows by 6.4 blocks on each horizontal side and by 4 above and below.
            double s = Math.max(1.0, player.getScale());
            cir.setReturnValue(cir.getReturnValue().inflate(3.2 * s, 2.0 * s, 3.2 * s));
        }
    }
}
