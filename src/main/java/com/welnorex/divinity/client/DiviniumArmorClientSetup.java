/*
 * Wires the Divinium armour into the client: it registers two armour model layers, bakes them into
 * humanoid models when entity layers are added, loads the armour data at that same point, gives
 * each effect render type its own buffer, and swaps the baked models in for all four Divinium
 * items. The models live in static fields filled by bakeModels, so until that event has run the
 * item extension falls back to the original model.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.registry.ModItems;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Registers the two Divinium armour model layers and the render buffers of
 * {@link DiviniumArmorEffects}, and binds the armour models to the Divinium
 * items.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class DiviniumArmorClientSetup {

    public static final ModelLayerLocation OUTER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("divinity", "divinium_armor"), "outer");
    public static final ModelLayerLocation INNER = new ModelLayerLocation(
            ResourceLocation.fromNamespaceAndPath("divinity", "divinium_armor"), "inner");

    private static HumanoidModel<LivingEntity> outerModel;
    private static HumanoidModel<LivingEntity> innerModel;

    private DiviniumArmorClientSetup() {
    }

    @SubscribeEvent
    public static void registerLayers(final EntityRenderersEvent.RegisterLayerDefinitions event) {
        // Both layers share one location and differ only by layer name; they must be registered
        // here before bakeModels can bake them.
        event.registerLayerDefinition(OUTER, DiviniumArmorLayers::outer);
        event.registerLayerDefinition(INNER, DiviniumArmorLayers::inner);
    }

    @SubscribeEvent
    public static void bakeModels(final EntityRenderersEvent.AddLayers event) {
        // Each time this event fires the models are rebuilt and the fields replaced, so callers
        // should fetch them through modelFor rather than keep a reference.
        outerModel = new HumanoidModel<>(event.getEntityModels().bakeLayer(OUTER));
        innerModel = new HumanoidModel<>(event.getEntityModels().bakeLayer(INNER));
        //The armour data loads together with the models.
        DiviniumArmorData.load(Minecraft.getInstance().getResourceManager());
    }

    //Gives every render type of the armour effects its own buffer.
    @SubscribeEvent
    public static void registerRenderBuffers(final RegisterRenderBuffersEvent event) {
        // A render type left out of renderTypes gets no dedicated buffer from this loop.
        for (final var type : DiviniumArmorEffects.renderTypes()) {
            event.registerRenderBuffer(type);
        }
    }

    /** The model to substitute for {@code slot}, or {@code null} to use the default. */
    public static HumanoidModel<LivingEntity> modelFor(EquipmentSlot slot) {
        // Leggings use the inner model; every other slot, hands included, gets the outer one, and
        // either is null before bakeModels has run.
        return slot == EquipmentSlot.LEGS ? innerModel : outerModel;
    }

    /** Whether {@code stack} is a piece of the Divinium set. */
    public static boolean isDivinium(final ItemStack stack) {
        return stack.is(ModItems.DIVINIUM_HELMET.get()) || stack.is(ModItems.DIVINIUM_CHESTPLATE.get())
                || stack.is(ModItems.DIVINIUM_LEGGINGS.get()) || stack.is(ModItems.DIVINIUM_BOOTS.get());
    }

    @SubscribeEvent
    public static void registerClientExtensions(final RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity living, ItemStack stack,
                                                          EquipmentSlot slot, HumanoidModel<?> original) {
                // Falls back to the original model when the baked one is not ready yet.
                HumanoidModel<?> model = modelFor(slot);
                return model != null ? model : original;
            }
        }, ModItems.DIVINIUM_HELMET.get(), ModItems.DIVINIUM_CHESTPLATE.get(),
                ModItems.DIVINIUM_LEGGINGS.get(), ModItems.DIVINIUM_BOOTS.get());
    }
}
