/*
 * Registers one creative-mode tab under the "divinity" namespace and fills it with the mod's items
 * plus one fluid bucket. Nothing is built when the class loads. The builder supplier runs when the
 * registry event fires, and the displayItems callback runs later, each time the game builds tab
 * contents. Every ModItems and ModFluids holder it reads must be registered before then. register
 * has to be called with the mod event bus during mod construction; otherwise TABS never attaches
 * to the bus and MAIN cannot be resolved.
 */
package com.welnorex.divinity.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public final class ModCreativeTabs {
    /**
     * Queues creative tab entries for the vanilla CREATIVE_MODE_TAB registry. An entry registered
     * as "main" gets the id divinity:main. Entries go into the registry only after register hooks
     * this deferred register onto the bus.
     */
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister.create(
            Registries.CREATIVE_MODE_TAB,
            "divinity"
    );

    /**
     * The supplier is stored and called once at registration. withTabsBefore(COMBAT) orders this
     * tab after the vanilla combat tab. The icon is itself a supplier, so DIVINE_GEM is resolved
     * only when the icon is first needed, not while the tab object is built.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> MAIN = TABS.register(
            "main",
            () -> CreativeModeTab.builder()
                    .title(Component.translatable("itemGroup.divinity.main"))
                    .withTabsBefore(CreativeModeTabs.COMBAT)
                    .icon(() -> ModItems.DIVINE_GEM.get().getDefaultInstance())
                    .displayItems((parameters, output) -> {
                        // Items appear in the tab in the order they are accepted here. Each get()
                        // throws if its holder is not registered yet. Accepting the same item
                        // twice makes the vanilla display builder fail when contents are
                        // generated, so a new item belongs in exactly one place in this list.
                        output.accept(ModItems.DIVINE_STARDUST.get());
                        output.accept(ModItems.DIVINE_STAR_PART.get());
                        output.accept(ModItems.DIVINE_STAR.get());
                        output.accept(ModItems.DIVINE_GEM.get());

                        // Blank lines only group related items visually. They do not change
                        // anything in the tab, which shows one flat sequence.
                        output.accept(ModItems.ANCIENT_DUST.get());
                        output.accept(ModItems.ANCIENT_FRAGMENT.get());
                        output.accept(ModItems.ANCIENT_GUNPOWDER.get());
                        output.accept(ModItems.ANCIENT_TNT.get());
                        output.accept(ModItems.ANCIENT_BONE.get());
                        output.accept(ModItems.ANCIENT_BONE_MEAL.get());
                        output.accept(ModItems.ANCIENT_BONE_BLOCK.get());
                        output.accept(ModItems.ANCIENT_HEART.get());
                        output.accept(ModItems.ANCIENT_BLOOD_BOTTLE.get());
                        output.accept(ModItems.ANCIENT_BLOOD_BUCKET.get());
                        output.accept(ModItems.BLOODY_ANCIENT_BONE_MEAL.get());
                        output.accept(ModItems.INFUSED_ANCIENT_BONE_BLOCK.get());

                        output.accept(ModItems.ANCIENT_STEEL_NUGGET.get());
                        output.accept(ModItems.ANCIENT_STEEL_INGOT.get());
                        output.accept(ModItems.ANCIENT_STEEL_BLOCK.get());
                        output.accept(ModItems.ANCIENT_STEEL_SWORD.get());
                        output.accept(ModItems.ANCIENT_STEEL_PICKAXE.get());
                        output.accept(ModItems.ANCIENT_STEEL_AXE.get());
                        output.accept(ModItems.ANCIENT_STEEL_SHOVEL.get());
                        output.accept(ModItems.ANCIENT_STEEL_HOE.get());
                        output.accept(ModItems.ANCIENT_STEEL_BOW.get());
                        output.accept(ModItems.ANCIENT_STEEL_HELMET.get());
                        output.accept(ModItems.ANCIENT_STEEL_CHESTPLATE.get());
                        output.accept(ModItems.ANCIENT_STEEL_LEGGINGS.get());
                        output.accept(ModItems.ANCIENT_STEEL_BOOTS.get());

                        output.accept(ModItems.BLACK_MATTER_DUST.get());
                        output.accept(ModItems.BLACK_MATTER.get());
                        output.accept(ModItems.TINY_BLACK_HOLE.get());
                        output.accept(ModItems.WHITE_MATTER_DUST.get());
                        output.accept(ModItems.WHITE_MATTER.get());
                        output.accept(ModItems.TINY_WHITE_HOLE.get());

                        output.accept(ModItems.AMPLIFICATION_GEM.get());
                        output.accept(ModItems.AMPLIFICATION_AMULET.get());
                        output.accept(ModItems.DIVINE_AMPLIFICATION_AMULET.get());
                        output.accept(ModItems.BEDROCK_KEY.get());
                        output.accept(ModItems.BEDROCK_BRICK.get());
                        output.accept(ModItems.SMOOTH_BEDROCK.get());
                        output.accept(ModItems.SMOOTH_BEDROCK_SLAB.get());
                        output.accept(ModItems.SMOOTH_BEDROCK_STAIRS.get());
                        output.accept(ModItems.BEDROCK_TILES.get());
                        output.accept(ModItems.BEDROCK_PILLAR.get());
                        output.accept(ModItems.GLIMMERING_BEDROCK.get());
                        output.accept(ModItems.THRESHOLD_STONE.get());
                        output.accept(ModItems.BEDROCK_DOOR.get());
                        output.accept(ModItems.BEDROCK_CHEST.get());
                        output.accept(ModItems.CASTLE_COMPASS.get());
                        output.accept(ModItems.OUBLIETTE_COMPASS.get());
                        output.accept(ModItems.END_TREASURE_COMPASS.get());
                        output.accept(ModItems.CELESTIAL_CRUCIBLE.get());
                        output.accept(ModItems.CELESTIAL_PYLON.get());

                        output.accept(ModItems.DIVINIUM_INGOT.get());
                        output.accept(ModItems.DIVINIUM_BLOCK.get());
                        output.accept(ModItems.DIVINIUM_UPGRADE_SMITHING_TEMPLATE.get());
                        output.accept(ModItems.DIVINIUM_SWORD.get());
                        output.accept(ModItems.DIVINIUM_PICKAXE.get());
                        output.accept(ModItems.DIVINIUM_AXE.get());
                        output.accept(ModItems.DIVINIUM_SHOVEL.get());
                        output.accept(ModItems.DIVINIUM_HOE.get());
                        output.accept(ModItems.DIVINIUM_BOW.get());
                        output.accept(ModItems.DIVINIUM_ANNIHILATOR.get());
                        output.accept(ModItems.ANNIHILATOR_CANNON.get());
                        output.accept(ModItems.DIVINIUM_HELMET.get());
                        output.accept(ModItems.DIVINIUM_CHESTPLATE.get());
                        output.accept(ModItems.DIVINIUM_LEGGINGS.get());
                        output.accept(ModItems.DIVINIUM_BOOTS.get());
                        output.accept(ModItems.SCULPTOR_CHISEL.get());

                        // Blocks in this run are added through their ModItems entries, which means
                        // each block needs a registered item form to be listed.
                        output.accept(ModItems.DIVINE_ALTAR.get());
                        output.accept(ModItems.DIVINE_ALTAR_PILLAR.get());
                        output.accept(ModItems.NETHERSTAR_BLOCK.get());
                        output.accept(ModItems.DENSE_NETHERSTAR_BLOCK.get());
                        output.accept(ModItems.DIVINE_GEM_BLOCK.get());
                        output.accept(ModItems.DIVINE_STAR_BLOCK.get());
                        output.accept(ModItems.DIVINE_REACTOR.get());
                        output.accept(ModItems.DIVINE_ANVIL.get());
                        output.accept(ModItems.DIVINE_ENCHANTMENT_TABLE.get());
                        // This is the only entry taken from ModFluids rather than ModItems, so the
                        // fluid registry must also be populated before tab contents are built.
                        output.accept(ModFluids.ANCIENT_VENOM_BUCKET.get());
                    })
                    .build()
    );

    /**
     * The class only holds static registry handles and is never instantiated.
     */
    private ModCreativeTabs() {
    }

    /**
     * Must be called once, from mod construction, with the mod event bus. Until then, TABS and
     * MAIN are only declarations.
     */
    public static void register(IEventBus modEventBus) {
        TABS.register(modEventBus);
    }
}
