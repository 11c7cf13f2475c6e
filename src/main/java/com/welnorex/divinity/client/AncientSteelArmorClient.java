package com.welnorex.divinity.client;

import com.welnorex.divinity.item.AncientSteelArmorItem;
import com.welnorex.divinity.registry.ModItems;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FastColor;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.PlayerModelPart;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client side of the Ancient Steel armour: custom outer and inner armour
 * models, hiding the parts that sit under a player's cape, and a pulsing
 * full-bright glow layer drawn over each worn piece.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AncientSteelArmorClient {

    /**
     * Both glow render types are built once, when the class loads.
     */
    private static final RenderType GLOW_OUTER = glow("textures/entity/ancient_steel_armor_layer_1_glow.png");
    private static final RenderType GLOW_INNER = glow("textures/entity/ancient_steel_armor_layer_2_glow.png");

    private static HumanoidModel<LivingEntity> outerModel;
    private static HumanoidModel<LivingEntity> innerModel;
    private static HumanoidModel<LivingEntity> outerGlow;
    private static HumanoidModel<LivingEntity> innerGlow;
    /**
     * Stays empty until the models are baked, so the cape loop below does nothing before then.
     */
    private static ModelPart[] underCape = new ModelPart[0];

    private AncientSteelArmorClient() {}

    /**
     * Bakes the armour and glow models from their layer definitions.
     */
    @SubscribeEvent
    public static void bakeModels(EntityRenderersEvent.AddLayers event) {
        HumanoidModel<LivingEntity> outer = new HumanoidModel<>(AncientSteelArmorLayers.outer());
        HumanoidModel<LivingEntity> glow = new HumanoidModel<>(AncientSteelArmorLayers.outerGlow());
        // Body parts that get hidden while a cape is drawn.
        List<ModelPart> back = new ArrayList<>();
        for (String name : AncientSteelArmorLayers.UNDER_CAPE) {
            // getChild throws if the name is missing, so every UNDER_CAPE name must exist on the
            // outer body. The glow body may lack any of them.
            back.add(outer.body.getChild(name));
            if (glow.body.hasChild(name)) {
                back.add(glow.body.getChild(name));
            }
        }
        // outerModel is assigned last. Until then modelFor returns null for every slot except
        // LEGS, which waits on innerModel. Callers fall back to the original model or skip the
        // glow.
        innerModel = new HumanoidModel<>(AncientSteelArmorLayers.inner());
        outerGlow = glow;
        innerGlow = new HumanoidModel<>(AncientSteelArmorLayers.innerGlow());
        underCape = back.toArray(new ModelPart[0]);
        outerModel = outer;
    }

    /**
     * Leggings use the inner model; every other slot the outer one.
     */
    public static HumanoidModel<LivingEntity> modelFor(EquipmentSlot slot) {
        // Returns null until bakeModels has run.
        return slot == EquipmentSlot.LEGS ? innerModel : outerModel;
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        event.registerItem(new IClientItemExtensions() {
            @Override
            public HumanoidModel<?> getHumanoidArmorModel(LivingEntity livingEntity, ItemStack stack,
                                                          EquipmentSlot equipmentSlot, HumanoidModel<?> original) {
                HumanoidModel<?> model = modelFor(equipmentSlot);
                if (model == null) {
                    return original;
                }
                // These parts are shared by every wearer and their visibility persists between
                // calls, so each chestplate render sets it again. It is hidden only when all four
                // cape conditions hold.
                if (equipmentSlot == EquipmentSlot.CHEST) {
                    // Hide the parts under the cape while the player's cape is rendered.
                    boolean cape = livingEntity instanceof AbstractClientPlayer player
                            && !player.isInvisible()
                            && player.isModelPartShown(PlayerModelPart.CAPE)
                            && player.getSkin().capeTexture() != null;
                    for (ModelPart part : underCape) {
                        part.visible = !cape;
                    }
                }
                return model;
            }
        }, ModItems.ANCIENT_STEEL_HELMET.get(), ModItems.ANCIENT_STEEL_CHESTPLATE.get(),
                ModItems.ANCIENT_STEEL_LEGGINGS.get(), ModItems.ANCIENT_STEEL_BOOTS.get());
    }

    /** Additively blended, unculled glow render type for one armour texture. */
    private static RenderType glow(String texture) {
        ResourceLocation tex = ResourceLocation.fromNamespaceAndPath("divinity", texture);
        // The texture's hash code gives each texture its own render type name. The state writes
        // colour only, with no depth, and uses additive blending.
        return ShaderPackFx.overlay(RenderType.create("ancient_steel_armor_glow_" + texture.hashCode(),
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(tex, false, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                        .createCompositeState(false)));
    }

    // Heartbeat envelope: two Gaussian bumps per beat, repeating every BEAT_TICKS ticks.
    private static final float BEAT_TICKS = 32.0F;
    private static final float FIRST = 0.10F;
    private static final float SECOND = 0.32F;
    private static final float WIDTH = 0.06F;

    /** One heartbeat every {@link #BEAT_TICKS} ticks. {@code t} in ticks. */
    public static float beat(float t) {
        // t is in ticks and is not bounded. The heart renderer's beat takes a fraction from 0 to 1
        // instead; the curve has the same shape.
        float phase = t / BEAT_TICKS;
        float first = round(phase - FIRST) / WIDTH;
        float second = round(phase - SECOND) / WIDTH;
        return Math.max(
                (float) Math.exp(-first * first),
                0.7F * (float) Math.exp(-second * second));
    }

    // Distance to the nearest whole number, so the envelope wraps every beat.
    private static float round(float value) {
        // The result lies in [-0.5, 0.5). For example, 1.85 gives 1.85 - floor(2.35) = -0.15, so
        // each bump comes back once per beat.
        return value - (float) Math.floor(value + 0.5F);
    }

    /**
     * Draws the pulsing glow layer over an Ancient Steel piece worn in
     * {@code slot}, posed like the armour model it covers.
     */
    public static void afterPiece(PoseStack pose, MultiBufferSource buffers, LivingEntity entity,
                                  EquipmentSlot slot, float ageInTicks) {
        ItemStack stack = entity.getItemBySlot(slot);
        HumanoidModel<LivingEntity> model = modelFor(slot);
        HumanoidModel<LivingEntity> glow = slot == EquipmentSlot.LEGS ? innerGlow : outerGlow;
        // Skips the piece if it is not Ancient Steel, if it belongs to another slot, or if the
        // models are not baked yet.
        if (model == null || glow == null
                || !(stack.getItem() instanceof AncientSteelArmorItem armor)
                || armor.getEquipmentSlot() != slot) {
            return;
        }
        // This copies pose and part angles but not part visibility, which is why visibility is
        // copied separately below.
        model.copyPropertiesTo(glow);
        // Match the armour model's part visibility.
        glow.head.visible = model.head.visible;
        glow.hat.visible = model.hat.visible;
        glow.body.visible = model.body.visible;
        glow.rightArm.visible = model.rightArm.visible;
        glow.leftArm.visible = model.leftArm.visible;
        glow.rightLeg.visible = model.rightLeg.visible;
        glow.leftLeg.visible = model.leftLeg.visible;

        // Per-wearer phase, so different wearers don't pulse in sync.
        float t = ageInTicks + (entity.getId() % 97) * 0.41F;
        // Pulse runs from 0.3 at rest to 1.0 at the first peak.
        float pulse = Mth.clamp(0.30F + 0.70F * beat(t), 0F, 1F);
        // The pulse drives the alpha.
        int colour = FastColor.ARGB32.colorFromFloat(pulse, 1F, 1F, 1F);
        glow.renderToBuffer(pose, buffers.getBuffer(
                        slot == EquipmentSlot.LEGS ? GLOW_INNER : GLOW_OUTER),
                LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, colour);
    }
}
