// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    default int getHeight() { return 0; }
    default int getMinBuildHeight() { return 0; }
    default int getMaxBuildHeight() { return 0; }
    default int getSectionsCount() { return 0; }
    default boolean isOutsideBuildHeight(BlockPos pos) { return false; }
    default boolean isOutsideBuildHeight(int y) { return false; }
    default int getSectionIndex(int y) { return 0; }
    default int getSectionIndexFromSectionY(int sectionY) { return 0; }
    default int getSectionYFromSectionIndex(int index) { return 0; }
}
