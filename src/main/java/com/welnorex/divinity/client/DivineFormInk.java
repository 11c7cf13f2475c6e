package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

/**
 * The render types the divine form's solid and ink pens are replayed into: position-colour
 * triangles with culling off, wrapped by {@link ShaderPackFx} like the other effect types.
 */
final class DivineFormInk {
    /**
     * The lit solid geometry. Depth is written, so the solid parts hide what lies behind them; the
     * blend lets a fading form go soft.
     */
    static final RenderType SOLID = ShaderPackFx.effect(RenderType.create("divinity_divine_solid",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_DEPTH_WRITE)
                    .createCompositeState(false)));

    /**
     * The ink: translucent outlines and discs. Colour only, so the ink never hides the light drawn
     * after it; sorted on upload so the layers of ink blend in order.
     */
    static final RenderType INK = ShaderPackFx.effect(RenderType.create("divinity_divine_ink",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 4096, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)));

    private DivineFormInk() {
    }
}
