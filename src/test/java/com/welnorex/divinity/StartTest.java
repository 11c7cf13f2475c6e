package com.welnorex.divinity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.block.AltarPart;
import com.welnorex.divinity.block.DivineAltarBlock;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModItems;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start: the mod, joined as the loader joins it, registers its content and its rules hold on it. */
class StartTest {

    @BeforeAll
    static void startMod() throws Exception {
        StartTestSupport.start();
    }

    @Test
    void registersBlocksItemsAndEntitiesUnderTheirIds() {
        assertSame(ModBlocks.DIVINE_ALTAR.get(),
                BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("divinity", "divine_altar")));
        assertSame(ModItems.APPLE_OF_CREATION.get(),
                BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("divinity", "apple_of_creation")));
        assertSame(ModEntities.GATEWAY_KEEPER.get(),
                BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("divinity", "gateway_keeper")));
    }

    @Test
    void altarPartsFindTheirCentre() {
        BlockState centre = ModBlocks.DIVINE_ALTAR.get().defaultBlockState();
        assertEquals(AltarPart.CENTER, DivineAltarBlock.part(centre));
        net.minecraft.core.BlockPos at = new net.minecraft.core.BlockPos(10, 64, -3);
        for (AltarPart part : AltarPart.values()) {
            BlockState state = centre.setValue(DivineAltarBlock.PART, part);
            assertEquals(at, DivineAltarBlock.centrePos(part.from(at), state), part.name());
        }
        assertTrue(AltarPart.NORTH_EAST.isCorner() && !AltarPart.NORTH.isCorner());
        assertInstanceOf(DivineAltarBlock.class, ModBlocks.DIVINE_ALTAR.get());
    }
}
