// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.ai.village.poi;

import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;

public class PoiManager {
    public Stream<PoiRecord> getInChunk(Predicate<Holder<PoiType>> type, ChunkPos chunk, Occupancy occupancy) {
        return Stream.empty();
    }

    public enum Occupancy {
        ANY
    }
}
