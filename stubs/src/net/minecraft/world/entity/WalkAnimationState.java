// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

public class WalkAnimationState {
    public float speed() {
        return 0.0F;
    }

    public float speed(float partialTick) {
        return 0.0F;
    }

    public float position() {
        return 0.0F;
    }

    public float position(float partialTick) {
        return 0.0F;
    }
}
