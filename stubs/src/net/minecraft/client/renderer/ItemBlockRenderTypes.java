// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

import net.minecraft.world.level.material.Fluid;

public class ItemBlockRenderTypes {
    public static void setRenderLayer(Fluid fluid, RenderType type) {
    }
}
