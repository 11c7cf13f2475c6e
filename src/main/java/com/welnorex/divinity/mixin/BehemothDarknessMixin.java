package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.BehemothMist;

import net.minecraft.client.multiplayer.ClientLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Drowns the sky in the Behemoth's dark.
 *
 * <p>{@code ClientLevel#getSkyDarken} is scaled by the share of light the mist lets through,
 * whenever that share is below one.
 */
@Mixin(ClientLevel.class)
public abstract class BehemothDarknessMixin {
    @Inject(method = "getSkyDarken(F)F", at = @At("RETURN"), cancellable = true)
    private void divinity$darkenedByTheMist(float partialTick, CallbackInfoReturnable<Float> cir) {
        // kept is the share of light let through. For example, 0.25 turns a returned 0.8 into 0.2,
        // while 1 or more leaves the value alone.
        float kept = BehemothMist.darkness();
        if (kept < 1f) cir.setReturnValue(cir.getReturnValue() * kept);
    }
}
