// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.village.poi;

import net.minecraft.core.BlockPos;

public class PoiRecord {
    public BlockPos getPos() {
        return null;
    }
}
