// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity;

public class AnimationState {
    public void start(int tickCount) {
    }

    public void stop() {
    }

    public void animateWhen(boolean condition, int tickCount) {
    }

    public boolean isStarted() {
        return false;
    }

    public long getAccumulatedTime() {
        return 0L;
    }
}
