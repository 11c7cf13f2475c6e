// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.client.animation;

public record AnimationChannel(Target target, Keyframe... keyframes) {
    public interface Target {
    }

    public interface Interpolation {
    }

    public static class Targets {
        public static final Target POSITION = new Target() {};
        public static final Target ROTATION = new Target() {};
        public static final Target SCALE = new Target() {};
    }

    public static class Interpolations {
        public static final Interpolation LINEAR = new Interpolation() {};
        public static final Interpolation CATMULLROM = new Interpolation() {};
    }
}
