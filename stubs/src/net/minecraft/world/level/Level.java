// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import java.util.ArrayList;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.common.util.BlockSnapshot;

/**
 * Queries return a fixed null, zero or false and actions do nothing, unlike Minecraft's level,
 * which reads and changes world state.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random;
    public boolean captureBlockSnapshots;
    public ArrayList<BlockSnapshot> capturedBlockSnapshots = new ArrayList<>();
    public boolean restoringBlockSnapshots;
    private final ResourceKey<Level> dimension;

    protected Level() {
        this(false);
    }

    protected Level(boolean isClientSide) {
        this(OVERWORLD, isClientSide);
    }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // Leaves random null, so getRandom gives null; Minecraft gives each level its own random
        // source.
        this.random = null;
    }

    @Override
    public boolean isClientSide() { return isClientSide; }
    @Override
    public RandomSource getRandom() { return random; }

    public ResourceKey<Level> dimension() { return dimension; }
    /**
     * This and the other time, weather, loading and bounds queries give a fixed zero or false
     * instead of world state.
     */
    public long getGameTime() { return 0L; }
    public long getDayTime() { return 0L; }
    public boolean isDay() { return false; }
    public boolean isNight() { return false; }
    public boolean isRaining() { return false; }
    public boolean isThundering() { return false; }
    public boolean isRainingAt(BlockPos pos) { return false; }
    public float getSkyDarken(float partialTick) { return 0.0F; }
    public boolean isLoaded(BlockPos pos) { return false; }
    public boolean isInWorldBounds(BlockPos pos) { return false; }
    public boolean shouldTickBlocksAt(long chunkPos) { return false; }
    public boolean shouldTickBlocksAt(BlockPos pos) { return false; }
    public GameRules getGameRules() { return null; }
    public DamageSources damageSources() { return null; }
    public WorldBorder getWorldBorder() { return null; }
    public ChunkSource getChunkSource() { return null; }
    public LevelLightEngine getLightEngine() { return null; }
    public FeatureFlagSet enabledFeatures() { return null; }
    @Nullable
    public Entity getEntity(int id) { return null; }
    @Override
    public LevelChunk getChunk(int x, int z) { return null; }
    public LevelChunk getChunkAt(BlockPos pos) { return null; }
    /**
     * Sets nothing and returns false; Minecraft sets the state with the block-update and
     * client-notify flags.
     */
    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return false; }
    public void markAndNotifyBlock(BlockPos pos, @Nullable LevelChunk chunk, BlockState oldState, BlockState newState, int flags, int recursionLeft) {}
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void updateNeighborsAt(BlockPos pos, Block block) {}
    public void updateNeighbourForOutputSignal(BlockPos pos, Block block) {}
    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {}
    public void addDestroyBlockEffect(BlockPos pos, BlockState state) {}
    public void globalLevelEvent(int id, BlockPos pos, int data) {}
    public void broadcastEntityEvent(Entity entity, byte event) {}
    /**
     * False here, while Minecraft's base level returns true.
     */
    public boolean mayInteract(Player player, BlockPos pos) { return false; }
    public void invalidateCapabilities(BlockPos pos) {}

    /**
     * All three overloads return null and blow nothing up; Minecraft's run the explosion and
     * return it.
     */
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction interaction) { return null; }
    public Explosion explode(@Nullable Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) { return null; }
    public Explosion explode(@Nullable Entity source, @Nullable DamageSource damageSource, @Nullable ExplosionDamageCalculator calculator, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) { return null; }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z, double dx, double dy, double dz) {}

    public void playSound(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player player, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void playSound(@Nullable Player player, BlockPos pos, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {}
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void playLocalSound(Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}

    public enum ExplosionInteraction {
        NONE,
        MOB,
        TNT
    }
}
