package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModStructures;
import com.welnorex.divinity.worldgen.build.AbyssPlanPiece;
import com.welnorex.divinity.worldgen.build.Plans;

import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;

/**
 * In The Abyss, non-command teleports of entities other than creative or
 * spectator players are stopped when they would pass through an abyssal wall,
 * or (except for ender pearls) land in a ward other than the one they left.
 */
public final class AbyssalWardEvents {

    public static final ResourceKey<Structure> PYRAMID = ResourceKey.create(Registries.STRUCTURE,
            ResourceLocation.fromNamespaceAndPath("divinity", "bedrock_pyramid"));

    /** Sanctum bounds relative to the pyramid piece's minimum corner: min x, y, z, then max x, y, z. */
    private static final int[] SANCTUM = {66, 57, 66, 110, 75, 110};

    /** Player UUID -> game time of the last feedback, to avoid repeating it every tick. */
    private static final Map<UUID, Long> TOLD = new ConcurrentHashMap<>();

    private AbyssalWardEvents() {
    }

    public static void register() {
        // HIGH priority lets this decide before listeners at normal priority see the teleport.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGH, AbyssalWardEvents::onTeleport);
    }

    private static void onTeleport(EntityTeleportEvent event) {
        if (event instanceof EntityTeleportEvent.TeleportCommand
                || event instanceof EntityTeleportEvent.SpreadPlayersCommand) {
            return; // commands are never blocked
        }
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof ServerLevel level) || !level.dimension().equals(AbyssDimensions.THE_ABYSS)) {
            return;
        }
        if (entity instanceof Player player && (player.isCreative() || player.isSpectator())) {
            return;
        }
        Vec3 from = entity.position();
        Vec3 to = new Vec3(event.getTargetX(), event.getTargetY(), event.getTargetZ());
        // The bounding box height sets the upper ray, so a tall entity is also stopped by a wall
        // at head height.
        boolean throughWall = throughWall(level, from, to, entity.getBbHeight());
        // Ender pearls are only stopped by walls, not by wards.
        boolean intoWard = !(event instanceof EntityTeleportEvent.EnderPearl) && intoWard(level, from, to);
        if (throughWall || intoWard) {
            if (event instanceof EntityTeleportEvent.ChorusFruit) {
                // Chorus fruit gets an unreachable target instead of being cancelled.
                event.setTargetY(level.getMinBuildHeight() - 64.0);
            } else {
                event.setCanceled(true);
            }
            // Only players get feedback; other entities are stopped silently.
            if (entity instanceof ServerPlayer sp) {
                held(level, sp);
            }
        }
    }

    private static boolean isWall(BlockState state) {
        return state.is(ModBlocks.ABYSSAL_BARRIER.get()) || state.is(ModBlocks.ABYSSAL_SEAL.get())
                || state.is(ModBlocks.ABYSSAL_BARS.get());
    }

    /** Checks the path just above the feet and just below the top of the entity. */
    public static boolean throughWall(ServerLevel level, Vec3 from, Vec3 to, float height) {
        // For height 1.8 the rays run at 0.1 and 1.65; at 0.25 or less both rays sit at 0.1.
        double top = Math.max(0.1, height - 0.15);
        return crosses(level, from.add(0.0, 0.1, 0.0), to.add(0.0, 0.1, 0.0))
                || crosses(level, from.add(0.0, top, 0.0), to.add(0.0, top, 0.0));
    }

    /** True if the segment clips the collision shape of a wall block other than its start and end blocks. */
    private static boolean crosses(ServerLevel level, Vec3 from, Vec3 to) {
        // A near-zero segment has no direction to trace, so it never crosses a wall.
        if (from.distanceToSqr(to) < 1.0E-6) {
            return false;
        }
        BlockPos fromPos = BlockPos.containing(from);
        BlockPos toPos = BlockPos.containing(to);
        // traverseBlocks returns the first non-null result in path order, or the fallback FALSE
        // when none is found.
        Boolean hit = BlockGetter.traverseBlocks(from, to, level, (lvl, pos) -> {
            if (pos.equals(fromPos) || pos.equals(toPos) || !lvl.isLoaded(pos)) {
                return null; // start, end and unloaded blocks never count as walls
            }
            BlockState state = lvl.getBlockState(pos);
            if (!isWall(state)) {
                return null;
            }
            VoxelShape shape = state.getCollisionShape(lvl, pos);
            // A wall block with an empty collision shape, or one the segment misses, lets the path
            // through.
            return !shape.isEmpty() && shape.clip(from, to, pos) != null ? Boolean.TRUE : null;
        }, lvl -> Boolean.FALSE);
        return hit != null && hit;
    }

    private static boolean intoWard(ServerLevel level, Vec3 from, Vec3 to) {
        // Leaving a ward for open ground is allowed; entering one from outside, or moving between
        // two wards, is not.
        long[] destination = wardAt(level, BlockPos.containing(to));
        if (destination == null) {
            return false;
        }
        long[] origin = wardAt(level, BlockPos.containing(from));
        // Identifiers are compared by content; the leading 1 or 2 keeps pyramid and plan wards
        // apart.
        return origin == null || !Arrays.equals(origin, destination);
    }

    /**
     * An identifier of the ward containing the position, or null outside every
     * ward. Pyramids are identified by their sanctum; bedrock towers and castles
     * by the wards of their plan.
     */
    @Nullable
    private static long[] wardAt(ServerLevel level, BlockPos pos) {
        if (!level.isLoaded(pos)) {
            return null; // unloaded positions count as outside every ward
        }
        try {
            StructureStart pyramid = level.structureManager().getStructureWithPieceAt(pos,
                    (Predicate<Holder<Structure>>) holder -> holder.is(PYRAMID));
            if (pyramid.isValid()) {
                for (StructurePiece piece : pyramid.getPieces()) {
                    BoundingBox box = piece.getBoundingBox();
                    // Bounds are inclusive; a piece with minimum corner (100, 0, 200) gives x 166
                    // to 210, y 57 to 75 and z 266 to 310.
                    BoundingBox sanctum = new BoundingBox(
                            box.minX() + SANCTUM[0], box.minY() + SANCTUM[1], box.minZ() + SANCTUM[2],
                            box.minX() + SANCTUM[3], box.minY() + SANCTUM[4], box.minZ() + SANCTUM[5]);
                    if (sanctum.isInside(pos)) {
                        // Every position in one pyramid's sanctum yields the same identifier,
                        // built from the piece's corner.
                        return new long[] {1, box.minX(), box.minY(), box.minZ()};
                    }
                }
            }
            StructureStart planned = level.structureManager().getStructureWithPieceAt(pos,
                    (Predicate<Holder<Structure>>) holder -> {
                        Structure structure = holder.value();
                        return structure.type() == ModStructures.BEDROCK_TOWER.get()
                                || structure.type() == ModStructures.BEDROCK_CASTLE.get();
                    });
            if (!planned.isValid()) {
                return null;
            }
            for (StructurePiece piece : planned.getPieces()) {
                if (piece instanceof AbyssPlanPiece plan) {
                    int[] params = plan.params();
                    for (int[] ward : Plans.get(plan.plan()).wards(params)) {
                        // Each ward entry is an id followed by inclusive min x, y, z and max x, y,
                        // z.
                        if (pos.getX() >= ward[1] && pos.getY() >= ward[2] && pos.getZ() >= ward[3]
                                && pos.getX() <= ward[4] && pos.getY() <= ward[5] && pos.getZ() <= ward[6]) {
                            // The identifier joins the plan, params[0], params[2] and the ward id;
                            // two positions share a ward only if all four match.
                            return new long[] {2, plan.plan(), params[0], params[2], ward[0]};
                        }
                    }
                }
            }
            return null;
        } catch (RuntimeException noSuchStructure) {
            // A failed structure lookup counts as no ward.
            return null;
        }
    }

    private static void held(ServerLevel level, ServerPlayer player) {
        Long last = TOLD.get(player.getUUID());
        long now = level.getGameTime();
        // Feedback is shown at most once per 10 ticks per player; a stored time later than now, as
        // after the time is set back, does not suppress it.
        if (last != null && now >= last && now - last < 10) {
            return;
        }
        TOLD.put(player.getUUID(), now);
        Vec3 at = player.position().add(0.0, player.getBbHeight() * 0.5, 0.0);
        level.sendParticles(ParticleTypes.REVERSE_PORTAL, at.x, at.y, at.z, 40, 0.4, 0.8, 0.4, 0.05);
        level.sendParticles(ParticleTypes.SQUID_INK, at.x, at.y, at.z, 12, 0.4, 0.6, 0.4, 0.02);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1.0F, 0.35F);
        level.playSound(null, at.x, at.y, at.z, SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 1.0F, 0.5F);
    }
}
