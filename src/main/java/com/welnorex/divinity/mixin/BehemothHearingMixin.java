package com.welnorex.divinity.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.sugar.Local;
import com.welnorex.divinity.client.BehemothHearing;

import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.client.sounds.SoundEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Mutes the rest of the world's sound while the Behemoth cries - see BehemothHearing. */
@Mixin(SoundEngine.class)
public abstract class BehemothHearingMixin {
    /** Scales the volume a sound starts at. */
    @ModifyExpressionValue(method = "play", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/sounds/SoundEngine;calculateVolume(FLnet/minecraft/sounds/SoundSource;)F"))
    private float divinity$heardFromTheStart(float volume, @Local(argsOnly = true) SoundInstance sound) {
        return divinity$heard(volume, sound);
    }

    /** Scales the volume a playing sound is set to on each tick and on each volume update. */
    @ModifyReturnValue(method = "calculateVolume(Lnet/minecraft/client/resources/sounds/SoundInstance;)F",
            at = @At("RETURN"))
    private float divinity$heardWhilePlaying(float volume, SoundInstance sound) {
        return divinity$heard(volume, sound);
    }

    private static float divinity$heard(float volume, SoundInstance sound) {
        // The Behemoth's own sounds keep their volume.
        return BehemothHearing.ownSound(sound.getLocation()) ? volume : volume * BehemothHearing.hearing();
    }
}
