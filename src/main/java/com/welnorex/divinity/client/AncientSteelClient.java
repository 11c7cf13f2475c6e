/*
 * Recognises Ancient Steel tools in a stack, and drives the Ancient Steel bow's client behaviour.
 * The nested Setup class listens on the mod bus during client setup and feeds bow draw progress
 * into the model predicates. The nested Bow class listens on the game bus and narrows the field of
 * view while that bow is in use.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModItems;

import java.util.Set;

import net.minecraft.client.renderer.item.ItemProperties;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Client-side handling for the Ancient Steel weapons.
 *
 * <p>Registers the bow's {@code pull}/{@code pulling} item properties, the way
 * vanilla bows have them, and zooms the view while the bow is drawn.
 */
public final class AncientSteelClient {

    /**
     * Stays null until the first heldPiece call, so the registry suppliers are resolved only when
     * the check is first needed.
     */
    private static Set<Item> held;

    private AncientSteelClient() {}

    /**
     * True for the Ancient Steel sword, axe, pickaxe, shovel, hoe and bow.
     */
    public static boolean heldPiece(ItemStack stack) {
        // Set.of throws if two of these suppliers return the same item.
        if (held == null) {
            held = Set.of(
                    ModItems.ANCIENT_STEEL_SWORD.get(),
                    ModItems.ANCIENT_STEEL_AXE.get(),
                    ModItems.ANCIENT_STEEL_PICKAXE.get(),
                    ModItems.ANCIENT_STEEL_SHOVEL.get(),
                    ModItems.ANCIENT_STEEL_HOE.get(),
                    ModItems.ANCIENT_STEEL_BOW.get()
            );
        }
        // An empty stack gives false without consulting the set.
        return !stack.isEmpty() && held.contains(stack.getItem());
    }

    @EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
    public static final class Setup {

        private Setup() {}

        @SubscribeEvent
        public static void onClientSetup(FMLClientSetupEvent event) {
            // Defers the work to the main thread after the parallel setup phase.
            event.enqueueWork(() -> {
                ItemProperties.register(ModItems.ANCIENT_STEEL_BOW.get(),
                        ResourceLocation.withDefaultNamespace("pulling"),
                        (stack, level, entity, seed) -> drawing(stack, entity) ? 1.0F : 0.0F);
                ItemProperties.register(ModItems.ANCIENT_STEEL_BOW.get(),
                        ResourceLocation.withDefaultNamespace("pull"),
                        (stack, level, entity, seed) -> {
                            if (!drawing(stack, entity)) {
                                return 0.0F;
                            }
                            // Ticks drawn divided by 20, and not clamped: 10 ticks gives 0.5, 20
                            // gives 1.0, and 30 gives 1.5.
                            return (stack.getUseDuration(entity) - entity.getUseItemRemainingTicks()) / 20.0F;
                        });
            });
        }

        private static boolean drawing(ItemStack stack, LivingEntity entity) {
            // Uses reference equality, so only the exact stack being used counts. An equal copy,
            // such as one drawn elsewhere, reads as not drawing.
            return entity != null && entity.isUsingItem() && entity.getUseItem() == stack;
        }
    }

    /**
     * With no bus given, this subscribes to the game event bus, where the FOV event fires.
     */
    @EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
    public static final class Bow {

        private Bow() {}

        @SubscribeEvent
        public static void onFov(ComputeFovModifierEvent event) {
            Player player = event.getPlayer();
            if (player.isUsingItem() && player.getUseItem().is(ModItems.ANCIENT_STEEL_BOW.get())) {
                // After 10 ticks, draw is 0.5, which squares to 0.25. The multiplier is then 1 -
                // 0.25 * 0.15 = 0.9625. From 20 ticks on it holds at 0.85.
                float draw = player.getTicksUsingItem() / 20.0F;
                draw = draw > 1.0F ? 1.0F : draw * draw; // same curve the vanilla draw zooms on
                // Multiplies the modifier that is already set, so other FOV effects still apply
                // alongside the zoom.
                event.setNewFovModifier(event.getNewFovModifier() * (1.0F - draw * 0.15F));
            }
        }
    }
}
