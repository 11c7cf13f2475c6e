package com.welnorex.divinity.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.EndPlatformFeature;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Sends a player to the centre of The End, a few blocks along +Z from the origin, on the ground there
 * or on a fresh obsidian platform when there is none.
 */
public final class EndCentre {
    /** Arrival offset along Z from the End's origin. */
    private static final int ARRIVE_Z = 7;

    private EndCentre() {
    }

    /** The feet position a player is set down at: the ground top, or a fresh platform if there is no ground. */
    public static Vec3 arrival(ServerLevel end) {
        // x=0, z=7 lies in chunk (0, 0) at local column (0, 7).
        int x = 0, z = ARRIVE_Z;
        LevelChunk chunk = end.getChunk(x >> 4, z >> 4);
        // One above the highest motion-blocking block is the first free cell, where the feet go.
        int y = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x & 15, z & 15) + 1;
        // An empty column reports the minimum build height, so a result within one block of it
        // means no ground.
        if (y <= end.getMinBuildHeight() + 1) {
            // No ground under the feet: raise the obsidian platform and stand on it.
            BlockPos at = new BlockPos(x, 64, z);
            EndPlatformFeature.createEndPlatform(end, at, true);
            return Vec3.atBottomCenterOf(at);
        }
        return new Vec3(x + 0.5, y, z + 0.5);
    }

    /** The {@link DimensionTransition} into the End's centre, or null if The End is absent. */
    @Nullable
    public static DimensionTransition transition(MinecraftServer server, ServerPlayer player) {
        ServerLevel end = server.getLevel(Level.END);
        if (end == null) return null;
        // Zero velocity; yaw 180 faces -Z, back toward the origin from z=7, with level pitch.
        return new DimensionTransition(end, arrival(end), Vec3.ZERO, 180f, 0f, false,
                DimensionTransition.PLAY_PORTAL_SOUND.then(DimensionTransition.PLACE_PORTAL_TICKET));
    }
}
