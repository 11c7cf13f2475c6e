package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineEnchantmentHelper;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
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
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Divinium armour's relief, its running overlay, the light on its gems and sparkles, and its
 * radiance puffs.
 *
 * <p>A bone's data is in model pixels: one sixteenth of a block.</p>
 */
public final class DiviniumArmorEffects {
    private static ResourceLocation tex(String path) {
        return ResourceLocation.fromNamespaceAndPath("divinity", path);
    }

    private static final ResourceLocation LAYER_1 = tex("textures/models/armor/divinium_layer_1.png");
    private static final ResourceLocation LAYER_2 = tex("textures/models/armor/divinium_layer_2.png");

    /** The running overlay of each layer; its texture holds {@link #FRAMES} frames stacked vertically. */
    private static final RenderType RUN_OUTER = run("textures/models/armor/divinium_layer_1_run.png");
    private static final RenderType RUN_INNER = run("textures/models/armor/divinium_layer_2_run.png");

    /**
     * The hash of the texture path goes into the name, so each texture gets its own render type.
     */
    private static RenderType run(String texture) {
        // Full-bright and additive, through the eyes shader, writing colour only.
        return ShaderPackFx.overlay(RenderType.create("divinium_armor_run_" + texture.hashCode(),
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
                RenderType.CompositeState.builder()
                        .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                        .setTextureState(new RenderStateShard.TextureStateShard(tex(texture), false, false))
                        .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                        .setCullState(RenderStateShard.NO_CULL)
                        .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                        .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                        .createCompositeState(false)));
    }

    private static final DivineFxGeo.Rgba WHITE_LIGHT = new DivineFxGeo.Rgba(1F, 1F, 1F, 1F);
    private static final DivineFxGeo.Rgba LILAC = new DivineFxGeo.Rgba(0.86F, 0.72F, 1F, 1F);
    private static final DivineFxGeo.Rgba VIOLET = new DivineFxGeo.Rgba(0.62F, 0.30F, 1F, 1F);

    /** One model pixel, in blocks. */
    private static final double U = 1F / 16F;
    /** Frames in the running overlay's texture. */
    static final int FRAMES = 32;
    /** Length of one loop of the animation, in ticks. */
    static final float LOOP_TICKS = 64F;
    /** The part of a loop during which the band is moving. */
    static final float RUN_TIME = 0.55F;
    /**
     * The band's farthest run. The front sweeps from -2 up to RUN_MAX + 2, which is 25.
     */
    static final float RUN_MAX = 23F;

    /** How close to the band a gem has to be for it to take its light, in run units. */
    static final float GEM_WIDTH = 2.0F;
    /** The same for the sparkles, which answer the band over a shorter distance. */
    static final float SPARK_WIDTH = 1.4F;

    /** A puff's size at the start and at the end of its life, in model pixels. */
    static final float PUFF_FROM = 1.6F;
    static final float PUFF_TO = 4.8F;
    /** How far a puff drifts along its direction over its life, in model pixels. */
    static final float PUFF_PUSH = 1.3F;
    /** A puff's peak opacity. */
    static final float PUFF_ALPHA = 0.62F;
    /**
     * Applied on top of a puff's alpha, and the product is capped at 1.
     */
    static final float SPRITE_ALPHA = 0.85F;
    /** How much brighter a puff is under the band. */
    static final float PUFF_WAVE = 0.9F;
    /** How far a puff is pulled toward the eye, in model pixels. */
    static final float PUFF_PULL = 0.5F;
    /** Depth beyond which relief and puffs on the chest are hidden behind a cape. */
    static final float BACK = 2.999F;

    private DiviniumArmorEffects() {
    }

    /** Additive triangles for the gem light and the sparkles. */
    static final RenderType RAYS = ShaderPackFx.effect(RenderType.create("divinium_armor_rays",
            DefaultVertexFormat.POSITION_COLOR, VertexFormat.Mode.TRIANGLES, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                    .createCompositeState(false)));

    /** Camera-facing sprites of the radiance puffs; the texture holds four cells side by side. */
    static final RenderType PUFFS = ShaderPackFx.overlay(RenderType.create("divinium_armor_radiance",
            DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_EYES_SHADER)
                    // Blurred sampling, so the small sprites don't read as hard squares.
                    .setTextureState(new RenderStateShard.TextureStateShard(tex("textures/models/armor/divinium_radiance.png"), true, false))
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING)
                    .createCompositeState(false)));

    static int slotIndex(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> 0;
            case CHEST -> 1;
            case LEGS -> 2;
            case FEET -> 3;
            default -> -1;
        };
    }

    /** The bones a slot's piece covers. */
    static int[] bonesOf(int slot) {
        // Bones are numbered as in part(): 0 head, 1 body, 2 and 3 arms, 4 and 5 legs. The
        // leggings cover the body as well as both legs.
        return switch (slot) {
            case 0 -> new int[]{0};
            case 1 -> new int[]{1, 2, 3};
            case 2 -> new int[]{1, 4, 5};
            case 3 -> new int[]{4, 5};
            default -> new int[0];
        };
    }

    /**
     * Any bone number other than 0 to 4 falls to the left leg.
     */
    static ModelPart part(HumanoidModel<?> model, int bone) {
        return switch (bone) {
            case 0 -> model.head;
            case 1 -> model.body;
            case 2 -> model.rightArm;
            case 3 -> model.leftArm;
            case 4 -> model.rightLeg;
            default -> model.leftLeg;
        };
    }

    /**
     * Where the band is at this point of its loop, in run units: it sweeps from -2 during the first
     * {@link #RUN_TIME} of the loop. Returns {@code NaN} for the rest of the loop.
     */
    static float front(float loop) {
        if (loop >= RUN_TIME) {
            return Float.NaN;
        }
        // At loop 0 the front is at -2. At loop 0.275, half of RUN_TIME, it is at -2 + 27 * 0.5 =
        // 11.5, and it nears 25 as loop reaches RUN_TIME.
        return -2F + (RUN_MAX + 4F) * (loop / RUN_TIME);
    }

    /** How close to the band a point is, as a Gaussian over {@code width}; 0 with no band or no run. */
    static float near(float run, float front, float width) {
        // A negative run is what anchorRun returns past the end of its data, so such anchors never
        // light up.
        if (Float.isNaN(front) || run < 0F) {
            return 0F;
        }
        float d = (run - front) / width;
        // At one width from the band this gives exp(-1), about 0.37.
        return (float) Math.exp(-d * d);
    }

    /**
     * Draws the relief and its foil, the running overlay and, for a piece seen in the world, the gem light
     * and the radiance puffs.
     */
    public static void afterPiece(PoseStack poseStack, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot,
                                  HumanoidModel<?> layerModel, int light, float partialTick, float ageInTicks) {
        ItemStack stack = entity.getItemBySlot(slot);
        HumanoidModel<?> model = DiviniumArmorClientSetup.modelFor(slot);
        if (model == null || !DiviniumArmorClientSetup.isDivinium(stack)
                || !(stack.getItem() instanceof ArmorItem armor) || armor.getEquipmentSlot() != slot) {
            return;
        }
        int s = slotIndex(slot);
        // Leggings draw from the second texture layer and its running overlay.
        boolean inner = slot == EquipmentSlot.LEGS;
        // The entity id offsets the loop, so wearers don't pulse in step.
        float t = ageInTicks + (entity.getId() % 97) * 0.41F;
        // One loop takes 64 ticks, and loop stays in [0, 1).
        float loop = Mth.positiveModulo(t / LOOP_TICKS, 1F);
        // A shown cape hides the back of the chest piece.
        boolean cape = s == 1 && entity instanceof AbstractClientPlayer player
                && !player.isInvisible()
                && player.isModelPartShown(PlayerModelPart.CAPE)
                && player.getSkin().capeTexture() != null;

        VertexConsumer base = buffers.getBuffer(RenderType.armorCutoutNoCull(inner ? LAYER_2 : LAYER_1));
        // A colour of -1 is opaque white, so the base texture shows untinted.
        relief(poseStack, model, s, base, -1, light, cape);
        // The foil over the relief; divine items use their own glint when it can be drawn.
        if (stack.hasFoil()) {
            VertexConsumer glint = DivineEnchantmentHelper.isDivine(stack) && DivineGlint.canUse(buffers)
                    ? DivineGlint.armorGlint(buffers)
                    : buffers.getBuffer(RenderType.armorEntityGlint());
            relief(poseStack, model, s, glint, -1, light, cape);
        }

        // The running overlay crossfades between two neighbouring frames.
        float step = loop * FRAMES;
        int i = Mth.floor(step) % FRAMES;
        float w = step - Mth.floor(step);
        VertexConsumer run = buffers.getBuffer(inner ? RUN_INNER : RUN_OUTER);
        for (int k = 0; k < 2; k++) {
            float share = k == 0 ? 1F - w : w;
            // Too faint to show.
            if (share <= 0.002F) {
                continue;
            }
            // The second frame wraps, so frame 31 blends into frame 0.
            VertexConsumer moment = new Moment(run, (i + k) % FRAMES);
            // The frame's share of the crossfade goes in the alpha.
            int tint = FastColor.ARGB32.colorFromFloat(share, 1F, 1F, 1F);
            // The whole armour model is drawn through the overlay too, not only the relief, and
            // both are full-bright.
            model.renderToBuffer(poseStack, moment, LightTexture.FULL_BRIGHT, OverlayTexture.NO_OVERLAY, tint);
            relief(poseStack, model, s, moment, tint, LightTexture.FULL_BRIGHT, cape);
        }

        Minecraft mc = Minecraft.getInstance();
        Camera camera = mc.gameRenderer.getMainCamera();
        // Gem light and puffs only for a visible, adult wearer within 40 blocks, in its own render in the world.
        if (entity.isInvisible() || model.young || entity.distanceToSqr(camera.getPosition()) > 1600.0 || !inWorld(poseStack, entity, partialTick, camera.getPosition())) {
            return;
        }
        float front = front(loop);
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();

        // Each anchor: slot, bone, kind (0 for a gem, else a sparkle), position, normal, size.
        VertexConsumer rays = buffers.getBuffer(RAYS);
        // Each anchor is a record of 10 floats, and its index n is also the index into
        // DiviniumArmorData.anchorRun.
        float[] a = DiviniumArmorAnchors.DATA;
        for (int bone : bonesOf(s)) {
            ModelPart part = part(model, bone);
            if (!part.visible) {
                continue;
            }
            poseStack.pushPose();
            part.translateAndRotate(poseStack);
            DivineFxGeo g = DivineFxGeo.inPose(rays, poseStack.last().pose(), left, up);
            for (int n = 0; n < 33; n++) {
                int o = n * 10;
                if ((int) a[o] != s || (int) a[o + 1] != bone) {
                    continue;
                }
                // The position is in model pixels and becomes blocks here. The normal is left as
                // given.
                Vec3 p = new Vec3(a[o + 3] * U, a[o + 4] * U, a[o + 5] * U);
                Vec3 nrm = new Vec3(a[o + 6], a[o + 7], a[o + 8]);
                double size = a[o + 9];
                float run0 = DiviniumArmorData.anchorRun(n);
                if ((int) a[o + 2] == 0) {
                    // 0.01875 blocks is 0.3 of a model pixel off the surface, and the sparkle's
                    // 0.025 is 0.4.
                    gemLight(g, p.add(nrm.scale(0.01875)), size, loop, n, near(run0, front, GEM_WIDTH));
                } else {
                    // A sparkle stands a little further off the cloth.
                    sparkle(g, p.add(nrm.scale(0.025)), size, n, near(run0, front, SPARK_WIDTH));
                }
            }
            poseStack.popPose();
        }

        // The puffs last, additive.
        VertexConsumer puffs = buffers.getBuffer(PUFFS);
        for (int bone : bonesOf(s)) {
            ModelPart part = part(model, bone);
            if (!part.visible) {
                continue;
            }
            poseStack.pushPose();
            part.translateAndRotate(poseStack);
            radiance(puffs, poseStack.last().pose(), DiviniumArmorData.puffs(s, bone), left, up, loop, front,
                    cape && bone == 1);
            poseStack.popPose();
        }
    }

    /** The effect render types {@link #afterPiece} draws with. */
    public static List<RenderType> renderTypes() {
        return List.of(RAYS, PUFFS);
    }

    private static void relief(PoseStack poseStack, HumanoidModel<?> model, int s, VertexConsumer to, int color, int light, boolean cape) {
        Vector3f p = new Vector3f();
        Vector3f n = new Vector3f();
        for (int bone : bonesOf(s)) {
            ModelPart part = part(model, bone);
            float[] q = DiviniumArmorData.relief(s, bone);
            if (!part.visible || q.length == 0) {
                continue;
            }
            poseStack.pushPose();
            // Drawn outside model.renderToBuffer, so a baby model's scaling is repeated here.
            if (model.young) {
                if (bone == 0) {
                    poseStack.scale(0.75F, 0.75F, 0.75F);
                    poseStack.translate(0F, 1F, 0F);
                } else {
                    poseStack.scale(0.5F, 0.5F, 0.5F);
                    poseStack.translate(0F, 1.5F, 0F);
                }
            }
            part.translateAndRotate(poseStack);
            PoseStack.Pose pose = poseStack.last();
            for (int o = 0; o < q.length; o += DiviniumArmorData.QUAD) {
                // Quads wholly at the back of the chest, behind a cape.
                if (cape && bone == 1
                        && Math.min(Math.min(q[o + 2], q[o + 7]), Math.min(q[o + 12], q[o + 17])) >= BACK) {
                    continue;
                }
                // The normal sits after the four corners, at 20 to 22.
                pose.transformNormal(q[o + 20], q[o + 21], q[o + 22], n);
                for (int c = 0; c < 4; c++) {
                    int v = o + c * 5;
                    // Model pixels to blocks.
                    pose.pose().transformPosition(q[v] / 16F, q[v + 1] / 16F, q[v + 2] / 16F, p);
                    to.addVertex(p.x(), p.y(), p.z(), color, q[v + 3], q[v + 4], OverlayTexture.NO_OVERLAY, light, n.x(), n.y(), n.z());
                }
            }
            poseStack.popPose();
        }
    }

    /**
     * A gem's light: violet, lilac and white flares with a slowly turning star, all brighter the nearer
     * the band is.
     */
    private static void gemLight(DivineFxGeo g, Vec3 p, double size, float loop, int index, float near) {
        double r = size * U;
        // The boost ranges from 1 with no band to 2.6 with the band right on the gem.
        float boost = 1F + 1.6F * near;
        float k = 0.75F;
        g.flare(p, r * 2.4 * (0.9 + 0.25 * (boost - 1F)), VIOLET.alpha(0.20F * k * boost));
        g.flare(p, r * 1.1, LILAC.alpha(0.42F * k * boost));
        g.flare(p, r * 0.45, WHITE_LIGHT.alpha(0.55F * k * boost));
        double star = r * 2.0 * (1.0 + 0.4 * (boost - 1F));
        // The star turns a quarter turn per loop, offset by the anchor index. Its brightness stops
        // growing once boost reaches 2.5.
        g.star(p, star, star * 0.08, loop * Math.PI / 2.0 + index, WHITE_LIGHT.alpha(0.3F * k * Math.min(boost, 2.5F)));
    }

    /** A sparkle: a star and a lilac flare, shown only near the band. */
    private static void sparkle(DivineFxGeo g, Vec3 p, double size, int index, float k) {
        // Below 0.02 the sparkle would add almost nothing, so it is not drawn.
        if (k < 0.02F) {
            return;
        }
        double r = size * U * (0.9 + 1.6 * k);
        // hash gives each anchor a fixed angle in [0, π], so sparkles don't all point the same
        // way.
        g.star(p, r * 1.6, r * 0.16, hash(index) * Math.PI, WHITE_LIGHT.alpha(0.9F * k));
        g.flare(p, r * 0.9, LILAC.alpha(0.55F * k));
    }

    /**
     * The radiance puffs of one bone: sprites that drift out along their direction over their life, face
     * the camera, fade in and out with a sine, dim when seen face-on and brighten under the band.
     */
    private static void radiance(VertexConsumer to, Matrix4f pose, float[] q, Vector3f cameraLeft, Vector3f cameraUp, float loop, float front, boolean cape) {
        if (q.length == 0) {
            return;
        }
        // The camera's position and axes in the bone's own space.
        Matrix4f inverse = new Matrix4f(pose).invert();
        Vector3f eye = inverse.transformPosition(new Vector3f(0F, 0F, 0F));
        Vector3f left = inverse.transformDirection(new Vector3f(cameraLeft)).normalize();
        Vector3f up = inverse.transformDirection(new Vector3f(cameraUp)).normalize();
        // A slow pulse over the whole loop.
        float breath = 0.75F + 0.25F * Mth.sin(Mth.TWO_PI * loop);

        Vector3f c = new Vector3f();
        Vector3f toEye = new Vector3f();
        for (int o = 0; o < q.length; o += DiviniumArmorData.PUFF) {
            // Behind a cape, as with the relief.
            if (cape && q[o + 2] >= BACK) {
                continue;
            }
            // The speed is stored from a whole byte, so a puff lives a whole number of times per
            // loop and its life carries on smoothly across the loop seam. The phase staggers the
            // puffs.
            float life = Mth.positiveModulo(loop * q[o + 8] + q[o + 7], 1F);
            // The push runs from 0.2 pixels at birth to 1.5 at the end of life.
            float push = 0.2F + PUFF_PUSH * life;
            c.set(q[o] + q[o + 3] * push, q[o + 1] + q[o + 4] * push, q[o + 2] + q[o + 5] * push).mul((float) U);
            eye.sub(c, toEye).normalize();
            float facing = Math.abs(q[o + 3] * toEye.x() + q[o + 4] * toEye.y() + q[o + 5] * toEye.z());
            // Seen face-on along its drift, the rim is 0.45. Seen edge-on, it is 1.
            float rim = 0.45F + 0.55F * (1F - facing) * (1F - facing);
            float boost = 1F + PUFF_WAVE * near(q[o + 6], front, 2F);
            // The sine raised to 1.3 is zero at birth and at death, so puffs fade in and out
            // without popping.
            float alpha = PUFF_ALPHA * breath * rim * boost * (float) Math.pow(Mth.sin(Mth.PI * life), 1.3);
            // Too faint to change the pixel.
            if (alpha < 0.004F) {
                continue;
            }
            // The half-size runs from 0.8 px (0.05 blocks) at birth to 2.4 px (0.15 blocks) at the
            // end of life.
            float half = (PUFF_FROM + (PUFF_TO - PUFF_FROM) * life) / 2F / 16F;
            // Toward the eye by half a model pixel.
            c.add(toEye.x() * 0.5F / 16F, toEye.y() * 0.5F / 16F, toEye.z() * 0.5F / 16F);
            // The sprite cell picks one of the four cells along the row.
            float u0 = q[o + 9] / 4F;
            float u1 = u0 + 0.25F;
            float a = Math.min(alpha * SPRITE_ALPHA, 1F);
            // The corners go left-top, right-top, right-bottom, left-bottom, with v running 0 at
            // the top to 1 at the bottom.
            corner(to, pose, c, left, up, half, half, u0, 0F, a);
            corner(to, pose, c, left, up, -half, half, u1, 0F, a);
            corner(to, pose, c, left, up, -half, -half, u1, 1F, a);
            corner(to, pose, c, left, up, half, -half, u0, 1F, a);
        }
    }

    /**
     * The corner is built in bone space from the bone-space camera axes, then carried through the
     * pose.
     */
    private static void corner(VertexConsumer to, Matrix4f pose, Vector3f c, Vector3f left, Vector3f up,
                               float l, float u, float tu, float tv, float alpha) {
        to.addVertex(pose, c.x() + left.x() * l + up.x() * u, c.y() + left.y() * l + up.y() * u, c.z() + left.z() * l + up.z() * u)
                .setColor(1F, 1F, 1F, alpha)
                .setUv(tu, tv)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(LightTexture.FULL_BRIGHT)
                .setNormal(0F, 1F, 0F);
    }

    private static float hash(int i) {
        // An integer mix that spreads neighbouring indices apart. The low 16 bits give a value in
        // [0, 1].
        int x = i * -1640531535;
        x = x ^ (x >>> 15);
        x *= -2048144777;
        x = x ^ (x >>> 13);
        return (x & 0xFFFF) / 65535F;
    }

    /**
     * Whether this pose is the entity's own render in the world: the pose has to put the model's feet
     * within three blocks of where the entity stands relative to the camera.
     */
    private static boolean inWorld(PoseStack poseStack, LivingEntity entity, float partialTick, Vec3 camera) {
        // The point 1.501 blocks along the model's y axis, where the feet of a humanoid model lie
        // in model space.
        Vector3f feet = poseStack.last().pose().transformPosition(new Vector3f(0F, 1.501F, 0F));
        Vec3 expected = entity.getPosition(partialTick).subtract(camera);
        double dx = feet.x() - expected.x;
        double dy = feet.y() - expected.y;
        double dz = feet.z() - expected.z;
        // 9 is 3 squared, a distance of three blocks.
        return dx * dx + dy * dy + dz * dz < 9.0;
    }

    /** Passes vertices on, mapping V into one frame's row of the running texture. */
    private record Moment(VertexConsumer to, int frame) implements VertexConsumer {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            to.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // Squeezes V into one of the 32 stacked rows. For example, frame 5 and v 0.5 give 5.5
            // / 32, about 0.172.
            to.setUv(u, (v + frame) / FRAMES);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            to.setNormal(x, y, z);
            return this;
        }
    }
}
