package com.welnorex.divinity.worldgen;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world record of when the Hypercube was last defeated, stored with the
 * overworld's saved data.
 */
public final class HypercubeState extends SavedData {
    private static final String NAME = "divinity_hypercube";

    /** The Abyss's reforming cycle, in game ticks (one full day). */
    public static final long REFORM_TICKS = 24000L;

    private boolean defeated;
    private long defeatedAt;

    /**
     * Always read from the overworld's storage, so every dimension shares one record; a world with
     * no saved entry starts as never defeated.
     */
    public static HypercubeState get(MinecraftServer server) {
        ServerLevel overworld = server.overworld();
        return overworld.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(HypercubeState::new, HypercubeState::load, null), NAME);
    }

    public static HypercubeState get(ServerLevel level) {
        return get(level.getServer());
    }

    private static HypercubeState load(CompoundTag tag, HolderLookup.Provider registries) {
        HypercubeState state = new HypercubeState();
        // Missing keys read as false and 0, so an empty tag loads as never defeated.
        state.defeated = tag.getBoolean("Defeated");
        state.defeatedAt = tag.getLong("DefeatedAt");
        return state;
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putBoolean("Defeated", defeated);
        tag.putLong("DefeatedAt", defeatedAt);
        return tag;
    }

    /** Records the defeat at the given game time. */
    public void markDefeated(long gameTime) {
        this.defeated = true;
        this.defeatedAt = gameTime;
        // Marks the data for saving; without it the defeat would be lost on restart.
        setDirty();
    }

    /** Whether the throne is occupied again: never defeated, a full reforming
     *  cycle has passed since the defeat, or the game time went backwards. */
    public boolean onThrone(long gameTime) {
        // Defeated at tick 10000 means back on the throne from tick 34000. A game time earlier
        // than the defeat counts as reformed.
        return !defeated || gameTime - defeatedAt >= REFORM_TICKS || gameTime < defeatedAt;
    }
}
