package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.network.HypercubeBeaconPayload;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.worldgen.build.HypercubePlan;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Locates the Hypercube's gate, beacon and throne in The Abyss, sends the
 * beacon position to players in range below {@link #BELOW_Y}, and keeps a
 * Panoptes on the throne while the throne is active.
 */
@EventBusSubscriber(modid = "divinity")
public final class HypercubeBeacon {

    /**
     * Holds only static methods and event handlers.
     */
    private HypercubeBeacon() {}

    /** Distance from the beacon within which a player is sent its position. */
    public static final double RANGE = 700.0;

    /** Players at or above this Y are not sent the beacon. */
    public static final double BELOW_Y = 544.0;

    /** Ticks between range checks. */
    private static final int PERIOD = 100;

    /** Centre of the gate block, or null where the Hypercube cannot be located. */
    @Nullable
    public static Vec3 gate(ServerLevel abyss) {
        int[] g = gateBlock(abyss);
        // Adds 0.5 on each axis to move from the block's corner to its centre.
        return g == null ? null : new Vec3(g[0] + 0.5, g[1] + 0.5, g[2] + 0.5);
    }

    /** The beacon point above the gate, or null where the Hypercube cannot be located. */
    @Nullable
    public static Vec3 beacon(ServerLevel abyss) {
        int[] g = gateBlock(abyss);
        // The net offset is 157 above the gate. A gate at Y -400 gives a beacon at Y -243.5.
        return g == null ? null
                : new Vec3(g[0] + 0.5, g[1] - HypercubePlan.GATE_Y + HypercubePlan.BEACON_RISE + 0.5, g[2] + 0.5);
    }

    /** The throne in absolute coordinates, or null where the Hypercube cannot be located. */
    @Nullable
    public static Vec3 throne(ServerLevel abyss) {
        int[] p = params(abyss);
        if (p == null) return null;
        int[] t = HypercubePlan.throne(p);
        return new Vec3(t[0] + 0.5, t[1] + 0.5, t[2] + 0.5);
    }

    /** The Hypercube's top surface Y, which the Keeper is anchored to, or 0
     * where the Hypercube cannot be located. */
    public static double throneFloor(ServerLevel abyss) {
        int[] p = params(abyss);
        return p == null ? 0.0 : HypercubePlan.topSurface(p);
    }

    @Nullable
    private static int[] params(ServerLevel abyss) {
        // Null outside The Abyss or with any other generator, since the floor height is sampled
        // from AbyssChunkGenerator.
        if (!abyss.dimension().equals(AbyssDimensions.THE_ABYSS)) return null;
        if (!(abyss.getChunkSource().getGenerator() instanceof AbyssChunkGenerator)) return null;

        // The located chunk is cached per seed, so only the first call does the search.
        ChunkPos chunk = HypercubeLocator.locate(abyss);
        int x = chunk.getMiddleBlockX(), z = chunk.getMiddleBlockZ();
        int floor = AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(x, z, abyss.getChunkSource().randomState());
        return new int[]{x, floor, z};
    }

    @Nullable
    private static int[] gateBlock(ServerLevel abyss) {
        int[] p = params(abyss);
        return p == null ? null : HypercubePlan.gate(p);
    }

    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        // Runs once every 100 ticks, which is five seconds at the normal 20 ticks per second.
        if (server.getTickCount() % PERIOD != 0) return;

        ServerLevel abyss = server.getLevel(AbyssDimensions.THE_ABYSS);
        // With no loaded Abyss or nobody in it, there is nothing to send or guard.
        if (abyss == null || abyss.players().isEmpty()) return;

        if (HypercubeState.get(server).onThrone(abyss.getGameTime())) {
            keepThrone(abyss);
        }

        Vec3 beacon = null;
        for (ServerPlayer player : abyss.players()) {
            if (player.getY() >= BELOW_Y) continue;
            // Locates the beacon at most once per run and only when a player qualifies. If it
            // cannot be located, no player is sent anything.
            if (beacon == null && (beacon = beacon(abyss)) == null) return;
            // Compares squared distances: 700 squared is 490,000.
            if (player.position().distanceToSqr(beacon) <= RANGE * RANGE) {
                PacketDistributor.sendToPlayer(player, new HypercubeBeaconPayload(beacon.x, beacon.y, beacon.z));
            }
        }
    }

    /** How near the throne a player must be for the Keeper to be placed. */
    private static final double KEEP_RANGE = 192.0;
    /** Horizontal half-width of the box searched for an existing Keeper. */
    private static final double KEEP_ALERT = 96.0;

    /**
     * Spawns a Panoptes on the throne when a player below {@link #BELOW_Y} is
     * near it, the throne's chunk is loaded, and no Panoptes already belongs
     * to or stands near the throne.
     */
    private static void keepThrone(ServerLevel abyss) {
        Vec3 throne = null;
        for (ServerPlayer player : abyss.players()) {
            if (player.getY() >= BELOW_Y) continue;
            if (throne == null && (throne = throne(abyss)) == null) return;
            if (player.position().distanceToSqr(throne) > KEEP_RANGE * KEEP_RANGE) continue;

            // Only spawn into a loaded chunk with its entities loaded.
            BlockPos at = BlockPos.containing(throne);
            // Returns rather than continuing, because the throne's chunk is the same for every
            // player.
            if (!abyss.isLoaded(at) || !abyss.areEntitiesLoaded(ChunkPos.asLong(at))) return;

            // Skip if a Panoptes is already homed at the throne or standing near it.
            Vec3 seat = throne;
            // The box is 192 blocks wide on each horizontal axis and runs from 72 below to 112
            // above the throne.
            AABB space = new AABB(throne.x - KEEP_ALERT, throne.y - 56.0 - 16.0, throne.z - KEEP_ALERT,
                    throne.x + KEEP_ALERT, throne.y + 96.0 + 16.0, throne.z + KEEP_ALERT);
            // A Panoptes counts when its home is within 24 blocks (576 = 24 squared) or its body
            // is within 48 blocks (2304 = 48 squared) of the throne.
            if (!abyss.getEntitiesOfClass(PanoptesEntity.class, space,
                    e -> !e.isRemoved() && (e.home().distanceToSqr(seat) < 576.0
                            || e.distanceToSqr(seat) < 2304.0)).isEmpty()) return;

            PanoptesEntity boss = ModEntities.PANOPTES.get().create(abyss);
            // create may return null, in which case nothing is spawned this run.
            if (boss == null) return;
            // moveTo takes the feet position; lower it by half the box so the body is centred on the throne.
            float half = PanoptesEntity.boxSize(0) * 0.5f;
            boss.moveTo(throne.x, throne.y - half, throne.z, 180f, 0f);
            boss.anchor(throne, throneFloor(abyss));
            abyss.addFreshEntity(boss);
            // At most one Panoptes is spawned per run.
            return;
        }
    }

}
