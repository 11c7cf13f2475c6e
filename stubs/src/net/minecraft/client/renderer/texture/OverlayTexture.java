// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.texture;

public class OverlayTexture {
    public static final int NO_OVERLAY = 655360;
}
