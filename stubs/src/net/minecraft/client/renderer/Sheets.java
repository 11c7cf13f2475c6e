// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

public class Sheets {
    public static RenderType translucentCullBlockSheet() {
        return RenderType.translucent();
    }

    public static RenderType translucentItemSheet() {
        return RenderType.translucent();
    }

    public static RenderType bannerSheet() {
        return RenderType.translucent();
    }

    public static RenderType shieldSheet() {
        return RenderType.translucent();
    }
}
