// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.raid.Raid;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/**
 * Nearly every query here gives null, false, zero or an empty list, and setters do nothing, unlike
 * the game's server level, which reports its real players, entities, chunks and structures;
 * getLevel alone gives a real value, the level itself.
 */
public class ServerLevel extends Level implements WorldGenLevel {
    @Override
    public List<ServerPlayer> players() { return List.of(); }
    public List<ServerPlayer> getPlayers(Predicate<? super ServerPlayer> filter) { return List.of(); }
    @Override
    public MinecraftServer getServer() { return null; }
    @Override
    public ServerLevel getLevel() { return this; }
    @Override
    public ServerChunkCache getChunkSource() { return null; }
    @Nullable
    public Entity getEntity(UUID id) { return null; }
    public Iterable<Entity> getAllEntities() { return List.of(); }
    public boolean tryAddFreshEntityWithPassengers(Entity entity) { return false; }
    public boolean isPositionEntityTicking(BlockPos pos) { return false; }
    public void setDayTime(long time) {}
    public boolean areEntitiesLoaded(long chunkPos) { return false; }
    public boolean isNaturalSpawningAllowed(ChunkPos pos) { return false; }
    public StructureManager structureManager() { return null; }
    public StructureTemplateManager getStructureManager() { return null; }
    public PoiManager getPoiManager() { return null; }
    @Nullable
    public Raid getRaidAt(BlockPos pos) { return null; }
    @Nullable
    public BlockPos findNearestMapStructure(TagKey<Structure> structures, BlockPos from, int radius, boolean skipKnown) { return null; }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
            double dx, double dy, double dz, double speed) { return 0; }

    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean force, double x, double y,
            double z, int count, double dx, double dy, double dz, double speed) { return false; }
    public net.minecraft.world.level.storage.DimensionDataStorage getDataStorage() { return null; }
}
