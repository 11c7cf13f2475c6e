// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.block.state.properties;

public class RotationSegment {
    public static int convertToSegment(float degrees) { return 0; }

    public static float convertToDegrees(int segment) { return 0.0F; }
}
