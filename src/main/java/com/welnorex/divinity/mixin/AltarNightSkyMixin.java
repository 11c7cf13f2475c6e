package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.AltarSky;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Paints the Altar's night over the client sky.
 *
 * <p>{@code ClientLevel#getSkyColor}, {@code #getCloudColor}, {@code #getStarBrightness} and
 * {@code #getSkyDarken} are blended toward night by {@link AltarSky} while its night is above
 * zero. Each injector is {@code require = 0}, so a missing target is skipped instead of
 * failing the game's startup.
 */
@Mixin(ClientLevel.class)
public abstract class AltarNightSkyMixin {
    /**
     * At night 0 the vanilla colour is returned untouched, and the blend only applies above zero.
     */
    @Inject(method = "getSkyColor", at = @At("RETURN"), cancellable = true, require = 0)
    private void divinity$altarNightSky(Vec3 pos, float partialTick,
                                        CallbackInfoReturnable<Vec3> cir) {
        // The night value is taken with the frame's partialTick, so the blend follows the
        // interpolated frame.
        float night = AltarSky.night(partialTick);
        if (night > 0f) cir.setReturnValue(AltarSky.skyColor(cir.getReturnValue(), night));
    }

    @Inject(method = "getCloudColor", at = @At("RETURN"), cancellable = true, require = 0)
    private void divinity$altarNightClouds(float partialTick,
                                           CallbackInfoReturnable<Vec3> cir) {
        float night = AltarSky.night(partialTick);
        if (night > 0f) cir.setReturnValue(AltarSky.cloudColor(cir.getReturnValue(), night));
    }

    /**
     * getReturnValueF reads the float result directly. The override blends it with the current
     * night value.
     */
    @Inject(method = "getStarBrightness", at = @At("RETURN"), cancellable = true, require = 0)
    private void divinity$altarNightStars(float partialTick, CallbackInfoReturnable<Float> cir) {
        float night = AltarSky.night(partialTick);
        if (night > 0f) cir.setReturnValue(AltarSky.starBrightness(cir.getReturnValueF(), night));
    }

    /**
     * The explicit (F)F descriptor picks the float overload of getSkyDarken.
     */
    @Inject(method = "getSkyDarken(F)F", at = @At("RETURN"), cancellable = true, require = 0)
    private void divinity$altarNightLight(float partialTick, CallbackInfoReturnable<Float> cir) {
        float night = AltarSky.night(partialTick);
        if (night > 0f) cir.setReturnValue(AltarSky.skyDarken(cir.getReturnValueF(), night));
    }
}
