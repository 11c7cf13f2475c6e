package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ShaderPackFx;
import com.welnorex.divinity.client.ShaderPackOverlay;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Brackets the level's frame, hand included, with shader pack capture - see ShaderPackOverlay. */
@Mixin(GameRenderer.class)
public abstract class ShaderPackCaptureMixin {
    /** Starts the frame's capture before anything of the level is drawn. */
    @Inject(method = "renderLevel", at = @At("HEAD"))
    private void divinity$beginCapture(DeltaTracker deltaTracker, CallbackInfo ci) {
        ShaderPackFx.begin();
    }

    /** Draws over the shader pack once the level and the hand have been drawn. */
    @Inject(method = "renderLevel", at = @At("TAIL"))
    private void divinity$afterLevel(DeltaTracker deltaTracker, CallbackInfo ci) {
        ShaderPackOverlay.afterLevel();
    }
}
