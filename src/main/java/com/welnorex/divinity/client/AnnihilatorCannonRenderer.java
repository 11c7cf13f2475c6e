package com.welnorex.divinity.client;

import com.welnorex.divinity.annihilator.AnnihilatorMode;
import com.welnorex.divinity.annihilator.CannonAim;
import com.welnorex.divinity.annihilator.CannonControls;
import com.welnorex.divinity.block.AnnihilatorCannonBlock;
import com.welnorex.divinity.block.entity.AnnihilatorCannonBlockEntity;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Renders the annihilator cannon block: the control faces, and on the facing side a
 * turret that yaws, a gun that pitches and recoils, three spinning rings and the
 * charge and shot glow. Yaw and pitch are interpolated with {@code partialTick}.
 */
public final class AnnihilatorCannonRenderer implements BlockEntityRenderer<AnnihilatorCannonBlockEntity> {

    /** Turrets and guns per form, indexed {@code form - 1}. */
    public static final ModelResourceLocation[] TURRETS = forms("block/annihilator_cannon_turret");
    /**
     * Both arrays hold five entries, so cannon.form() must be 1 to 5. Any other form throws when
     * it is used as an index below.
     */
    public static final ModelResourceLocation[] GUNS = forms("block/annihilator_cannon_gun");

    /** The mode buttons, with unlit/lit faces as separate models. */
    public static final ModelResourceLocation[] BUTTONS = buttons("");
    /**
     * Three buttons, where index i is the mode whose ordinal is i. A mode with ordinal 3 or more
     * lights no button.
     */
    public static final ModelResourceLocation[] BUTTONS_LIT = buttons("_lit");

    private static final RenderType SOLID = RenderType.entityCutout(InventoryMenu.BLOCK_ATLAS);
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 255f / 255f);

    /**
     * These pivot values are in pixels, because the glow draws at 1/16 scale. PY 10.5 px equals
     * the 0.65625-block gun pivot (10.5 / 16), and PX/PZ 8 px equal the 0.5-block centre.
     */
    private static final double PX = 8.0;     // pivot x, centre of the block
    private static final double PY = 10.5;    // pivot height above the block origin
    private static final double PZ = 8.0;

    public AnnihilatorCannonRenderer(BlockEntityRendererProvider.Context context) {
    }

    private static ModelResourceLocation standalone(String path) {
        return ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("divinity", path));
    }

    private static ModelResourceLocation[] buttons(String suffix) {
        ModelResourceLocation[] out = new ModelResourceLocation[3];
        for (int i = 0; i < out.length; i++) {
            out[i] = standalone("block/annihilator_cannon_button_" + i + suffix);
        }
        return out;
    }

    // Form 1 keeps the unsuffixed name; forms 2-5 get a numeric suffix.
    private static ModelResourceLocation[] forms(String path) {
        ModelResourceLocation[] out = new ModelResourceLocation[5];
        for (int i = 0; i < out.length; i++) {
            out[i] = standalone(i == 0 ? path : path + "_" + (i + 1));
        }
        return out;
    }

    @Override
    public void render(AnnihilatorCannonBlockEntity cannon, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.getInstance();
        float time = AnnihilatorVisuals.time();
        float yaw = cannon.yaw(partialTick);
        float pitch = cannon.pitch(partialTick);
        AnnihilatorMode mode = cannon.mode();
        float charge = cannon.charge();
        int firing = cannon.laserFiring();
        // Ticks since the last shot, including the partial tick. For example, a shot at 100 with
        // game time 103 and partialTick 0.4 gives 3.4. Long.MIN_VALUE means the cannon never
        // fired, and 1e6 is far past every recoil and flash window.
        float sinceShot = cannon.getLevel() != null && cannon.lastShot != Long.MIN_VALUE
                ? (cannon.getLevel().getGameTime() - cannon.lastShot) + partialTick : 1e6f;

        VertexConsumer solid = buffers.getBuffer(SOLID);

        // ---- Controls: drawn outside the aim transform ----------
        controls(cannon, minecraft, pose, buffers, light, overlay);

        // Everything up to the matching pop is drawn on the block in front of the face.
        pose.pushPose();
        // Move onto the block in front of the face and orient to it.
        pose.translate(cannon.face().getStepX(), cannon.face().getStepY(), cannon.face().getStepZ());
        // Rotate about the block centre so the turn does not swing the model off its block.
        pose.translate(0.5f, 0.5f, 0.5f);
        pose.mulPose(cannon.face().getRotation());
        pose.translate(-0.5f, -0.5f, -0.5f);

        // ---- Body: yaws as one, fixed on its axis -----------------------
        pose.translate(0.5f, 0.0f, 0.5f);
        pose.mulPose(Axis.YP.rotationDegrees(yaw));
        pose.translate(-0.5f, 0.0f, -0.5f);
        int form = cannon.form();
        model(minecraft, TURRETS[form - 1], pose, solid, light, overlay);

        // Gun: pitches about its pivot and slides along its axis with recoil.
        pose.translate(0.5, 0.65625, 0.5);
        pose.mulPose(Axis.XP.rotationDegrees(pitch));
        // Recoil is in pixels, so dividing by 16 converts it to blocks.
        pose.translate(0.0, 0.0, recoil(mode, sinceShot) / 16.0);
        pose.translate(-0.5, -0.65625, -0.5);
        model(minecraft, GUNS[form - 1], pose, solid, light, overlay);

        // Rings, each spinning about the gun's axis at its own speed.
        float[] spin = spin(cannon, mode, charge, firing, time);
        for (int i = 0; i < 3; i++) {
            // Each ring gets its own push so its spin does not add to the next ring's.
            pose.pushPose();
            pose.translate(0.5, 0.65625, CannonAim.ringZ(form)[i] / 16.0);
            pose.mulPose(Axis.ZP.rotation(spin[i]));
            model(minecraft, AnnihilatorVisuals.RING_MODELS[i], pose, solid, light, overlay);
            pose.popPose();
        }

        // ---- Glow --------------------------------------------------------
        // The glow works in pixel coordinates and stays inside the gun transform,
        // so the muzzle follows the aim.
        pose.scale(0.0625f, 0.0625f, 0.0625f);
        Vector3f left = minecraft.gameRenderer.getMainCamera().getLeftVector();
        Vector3f up = minecraft.gameRenderer.getMainCamera().getUpVector();
        DivineFxGeo g = DivineFxGeo.inPose(buffers.getBuffer(DivinityRenderTypes.rays()),
                pose.last().pose(), left, up);
        glow(g, cannon, mode, charge, firing, sinceShot, time);
        pose.popPose();
    }

    // ------------------- controls ---------------------------------------

    /**
     * The mode buttons and the frequency items on the cannon's control faces, with an
     * outline around the slot under the crosshair.
     */
    private static void controls(AnnihilatorCannonBlockEntity cannon, Minecraft minecraft,
                                 PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
        Level level = cannon.getLevel();
        // Without a level, neither buttons nor items nor the outline are drawn.
        if (level == null) return;
        Direction facing = cannon.face();
        Direction front = cannon.front();
        BlockPos pos = cannon.getBlockPos();

        pose.pushPose();
        // Rotate the control faces into place about the block centre.
        pose.translate(0.5f, 0.5f, 0.5f);
        // The axes must form a proper rotation (see turn).
        pose.mulPose(turn(CannonControls.axes(facing, front)));
        pose.translate(-0.5f, -0.5f, -0.5f);
        // Buttons are lit from the block in front of the controls.
        int lit = LevelRenderer.getLightColor(level, pos.relative(front));

        VertexConsumer solid = buffers.getBuffer(SOLID);
        for (int i = 0; i < BUTTONS.length; i++) {
            // A button is pushed in and lit only when its index equals the current mode's ordinal.
            boolean on = cannon.mode().ordinal() == i;
            // The active mode's button is pushed in.
            pose.pushPose();
            // 0.75 / 40 = 0.01875 blocks, i.e. 0.3 px along the control face's local z.
            if (on) pose.translate(0, 0, 0.75f / 40f);
            model(minecraft, on ? BUTTONS_LIT[i] : BUTTONS[i], pose, solid, lit, overlay);
            pose.popPose();
        }

        // From here on the coordinates are in pixels, matching slotCentre and facePoint.
        pose.scale(0.0625f, 0.0625f, 0.0625f);
        for (CannonControls.Slot slot : CannonControls.SLOTS) {
            ItemStack stack = cannon.frequency(slot);
            if (stack.isEmpty()) continue;
            Vec3 at = CannonControls.slotCentre(slot);
            // Each item is lit from the block beside the face its slot sits on.
            int itemLight = LevelRenderer.getLightColor(level,
                    pos.relative(CannonControls.side(facing, front, slot.channel().side)));
            pose.pushPose();
            pose.translate(at.x, at.y, at.z);
            pose.mulPose(turn(CannonControls.faceAxes(slot.channel().side)));
            pose.mulPose(Axis.YP.rotationDegrees(180.0f));
            // Scale the item up to its slot.
            pose.scale(2.7f, 2.7f, 2.7f);
            minecraft.getItemRenderer().renderStatic(stack, ItemDisplayContext.FIXED, itemLight, overlay,
                    pose, buffers, level, (int) pos.asLong() + slot.id());
            pose.popPose();
        }

        // Outline the slot under the crosshair.
        if (minecraft.hitResult instanceof BlockHitResult hit
                && hit.getType() == HitResult.Type.BLOCK && hit.getBlockPos().equals(pos)) {
            CannonControls.Slot slot = AnnihilatorCannonBlock.slotHit(cannon.getBlockState(), level, pos, hit);
            // A null slot means the hit missed every slot.
            if (slot != null) outline(slot, pose, buffers);
        }

        pose.popPose();
    }

    /** The hovered slot's pocket as a white frame. */
    private static void outline(CannonControls.Slot slot, PoseStack pose, MultiBufferSource buffers) {
        CannonControls.Side side = slot.channel().side;
        // The frame reaches 0.25 px past the 3.2 px slot on every side, 3.7 px across, and sits
        // between depths -0.9 and -0.95. min/max below order the corners whatever way facePoint
        // maps them.
        Vec3 a = CannonControls.facePoint(side, slot.u() - 0.25, slot.v() - 0.25, -0.95);
        Vec3 b = CannonControls.facePoint(side, slot.u() + 3.2 + 0.25,
                slot.v() + 3.2 + 0.25, -0.9);
        LevelRenderer.renderLineBox(pose, buffers.getBuffer(RenderType.lines()),
                Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z),
                Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z),
                1f, 1f, 1f, 0.45f);
    }

    /**
     * The rotation for a {@link CannonControls} axes triple. Expects an orthonormal
     * frame with determinant +1.
     */
    private static Quaternionf turn(Vec3[] axes) {
        Matrix3f m = new Matrix3f(
                (float) axes[0].x, (float) axes[0].y, (float) axes[0].z,
                (float) axes[1].x, (float) axes[1].y, (float) axes[1].z,
                (float) axes[2].x, (float) axes[2].y, (float) axes[2].z);
        // setFromNormalized reads the matrix as a pure rotation; a scaled or mirrored frame gives
        // a wrong quaternion.
        return new Quaternionf().setFromNormalized(m);
    }

    private static void model(Minecraft minecraft, ModelResourceLocation id, PoseStack pose,
                              VertexConsumer consumer, int light, int overlay) {
        BakedModel model = minecraft.getModelManager().getModel(id);
        minecraft.getItemRenderer().renderModelLists(model, ItemStack.EMPTY, light, overlay, pose, consumer);
    }

    /**
     * Gun recoil in pixels along its own axis: a large, decaying kick for the charged
     * shot, a small short one for the blaster, none otherwise.
     */
    private static float recoil(AnnihilatorMode mode, float since) {
        if (mode == AnnihilatorMode.CHARGED) {
            // Charged kick eases out over 14 ticks: 3.2 px at the shot, 0.8 px at 7 ticks (3.2 ×
            // 0.5²), and zero from 14.
            float t = since / 14f;
            if (t >= 1f) return 0f;
            return 3.2f * (1f - t) * (1f - t);
        }
        if (mode == AnnihilatorMode.BLASTER) {
            // Blaster kick fades linearly over 4 ticks: 0.9 px, then 0.45 px at 2 ticks.
            float t = since / 4f;
            if (t >= 1f) return 0f;
            return 0.9f * (1f - t);
        }
        return 0f;
    }

    /**
     * Ring angles, integrated over time so speed changes don't make them jump. The
     * state lives on the block entity since one renderer serves every cannon.
     */
    private static float[] spin(AnnihilatorCannonBlockEntity cannon, AnnihilatorMode mode, float charge,
                                int firing, float time) {
        float[] state = cannon.spin;
        // A NaN spinTime is the first frame and does not advance. dt is clamped to 0 to 2 so a
        // pause or a backwards step in time cannot make the rings jump or reverse.
        float dt = Float.isNaN(cannon.spinTime) ? 0f
                : Mth.clamp(time - cannon.spinTime, 0f, 2.0f);
        cannon.spinTime = time;
        // The blaster spins at full speed once it has been running for 3 ticks.
        boolean shooting = firing >= 0;
        // elapsed() counts from when the blaster started running.
        if (!shooting && mode == AnnihilatorMode.BLASTER && cannon.elapsed() >= 3) {
            shooting = true;
        }
        float speed;
        if (shooting) {
            speed = mode == AnnihilatorMode.BLASTER ? 1.10f : 0.70f;
        } else if (cannon.powered()) {
            // Speeds up with the square of the charge.
            speed = 0.04f + (mode == AnnihilatorMode.CHARGED ? 1.00f : 0.60f) * charge * charge;
        } else {
            speed = 0.04f;   // idle drift
        }
        // The modulo keeps angles bounded so float precision holds. Java's % keeps the sign, so
        // ring 1 stays in (-2π, 0].
        state[0] = (float) ((state[0] + dt * speed) % (2 * Math.PI));
        state[1] = (float) ((state[1] - dt * speed * 1.25f) % (2 * Math.PI));   // counter-rotation
        state[2] = (float) ((state[2] + dt * speed * 1.55f) % (2 * Math.PI));
        return state;
    }

    /** Charge light and shot flashes, in the gun's pixel coordinates. */
    private static void glow(DivineFxGeo g, AnnihilatorCannonBlockEntity cannon, AnnihilatorMode mode,
                             float charge, int firing, float sinceShot, float time) {
        DivineFxGeo.Rgba color = AnnihilatorVisuals.modeColor(mode, false);
        DivineFxGeo.Rgba bright = color.mix(WHITE, 0.35f);
        // Slow breathing, offset per block so neighbouring cannons don't pulse in step.
        float breathe = 0.65f + 0.35f * Mth.sin(time * 0.12f + (cannon.getBlockPos().asLong() & 7));
        int form = cannon.form();
        Vec3 emitter = new Vec3(PX, PY, CannonAim.emitterZ(form));
        // The muzzle point sits 0.3 px behind muzzleZ.
        Vec3 muzzle = new Vec3(PX, PY, CannonAim.muzzleZ(form) - 0.3);
        // Effects grow with the form.
        double size = 0.8 + 0.1 * form;
        boolean powered = cannon.powered();
        // k is 0 when unpowered, 1 while firing, and the charge otherwise.
        float k = powered ? (firing >= 0 ? 1f : charge) : 0f;

        // Up to three glow points along the top of the gun, brighter with charge.
        for (int w = 0; w < Math.min(form, 3); w++) {
            g.flare(new Vec3(PX, PY + 4.25, PZ + 1.9 - 2.0 * w), 1.1 + k * 0.6,
                    color.alpha(0.18f * breathe + 0.35f * k));
        }
        g.flare(muzzle, 1.6, color.alpha(0.15f * breathe + 0.2f * k));
        if (k > 0f) {
            // Aperture iris.
            for (int i = 0; i < 3; i++) {
                g.softRing(new Vec3(PX, PY, CannonAim.ringZ(form)[i]), new Vec3(0, 0, 1), 3.5, 0.5,
                        bright.alpha(0.5f * k), 32);
            }
        }
        if (!powered) return;   // unpowered: only the idle glow

        if (mode == AnnihilatorMode.BLASTER) {
            // Emitter glow, brighter with charge.
            g.flare(emitter, 2.0 * size, color.alpha(0.3f + 0.25f * charge));
            // Muzzle flash right after each shot, dimmer in its second half.
            if (sinceShot <= 1.5f) {
                // Full flash for the first 0.75 ticks, then 45%.
                float f = sinceShot <= 0.75f ? 1f : 0.45f;
                g.flare(muzzle, 4.5 * f * size, color.alpha(0.65f * f));
                g.flare(muzzle, 1.8 * f * size, WHITE.alpha(0.95f * f));
                g.star(muzzle, 6.5 * f * size, 0.18, time * 0.7, WHITE.alpha(0.7f * f));
            }
            return;
        }

        if (firing >= 0) {
            float flicker = 0.85f + 0.15f * Mth.sin(time * 2.7f);
            double r = 3.4 * flicker * size;
            g.flare(muzzle, r * 2.2, color.alpha(0.55f));
            g.flare(muzzle, r, WHITE.alpha(0.95f));
            g.star(muzzle, r * 3.0, r * 0.12, time * 0.2, WHITE.alpha(0.7f));
            return;
        }

        if (mode == AnnihilatorMode.CHARGED && sinceShot < 10.0f) {
            // Fading flash after a charged shot.
            float f = 1f - sinceShot / 10.0f;
            g.flare(muzzle, 7.0 * f * size, color.alpha(0.6f * f));
            g.flare(muzzle, 2.6 * f * size, WHITE.alpha(f));
        }

        if (charge > 0f) {
            // Charge sphere at the emitter, growing with the square of the charge.
            boolean heavy = mode == AnnihilatorMode.CHARGED;
            double scale = (heavy ? 2.1 : 1.4) * size;
            // For example, a CHARGED form 1 at full charge: scale 2.1 × 0.9 = 1.89, r = 2.4 × 1.89
            // ≈ 4.54 px.
            double r = (0.4 + 2.0 * charge * charge) * scale;
            g.flare(emitter, r * 2.4, color.alpha(0.45f * charge));
            g.fieldSphere(emitter, r, color.alpha(0.15f * charge), bright.alpha(0.9f * charge),
                    6, 12, time * 0.3);
            g.flare(emitter, r * 0.7, WHITE.alpha(0.9f * charge));

            // Arcs from the prongs to the emitter, re-rolled every 2 time units.
            RandomSource random = RandomSource.create(
                    (long) Math.floor(time / 2f) * 4111L + cannon.getBlockPos().asLong());
            // Because cos(π/4) × √2 = 1, each diagonal prong lands at ±0.67 × head on both x and
            // y.
            double prongR = CannonAim.head(form) * 0.67 * Math.sqrt(2);
            double prongZ = CannonAim.muzzleZ(form) + 0.1 - (form == 2 ? 1.5 : 2.4);
            // Four prongs on the diagonals, from form 2 up.
            for (int c = 0; form >= 2 && c < 4; c++) {
                double a = Math.PI / 4 + c * Math.PI * 0.5;
                Vec3 prong = new Vec3(PX + Math.cos(a) * prongR, PY + Math.sin(a) * prongR, prongZ);
                // Each prong's chance is 0.35 at zero charge and 0.95 at full.
                if (random.nextFloat() < 0.35f + 0.6f * charge) {
                    g.bolt(prong, emitter, 0.1, 4, 0.8, random,
                            WHITE.alpha(0.8f * charge), color.alpha(0.5f * charge), 0);
                }
            }

            // Charged mode: a ring closing in as the charge fills.
            if (heavy) {
                // The ring shrinks from 8 × size at zero charge to 3 × size at full.
                double ringR = (3.0 + 5.0 * (1.0 - charge)) * size;
                g.softRing(emitter, new Vec3(0, 0, 1), ringR, 0.45, bright.alpha(0.7f * charge), 40);
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox(AnnihilatorCannonBlockEntity cannon) {
        // The block plus the block in front of the face, with room for the gun.
        return new AABB(cannon.getBlockPos())
                .expandTowards(Vec3.atLowerCornerOf(cannon.face().getNormal()))
                .inflate(1.8);
    }

    @Override
    public int getViewDistance() {
        // Distance in blocks.
        return 128;
    }
}
