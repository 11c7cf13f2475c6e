// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public class GameRenderer {
    public static ShaderInstance getPositionColorShader() {
        return null;
    }

    public static ShaderInstance getPositionTexColorShader() {
        return null;
    }

    public Camera getMainCamera() {
        return null;
    }

    public float getDepthFar() {
        return 0.0F;
    }

    public void checkEntityPostEffect(Entity entity) {
    }

    public void loadEffect(ResourceLocation effect) {
    }
}
