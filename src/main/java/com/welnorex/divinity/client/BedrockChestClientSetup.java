/*
 * Hooks the bedrock chest into client rendering on the mod event bus. Its block entity gets a
 * subclass of the vanilla chest renderer that only swaps in bedrock textures by chest type. Its
 * item gets a custom renderer that draws a template block entity through the block-entity
 * dispatcher. The three texture materials are built once into static fields.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.BedrockChestBlockEntity;
import com.welnorex.divinity.registry.ModBlockEntities;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.ChestRenderer;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class BedrockChestClientSetup {

    /**
     * Every material points into the vanilla chest atlas, so each bedrock sprite is looked up in
     * that atlas.
     */
    private static final ResourceLocation CHEST_ATLAS =
            ResourceLocation.withDefaultNamespace("textures/atlas/chest.png");

    private static final Material SINGLE = material("bedrock");
    private static final Material LEFT = material("bedrock_left");
    private static final Material RIGHT = material("bedrock_right");

    private BedrockChestClientSetup() {
    }

    /**
     * For example, bedrock_left resolves to the sprite divinity:entity/chest/bedrock_left in the
     * chest atlas.
     */
    private static Material material(String name) {
        return new Material(CHEST_ATLAS, ResourceLocation.fromNamespaceAndPath("divinity",
                "entity/chest/" + name));
    }

    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference fits the provider shape, taking the renderer context for each
        // new renderer.
        event.registerBlockEntityRenderer(ModBlockEntities.BEDROCK_CHEST.get(), BedrockChestRenderer::new);
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // The item renderer is built on the first getCustomRenderer call rather than at
        // registration, and that single instance serves every later render of the item.
        event.registerItem(new IClientItemExtensions() {
            private BlockEntityWithoutLevelRenderer renderer;

            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                if (renderer == null) {
                    renderer = new ItemRenderer();
                }
                return renderer;
            }
        }, ModItems.BEDROCK_CHEST.get());
    }

    /**
     * Renders the bedrock chest with the vanilla chest model and the bedrock chest textures.
     */
    public static final class BedrockChestRenderer extends ChestRenderer<BedrockChestBlockEntity> {

        public BedrockChestRenderer(BlockEntityRendererProvider.Context context) {
            super(context);
        }

        @Override
        protected Material getMaterial(BedrockChestBlockEntity blockEntity, ChestType chestType) {
            // LEFT and RIGHT are the two halves of a double chest; every other chest type uses the
            // single texture.
            return switch (chestType) {
                case LEFT -> LEFT;
                case RIGHT -> RIGHT;
                default -> SINGLE;
            };
        }
    }

    /**
     * Renders the chest item through a template block entity, created on first use.
     */
    private static final class ItemRenderer extends BlockEntityWithoutLevelRenderer {
        private BedrockChestBlockEntity chest;

        ItemRenderer() {
            // The base renderer is given the running client's block-entity dispatcher and entity
            // models.
            super(Minecraft.getInstance().getBlockEntityRenderDispatcher(), Minecraft.getInstance().getEntityModels());
        }

        @Override
        public void renderByItem(ItemStack stack, ItemDisplayContext displayContext, PoseStack poseStack,
                                 MultiBufferSource buffer, int packedLight, int packedOverlay) {
            // One template block entity, at BlockPos.ZERO with the block's default state, is built
            // on the first render and reused for all stacks, so the stack itself does not change
            // what is drawn.
            if (chest == null) {
                chest = new BedrockChestBlockEntity(BlockPos.ZERO, ModBlocks.BEDROCK_CHEST.get().defaultBlockState());
            }
            Minecraft.getInstance().getBlockEntityRenderDispatcher().renderItem(chest, poseStack, buffer, packedLight, packedOverlay);
        }
    }
}
