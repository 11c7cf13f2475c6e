// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.particles;

import org.joml.Vector3f;

public class DustColorTransitionOptions implements ParticleOptions {
    private final Vector3f from;
    private final Vector3f to;
    private final float scale;

    public DustColorTransitionOptions(Vector3f from, Vector3f to, float scale) {
        this.from = from;
        this.to = to;
        this.scale = scale;
    }

    public Vector3f getFromColor() { return from; }

    public Vector3f getToColor() { return to; }

    public float getScale() { return scale; }

    @Override
    public ParticleType<?> getType() { return ParticleTypes.DUST_COLOR_TRANSITION; }
}
