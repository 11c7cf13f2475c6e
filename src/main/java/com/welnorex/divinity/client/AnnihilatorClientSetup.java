package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.registry.ModItems;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.extensions.common.IClientItemExtensions;
import net.neoforged.neoforge.client.extensions.common.RegisterClientExtensionsEvent;

/**
 * Client setup for the annihilator: its extra models, the item renderer
 * {@link AnnihilatorItemRenderer}, arm poses and the first-person hand transform.
 */
@EventBusSubscriber(modid = "divinity", bus = EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class AnnihilatorClientSetup {

    private AnnihilatorClientSetup() {
    }

    @SubscribeEvent
    public static void registerModels(ModelEvent.RegisterAdditional event) {
        // Models nothing references by item/blockstate must be registered by hand,
        // or they are unknown at bake time.
        event.register(AnnihilatorVisuals.BODY_MODEL);
        event.register(AnnihilatorVisuals.ICON_MODEL);
        event.register(AnnihilatorVisuals.GEM_MODEL);
        // The cannon's rings, each spun separately by its renderer.
        for (ModelResourceLocation ring : AnnihilatorVisuals.RING_MODELS) {
            event.register(ring);
        }
    }

    @SubscribeEvent
    public static void registerClientExtensions(RegisterClientExtensionsEvent event) {
        // This applies only to DIVINIUM_ANNIHILATOR.
        event.registerItem(new IClientItemExtensions() {
            @Override
            public BlockEntityWithoutLevelRenderer getCustomRenderer() {
                return AnnihilatorItemRenderer.get();
            }

            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // A single gun in use is held like a bow; dual-wielding keeps the
                // plain item pose.
                if (!dualWielding(entity) && entity.isUsingItem() && entity.getUseItem() == stack) {
                    return HumanoidModel.ArmPose.BOW_AND_ARROW;
                }
                return HumanoidModel.ArmPose.ITEM;
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack, LocalPlayer player, HumanoidArm arm,
                                                   ItemStack stack, float partialTick, float equipProcess,
                                                   float swingProcess) {
                applyFirstPerson(poseStack, player, arm, stack, partialTick, equipProcess, swingProcess);
                // Returning true replaces the default first-person hand transform with the one
                // above.
                return true;
            }
        }, ModItems.DIVINIUM_ANNIHILATOR.get());
    }

    /** True when both hands hold an annihilator. */
    public static boolean dualWielding(LivingEntity entity) {
        return AnnihilatorFiring.isAnnihilator(entity.getMainHandItem())
                && AnnihilatorFiring.isAnnihilator(entity.getOffhandItem());
    }

    /**
     * First-person hand transform: blends a hip pose into an aim pose (with separate
     * poses when dual-wielding), then adds idle sway, charge jitter, laser shake,
     * recoil and the swing.
     */
    private static void applyFirstPerson(PoseStack poseStack, LocalPlayer player, HumanoidArm arm,
                                         ItemStack stack, float partialTick, float equip, float swing) {
        // A sign of +1 for the right arm and -1 for the left mirrors x, the sway and the yaw.
        int i = arm == HumanoidArm.RIGHT ? 1 : -1;
        // Comparing against getMainArm maps the arm to a hand correctly for left-handed players
        // too.
        InteractionHand hand = arm == player.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        boolean dual = dualWielding(player);
        AnnihilatorVisuals.UseState use = AnnihilatorVisuals.UseState.of(player, hand, stack, partialTick);

        // aim runs from 0 (hip) to 1 (aimed); hip is its complement.
        float aim = ClientAnnihilatorPoses.aimBlend(player, hand, use, partialTick);
        float hip = 1 - aim;
        float t = AnnihilatorVisuals.time();

        float x, y, z, yaw, pitch;
        if (dual) {
            // Linear blend: for example, single-wield at aim 0.5 gives x = 0.21 + 0.035 = 0.245.
            x = 0.48f * hip + 0.27f * aim;
            y = -0.47f * hip - 0.40f * aim;
            z = -0.82f * hip - 0.70f * aim;
            yaw = 12f * hip + 3f * aim;
            pitch = -7f * hip;
        } else {
            x = 0.42f * hip + 0.07f * aim;
            y = -0.46f * hip - 0.39f * aim;
            z = -0.80f * hip - 0.62f * aim;
            yaw = 11f * hip + 0.5f * aim;
            pitch = -8f * hip + 0.5f * aim;
        }

        // A faint idle sway, fading out as the gun is aimed.
        y += 0.007f * Mth.sin(t * 0.07f) * hip;
        x += 0.004f * Mth.sin(t * 0.045f) * hip * i;
        pitch += 0.8f * Mth.sin(t * 0.07f + 0.6f) * hip;

        // Base position, mirrored for the left arm; equip progress lowers the gun.
        poseStack.translate(i * x, y + equip * -0.6f, z);

        float kickBack = 0f;
        float kickUp = 0f;

        // Blaster: a short kick for a few ticks after each bolt.
        if (use.mode() == AnnihilatorMode.BLASTER && use.sinceBolt() >= 0) {
            // Linear over 3 ticks. For example, sinceBolt 1 plus partial 0.5 gives k = 0.5: 0.0225
            // back and 1.75° up. A negative sinceBolt means no bolt, so no kick.
            float k = Math.max(0f, 1f - (use.sinceBolt() + partialTick) / 3f);
            kickBack += 0.045f * k;
            kickUp += 3.5f * k;
        }

        // Charged-shot recoil.
        float heavy = ClientAnnihilatorFx.recoil(player, hand, partialTick);
        // Adds on top of any blaster kick.
        if (heavy > 0f) {
            kickBack += 0.24f * heavy;
            kickUp += 18f * heavy;
        }

        // Charging or ready: a jitter and push-back that grow with the charge, calmer
        // once ready. Otherwise a held laser shakes the gun, more in overdrive.
        if (use.charging() || use.ready()) {
            float c = use.charge();
            // For example, CHARGED at full charge gives 0.009; once ready, that drops to 0.00315.
            float r = (use.mode() == AnnihilatorMode.CHARGED ? 0.009f : 0.005f) * c
                    * (use.ready() ? 0.35f : 1f);
            poseStack.translate(
                    Mth.sin(t * 9.1f) * r,
                    Mth.sin(t * 11.3f) * r,
                    (use.mode() == AnnihilatorMode.CHARGED ? 0.04f : 0.02f) * c);
        } else if (use.firing() && use.mode() == AnnihilatorMode.LASER) {
            float r = use.overdrive() ? 0.012f : 0.007f;
            poseStack.translate(Mth.sin(t * 5.3f) * r * 0.6f, Mth.sin(t * 7.1f) * r * 0.5f,
                    (0.5f + 0.5f * Mth.sin(t * 3.7f)) * r * 1.6f);
        }

        // Translating before the rotations keeps the push straight back along the view, not along
        // the turned gun.
        poseStack.translate(0f, 0f, kickBack);               // recoil (before the turn)
        poseStack.mulPose(Axis.YP.rotationDegrees(i * yaw));
        poseStack.mulPose(Axis.XP.rotationDegrees(pitch + kickUp));   // recoil climbs

        if (swing > 0f) {
            // This is 0 at the start and end of the swing and peaks at swing 0.25.
            float sw = Mth.sin(Mth.sqrt(swing) * Mth.PI);    // the gun thrust out and back
            poseStack.translate(0f, -0.05f * sw, 0.06f * sw);
            poseStack.mulPose(Axis.XP.rotationDegrees(-10f * sw));
        }
    }
}
