// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.phys.shapes;

public class Shapes {
    public static VoxelShape empty() {
        return new VoxelShape();
    }

    public static VoxelShape block() {
        return new VoxelShape();
    }

    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape();
    }

    public static VoxelShape or(VoxelShape first, VoxelShape... others) {
        return first;
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return false;
    }
}
