package com.welnorex.divinity.mixin;

import com.welnorex.divinity.entity.BehemothBrood;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Shelters mobs under a Behemoth's shroud from the sun.
 *
 * <p>{@code Mob#isSunBurnTick} reports false wherever {@link BehemothBrood#shrouded} holds,
 * so those mobs do not catch fire in daylight.
 */
@Mixin(Mob.class)
public abstract class BehemothSunMixin {
    @Inject(method = "isSunBurnTick", at = @At("HEAD"), cancellable = true)
    private void divinity$shrouded(CallbackInfoReturnable<Boolean> cir) {
        Mob self = (Mob) (Object) this;
        // Only server levels consult the shroud, and only by X and Z, so height does not matter.
        // Elsewhere the vanilla answer stands.
        if (self.level() instanceof ServerLevel level
                && BehemothBrood.shrouded(level, self.getX(), self.getZ())) {
            cir.setReturnValue(false);
        }
    }
}
