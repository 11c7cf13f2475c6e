// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Getters return null, zero or false; the real Camera reports its position and rotation.
 */
public class Camera {
    public Vec3 getPosition() {
        return null;
    }

    public Vector3f getLookVector() {
        return null;
    }

    public Vector3f getUpVector() {
        return null;
    }

    public Vector3f getLeftVector() {
        return null;
    }

    public Quaternionf rotation() {
        return null;
    }

    public float getXRot() {
        return 0.0F;
    }

    public float getYRot() {
        return 0.0F;
    }

    public Entity getEntity() {
        return null;
    }

    public boolean isDetached() {
        return false;
    }

    public FogType getFluidInCamera() {
        return null;
    }
}
