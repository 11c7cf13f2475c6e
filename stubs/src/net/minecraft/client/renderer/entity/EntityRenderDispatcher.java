// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.world.entity.Entity;
import org.joml.Quaternionf;

public class EntityRenderDispatcher {
    public Camera camera;

    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return null;
    }

    public Quaternionf cameraOrientation() {
        return null;
    }
}
