package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

/**
 * Leaving The Abyss for another dimension is only allowed into the End, while
 * standing in an end portal or a hypercube gate, or into Eden through an Eden
 * portal. Every other departure is cancelled.
 */
public final class AbyssPortalRules {

    private AbyssPortalRules() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AbyssPortalRules::onTravelToDimension);
    }

    /**
     * Runs for every dimension change; only departures from The Abyss to a different dimension are
     * judged.
     */
    private static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        ResourceKey<Level> from = entity.level().dimension();
        if (!from.equals(AbyssDimensions.THE_ABYSS)) {
            return;
        }
        ResourceKey<Level> to = event.getDimension();
        if (to.equals(from)) {
            return; // intra-dimension travel
        }
        // Both conditions are needed: the End as target and a portal or gate block touching the
        // entity.
        boolean shutGate = to.equals(Level.END)
                && (isInside(entity, Blocks.END_PORTAL) || isInside(entity, ModBlocks.HYPERCUBE_GATE.get()));
        // The Eden portal is the other way out, to Eden only.
        boolean edenGate = to.equals(EdenDimensions.EDEN) && isInside(entity, ModBlocks.EDEN_PORTAL.get());
        if (!shutGate && !edenGate) {
            event.setCanceled(true);
            // The cooldown keeps an entity still standing in a portal from retrying the trip on
            // the next tick.
            entity.setPortalCooldown();
        }
    }

    /** Checks every block the bounding box touches, plus one layer below it. */
    private static boolean isInside(Entity entity, Block portal) {
        AABB box = entity.getBoundingBox();
        // The extra layer counts a portal block under the feet; a box with minY 64.0 starts the
        // scan at y 63.
        BlockPos min = BlockPos.containing(box.minX, box.minY - 1, box.minZ);
        BlockPos max = BlockPos.containing(box.maxX, box.maxY, box.maxZ);
        for (BlockPos pos : BlockPos.betweenClosed(min, max)) {
            if (entity.level().getBlockState(pos).is(portal)) {
                return true;
            }
        }
        return false;
    }
}
