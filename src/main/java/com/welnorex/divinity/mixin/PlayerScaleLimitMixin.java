/*
 * Replaces the scale sanitizing of players with a clamp to the range 1/16 through 64; every other
 * living entity keeps vanilla's range.
 */
package com.welnorex.divinity.mixin;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class PlayerScaleLimitMixin {
    private static final float DIVINITY_PLAYER_SCALE_MIN = 1.0F / 16.0F;
    private static final float DIVINITY_PLAYER_SCALE_MAX = 64.0F;

    @Inject(method = "sanitizeScale", at = @At("HEAD"), cancellable = true)
    private void divinity$allowAwakeningPlayerScale(float scale, CallbackInfoReturnable<Float> cir) {
        // The check uses the runtime type, so only players and their subclasses match; a requested
        // scale of 100 becomes 64 and 0.01 becomes 0.0625.
        if ((Object)this instanceof Player) {
            cir.setReturnValue(Mth.clamp(scale, DIVINITY_PLAYER_SCALE_MIN, DIVINITY_PLAYER_SCALE_MAX));
        }
    }
}
