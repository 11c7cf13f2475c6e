// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.animation;

import org.joml.Vector3f;

public class KeyframeAnimations {
    public static Vector3f posVec(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    public static Vector3f degreeVec(float x, float y, float z) {
        return new Vector3f(x, y, z);
    }

    public static Vector3f scaleVec(double x, double y, double z) {
        return new Vector3f((float) x, (float) y, (float) z);
    }
}
