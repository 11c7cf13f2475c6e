/*
 * Starts the mod once through the shared launcher support before any test runs, then checks three
 * results of that start. Registered content must resolve by id to the very objects the mod's
 * holders return. The launcher's captured console text must list payloads in both directions. The
 * game event bus's private listener map must hold an entry owned by each of four event classes.
 */
package com.welnorex.divinity;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welnorex.divinity.ascension.DeityAscensionEvents;
import com.welnorex.divinity.enchantment.DivineLootingEvents;
import com.welnorex.divinity.faith.FaithReputation;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModEntities;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.worldgen.AbyssPortalRules;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The start: the mod, joined as the loader joins it, registers its content, payloads and listeners. */
class StartTest {
    /**
     * Captured launcher output. It is filled once in startMod and only read by the tests
     * afterwards.
     */
    private static String printed;

    @BeforeAll
    static void startMod() throws Exception {
        // start is synchronized and runs the launcher only the first time it is called, so every
        // test class that calls it gets the same captured text.
        printed = StartTestSupport.start();
    }

    @Test
    void registersBlocksItemsAndEntitiesUnderTheirIds() {
        // assertSame needs the registry to hand back the identical instance the holder gives, not
        // merely an equal one.
        assertSame(ModBlocks.DIVINE_ALTAR.get(),
                BuiltInRegistries.BLOCK.get(ResourceLocation.fromNamespaceAndPath("divinity", "divine_altar")));
        assertSame(ModItems.APPLE_OF_CREATION.get(),
                BuiltInRegistries.ITEM.get(ResourceLocation.fromNamespaceAndPath("divinity", "apple_of_creation")));
        assertSame(ModEntities.GATEWAY_KEEPER.get(),
                BuiltInRegistries.ENTITY_TYPE.get(ResourceLocation.fromNamespaceAndPath("divinity", "gateway_keeper")));
    }

    @Test
    void registersPayloadsBothWays() {
        // The expected text has two spaces after "to client", so any change to the launcher's line
        // format breaks this check.
        assertTrue(printed.contains("to client  divinity:void_guardian_fx"), "payloads to the client");
        assertTrue(printed.contains("to server  divinity:miracle_select"), "payloads to the server");
    }

    /** The game bus keys each listener by what was registered: a class, or the method reference added. */
    @Test
    void registersGameBusListeners() throws ReflectiveOperationException {
        // Reads a private field named "listeners" by reflection on the bus's runtime class, so
        // renaming that field breaks the test.
        Field field = NeoForge.EVENT_BUS.getClass().getDeclaredField("listeners");
        field.setAccessible(true);
        Set<String> owners = new HashSet<>();
        for (Object registered : ((Map<?, ?>) field.get(NeoForge.EVENT_BUS)).keySet()) {
            // A class registered whole is its own key. A lambda or method reference key
            // contributes its runtime class name, such as "...FaithReputation$$Lambda/0x1a".
            String name = registered instanceof Class<?> type ? type.getName() : registered.getClass().getName();
            // Cuts "$$Lambda" and everything after it, so the lambda example becomes
            // "...FaithReputation" and matches the owner's class name.
            owners.add(name.replaceFirst("\\$\\$Lambda.*", ""));
        }
        for (Class<?> owner : List.of(DivineLootingEvents.class, DeityAscensionEvents.class, AbyssPortalRules.class,
                FaithReputation.class)) {
            // The simple name is the failure message, so a failure shows which listener class is
            // absent.
            assertTrue(owners.contains(owner.getName()), owner.getSimpleName());
        }
    }
}
