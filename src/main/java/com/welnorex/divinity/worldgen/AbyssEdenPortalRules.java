/*
 * Limits dimension travel out of the Abyss and Eden by cancelling travel events on the game event
 * bus. A trip out of either dimension goes ahead only in two cases. It may go to the End while the
 * entity is in or just above an End portal or hypercube gate block. It may go from the Abyss to
 * Eden while the entity is in or just above an Eden portal block. Travel that starts in other
 * dimensions is left alone.
 */
package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;

public final class AbyssEdenPortalRules {
    private AbyssEdenPortalRules() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AbyssEdenPortalRules::onTravelToDimension);
    }

    private static void onTravelToDimension(EntityTravelToDimensionEvent event) {
        Entity entity = event.getEntity();
        ResourceKey<Level> source = entity.level().dimension();
        if (!source.equals(AbyssDimensions.THE_ABYSS) && !source.equals(EdenDimensions.EDEN)) {
            return;
        }

        ResourceKey<Level> destination = event.getDimension();
        if (destination.equals(source)) {
            return;
        }

        // Leaving for the End is allowed only while touching a vanilla End portal or the hypercube
        // gate.
        if (destination.equals(Level.END)
                && (isInsideVanillaEndPortal(entity) || isInsideHypercubeGate(entity))) {
            return;
        }
        // Only the Abyss-to-Eden direction passes here; Eden to the Abyss, or either dimension to
        // anywhere besides the End, falls through to cancellation.
        if (source.equals(AbyssDimensions.THE_ABYSS)
                && destination.equals(EdenDimensions.EDEN)
                && isInsideEdenGateway(entity)) {
            return;
        }

        event.setCanceled(true);
        // The cooldown keeps the entity from re-entering the portal right after the cancelled
        // trip.
        entity.setPortalCooldown();
    }

    /**
     * Checking the block below as well catches an entity whose block position sits one above the
     * portal block.
     */
    private static boolean isInsideVanillaEndPortal(Entity entity) {
        BlockPos pos = entity.blockPosition();
        return entity.level().getBlockState(pos).is(Blocks.END_PORTAL)
                || entity.level().getBlockState(pos.below()).is(Blocks.END_PORTAL);
    }

    private static boolean isInsideHypercubeGate(Entity entity) {
        BlockPos pos = entity.blockPosition();
        return entity.level().getBlockState(pos).is(ModBlocks.HYPERCUBE_GATE.get())
                || entity.level().getBlockState(pos.below()).is(ModBlocks.HYPERCUBE_GATE.get());
    }

    private static boolean isInsideEdenGateway(Entity entity) {
        BlockPos pos = entity.blockPosition();
        return entity.level().getBlockState(pos).is(ModBlocks.EDEN_PORTAL.get())
                || entity.level().getBlockState(pos.below()).is(ModBlocks.EDEN_PORTAL.get());
    }
}
