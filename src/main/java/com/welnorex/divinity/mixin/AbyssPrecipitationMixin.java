/*
 * Cancels ServerLevel.tickPrecipitation at its start whenever the level is THE_ABYSS, so that
 * dimension's per-chunk precipitation effects on blocks are skipped. All other dimensions run the
 * vanilla method unchanged.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.worldgen.AbyssDimensions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class AbyssPrecipitationMixin {
    @Inject(method = "tickPrecipitation", at = @At("HEAD"), cancellable = true)
    private void divinity$disableAbyssPrecipitation(BlockPos pos, CallbackInfo ci) {
        // The mixin is merged into ServerLevel, so this cast through Object is the level itself.
        ServerLevel level = (ServerLevel) (Object) this;
        if (level.dimension().equals(AbyssDimensions.THE_ABYSS)) {
            ci.cancel();
        }
    }
}
