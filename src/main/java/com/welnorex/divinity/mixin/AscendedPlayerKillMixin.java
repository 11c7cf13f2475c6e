/*
 * Intercepts Entity.kill at its start; for a server player past the MORTAL stage it cancels the
 * instant kill and deals generic-kill damage of Float.MAX_VALUE instead. The kill then goes
 * through the normal hurt path rather than removing the player directly. All other entities and
 * mortal players keep vanilla kill.
 */
package com.welnorex.divinity.mixin;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Turns a direct kill of a non-mortal player into ordinary kill damage instead. */
@Mixin(Entity.class)
public abstract class AscendedPlayerKillMixin {
    @Inject(method = "kill", at = @At("HEAD"), cancellable = true)
    private void divinity$protectAscendedDirectKill(CallbackInfo ci) {
        if (!((Object) this instanceof ServerPlayer player)) return;
        AscensionStage stage = AscensionState.getStage(player);
        if (stage == AscensionStage.MORTAL) return;

        ci.cancel();
        player.hurt(player.damageSources().genericKill(), Float.MAX_VALUE);
    }
}
