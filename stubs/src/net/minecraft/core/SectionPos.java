// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

/** A 16-block cube; packs into a long as 22 bits x, 22 bits z, 20 bits y. Behaves for real. */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) {
        super(x, y, z);
    }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(long packed) {
        return new SectionPos((int) (packed >> 42), (int) (packed << 44 >> 44), (int) (packed << 22 >> 42));
    }

    public static SectionPos of(BlockPos pos) {
        return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static int blockToSectionCoord(int block) { return block >> 4; }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | ((long) y & 0xFFFFFL);
    }

    public static long asLong(BlockPos pos) {
        return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    /** The block's place inside its section as x << 8 | z << 4 | y. */
    public static short sectionRelativePos(BlockPos pos) {
        return (short) ((pos.getX() & 15) << 8 | (pos.getZ() & 15) << 4 | pos.getY() & 15);
    }

    /** The chunk's column of sections (its height is not known here: y 0). */
    public static SectionPos bottomOf(ChunkAccess chunk) {
        ChunkPos pos = chunk.getPos();
        return of(pos.x, 0, pos.z);
    }

    public int x() { return getX(); }

    public int y() { return getY(); }

    public int z() { return getZ(); }

    public BlockPos relativeToBlockPos(short relative) {
        return new BlockPos((x() << 4) + (relative >> 8 & 15), (y() << 4) + (relative & 15), (z() << 4) + (relative >> 4 & 15));
    }

    public long asLong() { return asLong(x(), y(), z()); }
}
