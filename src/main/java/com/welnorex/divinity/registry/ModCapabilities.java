package com.welnorex.divinity.registry;

import com.welnorex.divinity.block.CelestialPylonBlock;
import com.welnorex.divinity.block.DivineAltarBlock;
import com.welnorex.divinity.block.DivineAltarPillarBlock;
import com.welnorex.divinity.block.entity.CelestialPylonBlockEntity;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.block.entity.DivineAltarPillarBlockEntity;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;

/**
 * Registers the block item-storage capabilities for the pylon, pillar and altar. Each provider
 * returns the owning block entity's item handler ({@code null} when the lookup fails).
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD)
public final class ModCapabilities {

    private ModCapabilities() {}

    /**
     * Providers run on every capability lookup, not once, so they re-check the world each time.
     */
    @SubscribeEvent
    public static void register(RegisterCapabilitiesEvent event) {
        // Celestial Pylon — exposes the base's storage from the base or the upper half.
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) -> {
                    // Only the base half carries the block entity.
                    if (blockEntity instanceof CelestialPylonBlockEntity base) {
                        return base.itemHandler();
                    }
                    // The upper half has no entity of its own and reads the base directly below
                    // it. Any other state without an entity falls through to null.
                    if (CelestialPylonBlock.isUpper(state)) {
                        BlockEntity below = level.getBlockEntity(pos.below());
                        if (below instanceof CelestialPylonBlockEntity base) {
                            return base.itemHandler();
                        }
                    }
                    // Returning null means the block exposes no item handler here.
                    return null;
                },
                ModBlocks.CELESTIAL_PYLON.get()
        );

        // Divine Altar Pillar — exposes the reliquary's storage from any segment.
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) -> {
                    // Segments without their own entity ask the block to find the reliquary. A
                    // null result means there is no storage to expose.
                    DivineAltarPillarBlockEntity reliquary = blockEntity instanceof DivineAltarPillarBlockEntity own
                            ? own
                            : DivineAltarPillarBlock.reliquaryOf(level, pos, state);
                    return reliquary == null ? null : reliquary.itemHandler();
                },
                ModBlocks.DIVINE_ALTAR_PILLAR.get()
        );

        // Divine Altar — exposes the altar's item storage from any segment.
        event.registerBlock(
                Capabilities.ItemHandler.BLOCK,
                (level, pos, state, blockEntity, side) -> {
                    // The same pattern applies as for the pillar: the altar's own entity is used
                    // first, then altarOf locates it from another segment.
                    DivineAltarBlockEntity altar = blockEntity instanceof DivineAltarBlockEntity own
                            ? own
                            : DivineAltarBlock.altarOf(level, pos, state);
                    return altar == null ? null : altar.itemHandler();
                },
                ModBlocks.DIVINE_ALTAR.get()
        );
    }
}
