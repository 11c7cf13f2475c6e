package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.DivineGlint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Ends the divine glint batches where the level ends the game's own glint batches. */
@Mixin(LevelRenderer.class)
public abstract class DivineGlintFlushMixin {

    /** Runs right after the game's glint batches are ended, before the water mask's. */
    @Inject(method = "renderLevel", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/renderer/RenderType;waterMask()Lnet/minecraft/client/renderer/RenderType;"))
    private void divinity$flushGlint(CallbackInfo ci) {
        DivineGlint.flush(Minecraft.getInstance().renderBuffers().bufferSource());
    }
}
