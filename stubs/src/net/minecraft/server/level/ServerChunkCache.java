// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.levelgen.RandomState;

/**
 * Getters give null and ticket calls do nothing, unlike the game's cache.
 */
public class ServerChunkCache extends ChunkSource {
    public ChunkGenerator getGenerator() { return null; }
    public RandomState randomState() { return null; }
    public ChunkGeneratorStructureState getGeneratorState() { return null; }
    public <T> void addRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
    public <T> void removeRegionTicket(TicketType<T> type, ChunkPos pos, int distance, T value) {}
}
