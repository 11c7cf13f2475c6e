// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** A block position; behaves for real. Packs into a long as 26 bits x, 26 bits z, 12 bits y. */
public class BlockPos extends Vec3i {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);

    public BlockPos(int x, int y, int z) {
        super(x, y, z);
    }

    public BlockPos(Vec3i v) {
        this(v.getX(), v.getY(), v.getZ());
    }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFFL) << 38 | ((long) z & 0x3FFFFFFL) << 12 | ((long) y & 0xFFFL);
    }

    public static int getX(long packed) { return (int) (packed << 0 >> 38); }

    public static int getY(long packed) { return (int) (packed << 52 >> 52); }

    public static int getZ(long packed) { return (int) (packed << 26 >> 38); }

    public static BlockPos of(long packed) {
        return new BlockPos(getX(packed), getY(packed), getZ(packed));
    }

    public static BlockPos containing(double x, double y, double z) {
        return new BlockPos(Mth.floor(x), Mth.floor(y), Mth.floor(z));
    }

    public static BlockPos containing(Vec3 v) {
        return containing(v.x, v.y, v.z);
    }

    /** Every position in the box spanned by a and b, both ends included. */
    public static Iterable<BlockPos> betweenClosed(BlockPos a, BlockPos b) {
        // Builds a full list of new immutable positions up front, with x changing fastest, then z,
        // then y; the game instead hands out one reused mutable position lazily, with x fastest,
        // then y, then z.
        List<BlockPos> out = new ArrayList<>();
        int x0 = Math.min(a.getX(), b.getX()), x1 = Math.max(a.getX(), b.getX());
        int y0 = Math.min(a.getY(), b.getY()), y1 = Math.max(a.getY(), b.getY());
        int z0 = Math.min(a.getZ(), b.getZ()), z1 = Math.max(a.getZ(), b.getZ());
        for (int y = y0; y <= y1; y++)
            for (int z = z0; z <= z1; z++)
                for (int x = x0; x <= x1; x++)
                    out.add(new BlockPos(x, y, z));
        return out;
    }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public BlockPos offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new BlockPos(getX() + dx, getY() + dy, getZ() + dz);
    }

    public BlockPos offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }

    public BlockPos above() { return relative(Direction.UP); }

    public BlockPos above(int n) { return relative(Direction.UP, n); }

    public BlockPos below() { return relative(Direction.DOWN); }

    public BlockPos below(int n) { return relative(Direction.DOWN, n); }

    public BlockPos north() { return relative(Direction.NORTH); }

    public BlockPos north(int n) { return relative(Direction.NORTH, n); }

    public BlockPos south() { return relative(Direction.SOUTH); }

    public BlockPos south(int n) { return relative(Direction.SOUTH, n); }

    public BlockPos east() { return relative(Direction.EAST); }

    public BlockPos east(int n) { return relative(Direction.EAST, n); }

    public BlockPos west() { return relative(Direction.WEST); }

    public BlockPos west(int n) { return relative(Direction.WEST, n); }

    public BlockPos relative(Direction d) { return relative(d, 1); }

    public BlockPos relative(Direction d, int n) {
        return offset(d.getStepX() * n, d.getStepY() * n, d.getStepZ() * n);
    }

    public double distToCenterSqr(Vec3 v) {
        double dx = getX() + 0.5 - v.x, dy = getY() + 0.5 - v.y, dz = getZ() + 0.5 - v.z;
        return dx * dx + dy * dy + dz * dz;
    }

    public BlockPos immutable() { return this; }

    public MutableBlockPos mutable() { return new MutableBlockPos(getX(), getY(), getZ()); }

    /** A position that can be moved in place. */
    public static class MutableBlockPos extends BlockPos {
        private int mx;
        private int my;
        private int mz;

        public MutableBlockPos() {
            this(0, 0, 0);
        }

        public MutableBlockPos(int x, int y, int z) {
            super(0, 0, 0);
            mx = x;
            my = y;
            mz = z;
        }

        public MutableBlockPos(double x, double y, double z) {
            this(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        @Override
        public int getX() { return mx; }

        @Override
        public int getY() { return my; }

        @Override
        public int getZ() { return mz; }

        public MutableBlockPos set(int x, int y, int z) {
            mx = x;
            my = y;
            mz = z;
            return this;
        }

        public MutableBlockPos set(double x, double y, double z) {
            return set(Mth.floor(x), Mth.floor(y), Mth.floor(z));
        }

        public MutableBlockPos set(Vec3i v) { return set(v.getX(), v.getY(), v.getZ()); }

        public MutableBlockPos set(long packed) { return set(getX(packed), getY(packed), getZ(packed)); }

        public MutableBlockPos setX(int x) { mx = x; return this; }

        public MutableBlockPos setY(int y) { my = y; return this; }

        public MutableBlockPos setZ(int z) { mz = z; return this; }

        public MutableBlockPos setWithOffset(Vec3i v, Direction d) {
            return set(v.getX() + d.getStepX(), v.getY() + d.getStepY(), v.getZ() + d.getStepZ());
        }

        public MutableBlockPos setWithOffset(Vec3i v, int dx, int dy, int dz) {
            return set(v.getX() + dx, v.getY() + dy, v.getZ() + dz);
        }

        public MutableBlockPos move(Direction d) { return move(d, 1); }

        public MutableBlockPos move(Direction d, int n) {
            return set(mx + d.getStepX() * n, my + d.getStepY() * n, mz + d.getStepZ() * n);
        }

        public MutableBlockPos move(int dx, int dy, int dz) { return set(mx + dx, my + dy, mz + dz); }

        @Override
        public BlockPos offset(int dx, int dy, int dz) { return new BlockPos(mx + dx, my + dy, mz + dz); }

        @Override
        public BlockPos immutable() { return new BlockPos(mx, my, mz); }
    }
}
