package com.welnorex.divinity.mixin;

import com.welnorex.divinity.client.ShaderPackFx;
import com.welnorex.divinity.client.ShaderPackReplay;
import com.mojang.blaze3d.vertex.MeshData;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the start of {@code RenderType.draw(MeshData)}: ShaderPackFx may take the draw over and
 * cancel it; otherwise the finished mesh is reported to ShaderPackReplay before vanilla draws it.
 * {@code require = 0} lets the mixin skip silently if the target is missing.
 */
@Mixin(RenderType.class)
public abstract class ShaderPackReplayMixin {

    @Inject(method = "draw(Lcom/mojang/blaze3d/vertex/MeshData;)V", at = @At("HEAD"), cancellable = true, require = 0)
    private void divinity$keptForTheSky(MeshData mesh, CallbackInfo ci) {
        RenderType type = (RenderType)(Object)this;
        // ShaderPackFx gets the first chance at the draw.
        if (ShaderPackFx.intercept(type, mesh)) {
            // Cancelling stops vanilla from drawing the mesh as well. Intercepted meshes are never
            // reported to ShaderPackReplay.
            ci.cancel();
            return;
        }
        // Called before vanilla draws, so ShaderPackReplay sees the mesh while it is still intact.
        ShaderPackReplay.drawn(type, mesh);
    }
}
