package com.welnorex.divinity.mixin;

import com.welnorex.divinity.entity.BehemothEntity;

import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps those borne by a Behemoth from being treated as floating.
 *
 * <p>{@code ServerGamePacketListenerImpl#noBlocksAround} reports false for any entity a
 * Behemoth bears, so the server's flying check does not fire for them.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class BehemothFloatingMixin {
    /**
     * Answers false before the check runs for anything a Behemoth bears, which keeps flying
     * detection off it. Every other entity goes through the vanilla test.
     */
    @Inject(method = "noBlocksAround", at = @At("HEAD"), cancellable = true)
    private void divinity$borneByTheBehemoth(Entity entity, CallbackInfoReturnable<Boolean> cir) {
        if (BehemothEntity.bears(entity)) cir.setReturnValue(false);
    }
}
