/*
 * Sends players whose replaced body was in The Abyss back to The Abyss on respawn by swapping in a
 * new dimension transition that stands them above the generated surface of column 0, 0. Deaths in
 * any other dimension keep the default respawn logic.
 */
package com.welnorex.divinity.worldgen;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.portal.DimensionTransition;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerRespawnPositionEvent;

/** Players who die in the abyss respawn there, on the surface at the world origin. */
public final class AbyssRespawnEvents {

    private AbyssRespawnEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AbyssRespawnEvents::onRespawnPosition);
    }

    private static void onRespawnPosition(PlayerRespawnPositionEvent event) {
        ServerPlayer oldPlayer = (ServerPlayer) event.getEntity();
        // The case is decided by the dimension of the player being replaced, not by where their
        // spawn point is.
        boolean diedInAbyss = oldPlayer.level().dimension().equals(AbyssDimensions.THE_ABYSS);
        if (!diedInAbyss) {
            return; // bed/anchor machinery stays untouched everywhere else
        }
        ServerLevel abyss = oldPlayer.serverLevel().getServer().getLevel(AbyssDimensions.THE_ABYSS);
        if (abyss == null) {
            return;
        }
        // Respawn just above the generated surface at x = 0, z = 0.
        int spawnX = 0;
        int spawnZ = 0;
        // The height comes from the chunk generator and the level's random state, so it follows
        // the generated terrain rather than later edits.
        int surfaceTop = abyss.getChunkSource().getGenerator().getBaseHeight(spawnX, spawnZ,
                Heightmap.Types.WORLD_SURFACE_WG, abyss, abyss.getChunkSource().randomState());
        BlockPos spawn = new BlockPos(spawnX, surfaceTop + 1, spawnZ);
        event.setDimensionTransition(new DimensionTransition(abyss, Vec3.atBottomCenterOf(spawn), Vec3.ZERO,
                oldPlayer.getYRot(), oldPlayer.getXRot(), false, DimensionTransition.DO_NOTHING));
        // Keeps the original player's stored spawn position on the respawned player instead of
        // replacing it.
        event.setCopyOriginalSpawnPosition(true);
    }
}
