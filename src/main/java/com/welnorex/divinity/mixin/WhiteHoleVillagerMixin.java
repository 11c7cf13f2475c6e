/*
 * Lets villagers standing in white light, as judged on the server by TinyHoles.inWhiteLight, count
 * as willing to breed without food, and skips their food digestion while they are there.
 */
package com.welnorex.divinity.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.welnorex.divinity.hole.TinyHoles;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.npc.Villager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Villager.class)
public abstract class WhiteHoleVillagerMixin {

    @ModifyReturnValue(method = "canBreed", at = @At("RETURN"))
    private boolean divinity$fedByTheLight(boolean willing) {
        // A villager already willing by the normal rule stays willing. Otherwise it must be awake,
        // have an age of exactly zero (neither a baby nor on breeding cooldown), and be in the
        // light.
        if (willing) return true;
        Villager self = (Villager) (Object) this;
        return !self.isSleeping()
                && self.getAge() == 0
                && divinity$inLight(self);
    }

    /**
     * Cancelling at the head skips the whole digestion method whenever the villager is in the
     * light.
     */
    @Inject(method = "eatAndDigestFood", at = @At("HEAD"), cancellable = true)
    private void divinity$noFoodEaten(CallbackInfo ci) {
        if (divinity$inLight((Villager) (Object) this)) ci.cancel();
    }

    private static boolean divinity$inLight(Villager villager) {
        // On a client level the pattern match fails, so this is always false there.
        return villager.level() instanceof ServerLevel level && TinyHoles.inWhiteLight(level, villager);
    }
}
