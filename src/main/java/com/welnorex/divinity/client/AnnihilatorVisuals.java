/*
 * Decides how the Annihilator looks in each display context and draws it. UseState turns the
 * holder's current item use into mode, charge, firing and bolt timing; render draws only the icon
 * in the GUI, and otherwise the body, the rings turned by spinFor, the gem pairs and then the
 * additive glow from renderGlow on top, finally passing the muzzle position to the beam renderer
 * for players. Ring angles persist between frames in a static map keyed by holder id and hand,
 * advanced by the clock from time().
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorFiring;
import com.welnorex.divinity.annihilator.AnnihilatorLevel;
import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.annihilator.AnnihilatorStats;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

/**
 * The Annihilator's look in every display context: a flat icon in the GUI, otherwise the
 * body, three spinning rings, the socketed gems and the additive glow effects.
 */
public final class AnnihilatorVisuals {
    /**
     * Standalone model locations, looked up from the model manager on every render rather than
     * cached as baked models.
     */
    public static final ModelResourceLocation BODY_MODEL = standalone("item/divinium_annihilator_body");
    public static final ModelResourceLocation GEM_MODEL = standalone("item/divinium_annihilator_gem");
    public static final ModelResourceLocation[] RING_MODELS = {
            standalone("item/divinium_annihilator_ring_0"),
            standalone("item/divinium_annihilator_ring_1"),
            standalone("item/divinium_annihilator_ring_2"),
    };
    /** Model used for the GUI icon. */
    public static final ModelResourceLocation ICON_MODEL = standalone("item/divinium_annihilator_icon");

    /**
     * Wraps a path in the "divinity" namespace as a standalone model location.
     */
    private static ModelResourceLocation standalone(String path) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("divinity", path));
    }

    /** Render type shared by the body, the rings and the gems. */
    private static final RenderType BODY_TYPE = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    /**
     * Opaque white, used for the hot cores of flares and stars.
     */
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    /**
     * Fixed overdrive colour that replaces the mode colour whatever the mode.
     */
    private static final DivineFxGeo.Rgba OVERDRIVE = DivineFxGeo.Rgba.rgb(0xFFE6A0, 1f);
    /** Ring angles plus last update time, per holder and hand. */
    private static final Map<Long, float[]> SPIN = new HashMap<>();

    private AnnihilatorVisuals() {
    }

    /** The mode's colour, or the overdrive colour while overdriven. */
    public static DivineFxGeo.Rgba modeColor(AnnihilatorMode mode, boolean overdrive) {
        // Otherwise the mode's packed RGB colour at full alpha.
        return overdrive ? OVERDRIVE : DivineFxGeo.Rgba.rgb(mode.color(), 1f);
    }

    /**
     * What the wielder is doing with the weapon, expressed in animation terms.
     * Without a using holder this is the idle state.
     */
    public record UseState(AnnihilatorMode mode, int level, boolean active, float charge,
                           int firingTicks, boolean overdrive, int sinceBolt, float elapsed) {
        /**
         * firingTicks is -1 when not firing; 0 and up count ticks since firing began.
         */
        public boolean firing() {
            return firingTicks >= 0;
        }

        /**
         * Only Charged mode becomes ready, and only while active at full charge.
         */
        public boolean ready() {
            return active && charge >= 1f && mode == AnnihilatorMode.CHARGED;
        }

        /**
         * Blaster is excluded because its charge is only barrel spin-up; true strictly between 0
         * and 1, never while firing.
         */
        public boolean charging() {
            return active && mode != AnnihilatorMode.BLASTER && !firing() && charge > 0f && charge < 1f;
        }

        /**
         * Inactive, zero charge, with firingTicks and sinceBolt both -1 meaning none.
         */
        public static UseState idle(ItemStack stack) {
            return new UseState(AnnihilatorMode.of(stack), AnnihilatorLevel.get(stack), false, 0f, -1, false, -1, 0f);
        }

        /**
         * Idle unless the holder is using an Annihilator and the hand being drawn also holds one;
         * mode and level come from the drawn stack, so a second Annihilator in the other hand
         * animates alongside the used one.
         */
        public static UseState of(LivingEntity holder, InteractionHand hand, ItemStack stack, float partialTick) {
            if (holder == null || hand == null || !holder.isUsingItem()
                    || !AnnihilatorFiring.isAnnihilator(holder.getUseItem())
                    || !AnnihilatorFiring.isAnnihilator(holder.getItemInHand(hand))) {
                return idle(stack);
            }
            // True when the drawn hand is not the hand actually in use.
            boolean companion = holder.getUsedItemHand() != hand;
            AnnihilatorMode mode = AnnihilatorMode.of(stack);
            int level = AnnihilatorLevel.get(stack);
            int ticks = holder.getTicksUsingItem();
            // Whole use ticks plus the partial tick, e.g. 12 ticks at partial 0.4 gives 12.4.
            float elapsed = ticks + partialTick;
            return switch (mode) {
                // Charge fraction until elapsed reaches the level's laser charge time; e.g. charge
                // time 20 and elapsed 10.5 give 0.525, not firing.
                case LASER -> {
                    int charge = AnnihilatorStats.laserCharge(level);
                    if (elapsed < charge) {
                        yield new UseState(mode, level, true,
                                Mth.clamp(elapsed / charge, 0f, 1f), -1, false, -1, elapsed);
                    }
                    // Whole ticks past the charge time, e.g. elapsed 27.3 with charge 20 gives
                    // firing 7; overdrive is decided from level and these ticks.
                    int firing = (int) (elapsed - charge);
                    yield new UseState(mode, level, true, 1f, firing,
                            AnnihilatorStats.overdriven(level, firing), -1, elapsed);
                }
                case BLASTER -> {
                    // the hand that isn't using the item fires offset from the using one
                    int offset = companion ? 5 : 0;
                    // Three ticks of spin-up come first; e.g. at 4 ticks the used hand gives 1
                    // (firing) and the companion gives -4 (not yet).
                    int firing = ticks - 3 - offset;
                    // Spin-up reaches 1 after three ticks and is reported as the charge.
                    float spin = Mth.clamp(elapsed / 3f, 0f, 1f);
                    yield new UseState(mode, level, true, spin,
                            firing >= 0 ? firing : -1, false,
                            AnnihilatorStats.ticksSinceBolt(ticks, level, offset), elapsed);
                }
                // Every other mode, Charged included, only charges toward the level's charged time
                // and never reports firing.
                default -> {
                    // Clamped, so holding past the charge time stays at 1.
                    float k = Mth.clamp(elapsed / AnnihilatorStats.chargedCharge(level), 0f, 1f);
                    yield new UseState(mode, level, true, k, -1, false, -1, elapsed);
                }
            };
        }
    }

    /** The hand a hand display context represents for the holder, if any. */
    public static InteractionHand handOf(LivingEntity holder, ItemDisplayContext context) {
        // No holder means no hand.
        if (holder == null) return null;
        // Only the four hand contexts map to an arm; GUI, ground, head and fixed contexts give
        // null.
        HumanoidArm arm = switch (context) {
            case FIRST_PERSON_RIGHT_HAND, THIRD_PERSON_RIGHT_HAND -> HumanoidArm.RIGHT;
            case FIRST_PERSON_LEFT_HAND, THIRD_PERSON_LEFT_HAND -> HumanoidArm.LEFT;
            default -> null;
        };
        if (arm == null) return null;
        // Converts the physical arm into a hand through the holder's main arm, so for a
        // left-handed holder the left arm is the main hand.
        return arm == holder.getMainArm() ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    /** Animation clock in ticks: the level's game time, or wall-clock time without a level. */
    public static float time() {
        // Shared clock for ring spin and glow animation.
        Minecraft mc = Minecraft.getInstance();
        @SuppressWarnings("deprecation")
        float pt = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Without a level, milliseconds divided by 50 give 20 ticks per second, matching game
        // ticks.
        long gt = mc.level != null ? mc.level.getGameTime() : System.currentTimeMillis() / 50L;
        // Wrapping at 72000 ticks keeps the float small enough to hold its fractional part; at the
        // wrap the clock jumps backwards.
        return (gt % 72000L) + pt;
    }

    /**
     * Draws the weapon for one display context. In the GUI only the icon model is drawn;
     * elsewhere the body, rings, gems and glow, and the muzzle position is captured for a
     * player holding it.
     */
    public static void render(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                              MultiBufferSource buffers, int light, int overlay,
                              LivingEntity holder, InteractionHand hand, UseState use) {
        Minecraft mc = Minecraft.getInstance();
        // The GUI draws only the flat icon on the translucent block sheet, with glint when the
        // stack has foil, and returns before any spin state or muzzle capture.
        if (context == ItemDisplayContext.GUI) {
            BakedModel icon = mc.getModelManager().getModel(ICON_MODEL);
            VertexConsumer flat = ItemRenderer.getFoilBufferDirect(
                    buffers, Sheets.translucentCullBlockSheet(), true, stack.hasFoil());
            mc.getItemRenderer().renderModelLists(icon, stack, light, overlay, pose, flat);
            return;
        }
        // Read once so the rings and glow in this draw share one time value.
        float time = time();
        DivineFxGeo.Rgba color = modeColor(use.mode(), use.overdrive());
        ItemRenderer items = mc.getItemRenderer();

        // --- body ---
        BakedModel body = mc.getModelManager().getModel(BODY_MODEL);
        // Body uses the shared cutout render type and keeps the stack's glint.
        items.renderModelLists(body, stack, light, overlay, pose,
                ItemRenderer.getFoilBufferDirect(buffers, BODY_TYPE, true, stack.hasFoil()));

        // --- rings, each spun about the barrel axis at its own angle ---
        float[] spin = spinFor(holder, hand, use, time);
        // Each ring is moved to its centre on the barrel axis (x 0.5 is 8 px) at its RING_Z, then
        // turned about Z, so the ring model is drawn with its origin at that centre; rings never
        // get glint.
        BakedModel[] rings = new BakedModel[3];
        for (int i = 0; i < 3; i++) {
            rings[i] = mc.getModelManager().getModel(RING_MODELS[i]);
            pose.pushPose();
            pose.translate(0.5f, AnnihilatorGeometry.AXIS_Y / 16f, AnnihilatorGeometry.RING_Z[i] / 16f);
            pose.mulPose(Axis.ZP.rotation(spin[i]));
            items.renderModelLists(rings[i], stack, light, overlay, pose,
                    ItemRenderer.getFoilBufferDirect(buffers, BODY_TYPE, true, false));
            pose.popPose();
        }

        // --- gems: one pair per two lit sockets, mirrored on both sides, full bright ---
        int pairs = AnnihilatorLevel.litSockets(stack) / 2;
        if (pairs > 0) {
            BakedModel gem = mc.getModelManager().getModel(GEM_MODEL);
            VertexConsumer gems = ItemRenderer.getFoilBufferDirect(buffers, BODY_TYPE, true, false);
            for (int i = 0; i < pairs; i++) {
                for (int side = -1; side <= 1; side += 2) {
                    pose.pushPose();
                    // x is 8 ± 3.42 px, i.e. 4.58 or 11.42, converted to block units.
                    pose.translate((8f + side * AnnihilatorGeometry.SOCKET_X) / 16f,
                            AnnihilatorGeometry.AXIS_Y / 16f, AnnihilatorGeometry.SOCKET_Z[i] / 16f);
                    // The negative-side copy is turned half a turn about Y so the two copies face
                    // opposite ways.
                    if (side < 0) pose.mulPose(Axis.YP.rotationDegrees(180f));
                    // 0xF000F0 is full block and sky light, so gems stay bright whatever the world
                    // lighting.
                    items.renderModelLists(gem, stack, 0xF000F0, overlay, pose, gems);
                    pose.popPose();
                }
            }
        }

        // --- everything past here works in model pixels ---
        pose.pushPose();
        // Scaling by 1/16 lets the glow code use the geometry constants directly as pixel
        // coordinates.
        pose.scale(1f / 16, 1f / 16, 1f / 16);
        Matrix4f m = pose.last().pose();
        // Camera left and up vectors go to DivineFxGeo together with the pose matrix.
        Vector3f left = mc.gameRenderer.getMainCamera().getLeftVector();
        Vector3f up = mc.gameRenderer.getMainCamera().getUpVector();
        DivineFxGeo g = DivineFxGeo.inPose(buffers.getBuffer(DivinityRenderTypes.rays()), m, left, up);
        renderGlow(g, time, color, use);
        // The muzzle is captured only for a player whose hand was resolved, so mob holders and
        // holderless contexts skip it.
        if (holder instanceof Player player && hand != null) {
            // the muzzle in the current pose, where the beam starts
            var tip = m.transform(new Vector4f(
                    AnnihilatorGeometry.AXIS_X, AnnihilatorGeometry.AXIS_Y, AnnihilatorGeometry.MUZZLE_Z, 1f));
            AnnihilatorBeamRenderer.captureMuzzle(player, hand, context,
                    new Vec3(tip.x(), tip.y(), tip.z()));
        }
        // Restores the pose pushed before the pixel scaling.
        pose.popPose();
    }

    /**
     * Advances and returns the ring angles for a holder and hand; the fourth entry holds the
     * time of the last update. Speeds are in radians per tick.
     */
    private static float[] spinFor(LivingEntity holder, InteractionHand hand, UseState use, float time) {
        // id*2 plus one bit for the off hand gives each entity's two hands separate entries; every
        // holderless render shares the Long.MIN_VALUE entry.
        long key = holder == null ? Long.MIN_VALUE
                : (long) holder.getId() * 2 + (hand == InteractionHand.OFF_HAND ? 1 : 0);
        // A new entry starts at angle zero with its time set to now, so its first step is zero.
        float[] state = SPIN.computeIfAbsent(key, k -> new float[]{0f, 0f, 0f, time});
        // Step capped at two ticks; a large backwards jump of the clock stops the step.
        float dt = Mth.clamp(time - state[3], 0f, 2f);
        if (time < state[3] - 100f) dt = 0f;
        state[3] = time;
        float speed;
        if (use.firing()) {
            // Firing speeds: Blaster 1.1, overdriven 0.95, otherwise 0.7 rad per tick.
            speed = use.mode() == AnnihilatorMode.BLASTER ? 1.1f : use.overdrive() ? 0.95f : 0.7f;
        } else if (use.active()) {
            // speed grows with the square of the charge
            speed = 0.04f + (use.mode() == AnnihilatorMode.CHARGED ? 1f : 0.6f) * use.charge() * use.charge();
        } else {
            speed = 0.04f;
        }
        // The middle ring turns the other way at 1.25 times, the last at 1.55 times the speed.
        state[0] += dt * speed;
        state[1] -= dt * speed * 1.25f;
        state[2] += dt * speed * 1.55f;
        // keep the angles within one turn
        for (int i = 0; i < 3; i++) state[i] = (float) (state[i] % (2 * Math.PI));
        // Past 64 entries the whole map is dropped and every angle restarts at zero; the array
        // returned here stays usable for this frame.
        if (SPIN.size() > 64) SPIN.clear();
        return state;
    }

    /**
     * Glow effects in model pixels: the scope lens, pulses along the barrel channel, vents and
     * ring halos while charging, and the emitter and muzzle effects of the current mode.
     */
    private static void renderGlow(DivineFxGeo g, float time, DivineFxGeo.Rgba color, UseState use) {
        // Full strength while firing, the use charge while active, zero when idle.
        float charge = use.firing() ? 1f : use.active() ? use.charge() : 0f;
        // Slow breathing between 0.3 and 1.0, one cycle about every 52 ticks.
        float breathe = 0.65f + 0.35f * Mth.sin(time * 0.12f);
        final Vec3 lensFront = new Vec3(8, AnnihilatorGeometry.SCOPE_Y, AnnihilatorGeometry.LENS_FRONT_Z);
        final Vec3 lensBack = new Vec3(8, AnnihilatorGeometry.SCOPE_Y, AnnihilatorGeometry.LENS_BACK_Z);
        final Vec3 emitter = new Vec3(8, AnnihilatorGeometry.AXIS_Y, AnnihilatorGeometry.EMITTER_Z);
        // Muzzle effects sit 0.3 px behind the muzzle face.
        final Vec3 muzzle = new Vec3(8, AnnihilatorGeometry.AXIS_Y, AnnihilatorGeometry.MUZZLE_Z + 0.3);
        DivineFxGeo.Rgba bright = color.mix(WHITE, 0.35f);
        // Charged mode while active draws larger emitter effects and the closing ring.
        boolean heavy = use.mode() == AnnihilatorMode.CHARGED && use.active();

        // --- scope lens, brighter with charge; pulses travelling along the channel ---
        g.flare(lensFront, 1.5 + 0.8 * charge, color.alpha(0.25f * breathe + 0.3f * charge));
        g.flare(lensFront, 0.6, WHITE.alpha(0.35f + 0.35f * charge));
        g.flare(lensBack, 0.9, color.alpha(0.2f * breathe + 0.2f * charge));
        // Pulses are spread evenly by phase k/pulses: two when idle or charging, four while
        // firing.
        int pulses = use.firing() ? 4 : 2;
        float speed = use.firing() ? 0.22f : 0.03f + 0.12f * charge;
        DivineFxGeo.Rgba pulseColor = bright.alpha(0.55f * (0.3f + 0.7f * charge));
        for (int k = 0; k < pulses; k++) {
            // Phase in [0, 1) along the channel; time is never negative, so the remainder is too.
            float u = (time * speed + (float) k / pulses) % 1f;
            // Pulses travel from BARREL_BACK (-0.4) to -9.0, the channel's length of 8.6 px, e.g.
            // u 0.5 gives z -4.7.
            double z = AnnihilatorGeometry.BARREL_BACK - 8.6f * u;
            g.flare(new Vec3(AnnihilatorGeometry.AXIS_X, AnnihilatorGeometry.AXIS_Y + AnnihilatorGeometry.CHANNEL, z), 0.8, pulseColor);    // top
            g.flare(new Vec3(AnnihilatorGeometry.AXIS_X + AnnihilatorGeometry.CHANNEL, AnnihilatorGeometry.AXIS_Y, z), 0.8, pulseColor);    // +x
            g.flare(new Vec3(AnnihilatorGeometry.AXIS_X - AnnihilatorGeometry.CHANNEL, AnnihilatorGeometry.AXIS_Y, z), 0.8, pulseColor);    // -x
        }
        // while charged: glowing side vents and a halo around each ring
        if (charge > 0f) {
            // Vents at z 1.9, 3.3 and 4.7 on both sides, six flares in all.
            for (int side = -1; side <= 1; side += 2) for (float vz = 1.9f; vz < 5f; vz += 1.4f) {
                g.flare(new Vec3(AnnihilatorGeometry.AXIS_X + side * AnnihilatorGeometry.VENT_X, AnnihilatorGeometry.VENT_Y, vz), 1.0, color.alpha(0.35f * charge));
            }
            // Halos sit 0.3 px outside each ring's radius, facing along the barrel.
            for (int i = 0; i < 3; i++) {
                g.softRing(new Vec3(AnnihilatorGeometry.AXIS_X, AnnihilatorGeometry.AXIS_Y, AnnihilatorGeometry.RING_Z[i]),
                        new Vec3(0, 0, 1), AnnihilatorGeometry.RING_R + 0.3, 0.4, bright.alpha(0.5f * charge), 32);
            }
        }
        // Blaster keeps a steady emitter glow and flashes the muzzle only on the bolt tick (full)
        // and the tick after (0.45), then returns before the charge effects.
        if (use.mode() == AnnihilatorMode.BLASTER) {
            g.flare(emitter, 1.6, color.alpha(0.25f + 0.25f * charge));
            if (use.sinceBolt() >= 0 && use.sinceBolt() <= 1) {
                float f = use.sinceBolt() == 0 ? 1f : 0.45f;
                g.flare(muzzle, 3.4 * f, color.alpha(0.6f * f));
                g.flare(muzzle, 1.3 * f, WHITE.alpha(0.95f * f));
                g.star(muzzle, 5.0 * f, 0.14, time * 0.7, WHITE.alpha(0.7f * f));
            }
            return;
        }
        // Only Laser reaches here while firing, since Blaster returned above and Charged never
        // reports firing.
        if (use.firing()) {
            float flicker = 0.85f + 0.15f * Mth.sin(time * 2.7f);
            // Flicker swings between 0.7 and 1.0, e.g. overdrive radius 3.4 ranges from 2.38 to
            // 3.4.
            double r = (use.overdrive() ? 3.4 : 2.6) * flicker;
            g.flare(muzzle, r * 2.2, color.alpha(0.55f));
            g.flare(muzzle, r, WHITE.alpha(0.95f));
            g.star(muzzle, r * 3.0, r * 0.12, time * 0.2, WHITE.alpha(0.7f));
        } else if (charge > 0f) {
            double scale = heavy ? 1.6 : 1.0;
            // Grows with the square of the charge, e.g. Laser at 0.5 gives 0.4 + 0.5 = 0.9 px,
            // Charged at 0.5 gives 1.44.
            double r = (0.4 + 2.0 * charge * charge) * scale;
            g.flare(emitter, r * 2.4, color.alpha(0.45f * charge));
            g.fieldSphere(emitter, r, color.alpha(0.15f * charge), bright.alpha(0.9f * charge), 6, 12, time * 0.3);
            g.flare(emitter, r * 0.7, WHITE.alpha(0.9f * charge));
            if (use.ready()) g.star(emitter, r * 3.2, 0.12, time * 0.25, WHITE.alpha(0.6f + 0.3f * Mth.sin(time * 0.8f)));
            // bolts from the claws into the emitter
            RandomSource random = RandomSource.create((long) java.lang.Math.floor(time / 2f) * 4111L);
            for (int k = 0; k < 4; k++) {
                // Four claws a quarter turn apart, each jittered by up to 0.6 rad.
                double a = k * java.lang.Math.PI * 0.5 + random.nextDouble() * 0.6;
                Vec3 claw = new Vec3(AnnihilatorGeometry.AXIS_X + java.lang.Math.cos(a) * AnnihilatorGeometry.CLAW_R, AnnihilatorGeometry.AXIS_Y + java.lang.Math.sin(a) * AnnihilatorGeometry.CLAW_R, AnnihilatorGeometry.CLAW_Z);
                // Each claw fires with chance 0.35 + 0.6 × charge, about 0.95 at full charge.
                if (random.nextFloat() < 0.35f + 0.6f * charge) {
                    g.bolt(claw, emitter, 0.08, 4, 0.7, random, WHITE.alpha(0.8f * charge), color.alpha(0.50f * charge), 0);
                }
            }
            if (heavy) {
                // Shrinks from 6.2 px at zero charge to 2.2 px, where it stays once ready.
                double ringR = use.ready() ? 2.2 : 2.2 + 4.0 * (1.0 - charge); // shrinks as the charge completes
                g.softRing(emitter, new Vec3(0, 0, 1), ringR, 0.35, bright.alpha(0.7f * charge), 40);
                if (use.ready()) g.flare(emitter, 4.5, color.alpha(0.35f + 0.15f * Mth.sin(time * 0.6f)));
            }
        } else {
            // With no charge only a faint breathing glow stays on the emitter.
            g.flare(emitter, 1.4, color.alpha(0.2f * breathe));
        }
    }
}
