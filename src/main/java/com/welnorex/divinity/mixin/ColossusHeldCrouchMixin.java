package com.welnorex.divinity.mixin;

import com.welnorex.divinity.entity.ColossusEvents;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps Players held by a Colossus from dismounting when they crouch.
 *
 * <p>{@code Player#wantsToStopRiding} reports false while the player is held, so sneaking
 * does not drop them.
 */
@Mixin(Player.class)
public abstract class ColossusHeldCrouchMixin {

    /**
     * Only a player ColossusEvents reports as held is kept mounted. Any other rider still
     * dismounts normally on crouch.
     */
    @Inject(method = "wantsToStopRiding", at = @At("HEAD"), cancellable = true)
    private void divinity$heldByAColossus(CallbackInfoReturnable<Boolean> cir) {
        if (ColossusEvents.heldNow((Player) (Object) this)) {
            cir.setReturnValue(false);
        }
    }
}
