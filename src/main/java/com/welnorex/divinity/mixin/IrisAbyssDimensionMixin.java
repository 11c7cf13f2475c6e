package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ShaderPackOverlay;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * With Iris installed, The Abyss is reported to shader packs as the End.
 *
 * The dimension a pack sees comes from {@code Iris.getCurrentDimension()}, so its return value is
 * replaced whenever ShaderPackOverlay supplies one; otherwise the original is returned untouched.
 * {@code @Pseudo} and {@code require = 0} let this mixin simply not apply when Iris is absent.
 */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisAbyssDimensionMixin {

    /**
     * Object is used as the return type so the mixin names no Iris class.
     */
    @Inject(method = "getCurrentDimension", at = @At("RETURN"), cancellable = true,
            remap = false, require = 0)
    private static void divinity$theAbyssAsTheEnd(CallbackInfoReturnable<Object> cir) {
        // A null from ShaderPackOverlay leaves Iris's own dimension in place.
        Object instead = ShaderPackOverlay.abyssAsTheEnd(cir.getReturnValue());
        if (instead != null) cir.setReturnValue(instead);
    }
}
