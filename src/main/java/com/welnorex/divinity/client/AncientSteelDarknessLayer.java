package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Arrays;
import java.util.List;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Dark smoke puffs around Ancient Steel armour worn, and Ancient Steel pieces held, by players
 * seen in the world (not the camera's own player in first person).
 */
public final class AncientSteelDarknessLayer
        extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("divinity",
            "textures/entity/ancient_steel_darkness.png");
    /** Horizontal cells in {@link #TEXTURE}. */
    private static final int SPRITES = 4;

    /** Ticks for one full drift: the denominator every puff's speed divides by. */
    static final float LOOP_TICKS = 64f;
    // Size, drift, rise and alpha settings for the armour and the held puff sets.
    static final float ARMOUR_SIZE_FROM = 4f, ARMOUR_SIZE_TO = 9.5f;
    static final float ARMOUR_PUSH = 2.6f, ARMOUR_RISE = 5f;
    static final float ARMOUR_ALPHA = 0.62f;
    static final float HELD_SIZE_FROM = 2.8f, HELD_SIZE_TO = 6.5f;
    static final float HELD_PUSH = 1.4f, HELD_RISE = 3.5f;
    static final float HELD_ALPHA = 0.68f;
    static final int HELD_COUNT = 120;
    /** BORN_OFF: how far out along its normal a puff starts, in pixels. */
    static final float BORN_OFF = 0.4f, HELD_LIFT = 0.2f;
    /** Alpha range of the breathing pulse shared by all puffs. */
    static final float BREATH_LOW = 0.4f, BREATH_HIGH = 1f;
    /** The floor of the rim factor: a puff facing the camera still shows a wisp. */
    static final float RIM_LEAST = 0.3f;

    /**
     * One puff: position and normal in model units, its phase in the cycle, speed in cycles per
     * {@link #LOOP_TICKS}, texture cell, and the slot bits it shows for (0 for a held puff).
     */
    private record Puff(float x, float y, float z, float nx, float ny, float nz,
                        float phase, int speed, int sprite, int slots) {
    }
    // Translucent and lightmapped, without depth writes.
    private static final RenderType DARKNESS = ShaderPackFx.overlay(RenderType.create(
            "divinity_ancient_steel_darkness", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536,
            false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                    .setTextureState(new RenderStateShard.TextureStateShard(TEXTURE, false, false))
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setLightmapState(RenderStateShard.LIGHTMAP)
                    .setOverlayState(RenderStateShard.OVERLAY)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)));

    // The player model's six parts: x y z w h d, inflation, puff count.
    private static final float[][] BOXES = {
            {-4, -8, -4, 8, 8, 8, 1.6f, 70}, // head
            {-4, 0, -2, 8, 12, 4, 1.3f, 85}, // body
            {-3, -2, -2, 4, 12, 4, 1.3f, 55}, // right_arm
            {-1, -2, -2, 4, 12, 4, 1.3f, 55}, // left_arm
            {-2, 0, -2, 4, 12, 4, 1.1f, 50}, // right_leg
            {-2, 0, -2, 4, 12, 4, 1.1f, 50}  // left_leg
    };
    /** Leg-local y from which leg puffs show for the boots instead of the leggings. */
    private static final float BOOTS_TOP = 85f / 12f;
    /** Body-local y from which body puffs also show under {@link #WAIST_BIT}. */
    private static final float WAIST = 9f;
    /**
     * A bit far above the equipment-slot ordinals, so the waist flag never collides with a slot
     * bit in the same int.
     */
    private static final int WAIST_BIT = 1 << 30;

    /**
     * Built once. List index p matches both BOXES and the parts array in render, so those three
     * orders must stay aligned.
     */
    private static final List<List<Puff>> ARMOUR = armourPuffs();
    /** Puffs per baked model, cached; cleared whenever the layers are added again. */
    private static final java.util.Map<BakedModel, List<Puff>> HELD =
            java.util.Collections.synchronizedMap(new java.util.IdentityHashMap<>());
    /** Per-player batches, queued for the late draw in {@link Late}. */
    private static final java.util.Map<Integer, Batch> FRAME = new java.util.LinkedHashMap<>();
    /** Set once this frame's late draw has happened; later renders draw straight to the buffer. */
    private static boolean drawn;
    /** The batch used by renders after the late draw, drawn right away. */
    private static final Batch SPARE = new Batch();

    public AncientSteelDarknessLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent) {
        super(parent);
    }

    @Override
    public void render(PoseStack poseStack, MultiBufferSource bufferSource, int packedLight,
                       AbstractClientPlayer player, float limbSwing, float limbSwingAmount,
                       float partialTicks, float ageInTicks, float netHeadYaw, float headPitch) {
        if (player.isInvisible() || player.isSpectator()) {
            return;
        }
        // Only the four armour slots are checked, so at most these bits plus WAIST_BIT are ever
        // set.
        int equipped = 0; // one bit per slot ordinal, WAIST_BIT for the hips
        for (var slot : new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            // A piece counts only when worn in the slot it belongs to.
            if (player.getItemBySlot(slot).getItem() instanceof com.welnorex.divinity.item.AncientSteelArmorItem armor
                    && armor.getEquipmentSlot() == slot) {
                equipped |= 1 << slot.ordinal();
            }
        }
        // Main and off hand mapped to right and left by the player's main arm.
        boolean mainRight = player.getMainArm() == HumanoidArm.RIGHT;
        ItemStack rightHand = mainRight ? player.getMainHandItem() : player.getOffhandItem();
        ItemStack leftHand = mainRight ? player.getOffhandItem() : player.getMainHandItem();
        boolean rightHeld = AncientSteelClient.heldPiece(rightHand);
        boolean leftHeld = AncientSteelClient.heldPiece(leftHand);
        if (equipped == 0 && !rightHeld && !leftHeld) {
            return;
        }
        var camera = net.minecraft.client.Minecraft.getInstance().gameRenderer.getMainCamera();
        // Skipped outside the world (e.g. a GUI preview) and for the camera's own player in first person.
        if (!inWorld(poseStack, player, partialTicks, camera.getPosition())
                || (player == camera.getEntity() && !camera.isDetached())) {
            return;
        }
        // Before the late draw, each player id keeps its own batch until AFTER_BLOCK_ENTITIES.
        // After it, the one shared SPARE is refilled and drawn at once.
        Batch out = drawn ? SPARE : FRAME.computeIfAbsent(player.getId(), id -> new Batch());
        out.reset();
        // px is one model pixel in pose units, taken from the pose's x scale. The time offset
        // keeps players out of step: id 10 starts 1.37 cycles ahead.
        var pen = new Pen(out, camera.getLeftVector(), camera.getUpVector(),
                packedLight, poseStack.last().pose().getScale(new org.joml.Vector3f()).x() / 16f,
                ageInTicks / LOOP_TICKS + (player.getId() % 64) * 0.137f);
        if (equipped != 0) {
            // Leggings without a chest piece also show the body puffs above the waist.
            int flags = equipped | ((equipped & (1 << EquipmentSlot.CHEST.ordinal())) == 0
                    && (equipped & (1 << EquipmentSlot.LEGS.ordinal())) != 0 ? WAIST_BIT : 0);
            PlayerModel<AbstractClientPlayer> model = getParentModel();
            ModelPart[] parts = {model.head, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg};
            for (int p = 0; p < parts.length; ++p) {
                poseStack.pushPose();
                parts[p].translateAndRotate(poseStack);
                Matrix4f part = poseStack.last().pose();
                for (Puff puff : ARMOUR.get(p)) {
                    // A puff shows if any one of its slot bits is worn.
                    if ((puff.slots() & flags) != 0) {
                        // BOXES are in pixels, so 1/16 turns them into model units.
                        pen.puff(part, puff, 1f / 16f, ARMOUR_SIZE_FROM, ARMOUR_SIZE_TO, ARMOUR_PUSH, ARMOUR_RISE, ARMOUR_ALPHA);
                    }
                }
                poseStack.popPose();
            }
        }
        if (rightHeld) {
            held(pen, poseStack, player, rightHand, HumanoidArm.RIGHT);
        }
        if (leftHeld) {
            held(pen, poseStack, player, leftHand, HumanoidArm.LEFT);
        }
        // After this frame's late draw the batch goes straight to the buffer.
        if (drawn) {
            out.drawTo(bufferSource.getBuffer(DARKNESS));
        }
    }

    private void held(Pen pen, PoseStack poseStack, AbstractClientPlayer player, ItemStack stack, HumanoidArm arm) {
        boolean left = arm == HumanoidArm.LEFT;
        var display = left ? ItemDisplayContext.THIRD_PERSON_LEFT_HAND : ItemDisplayContext.THIRD_PERSON_RIGHT_HAND;
        poseStack.pushPose();
        getParentModel().translateToHand(arm, poseStack);
        // The held-item pose of the third-person hand.
        poseStack.mulPose(com.mojang.math.Axis.XP.rotationDegrees(-90f));
        poseStack.mulPose(com.mojang.math.Axis.YP.rotationDegrees(180f));
        poseStack.translate((left ? -1f : 1f) / 16f, 0.125f, -0.625f);
        var model = net.minecraft.client.Minecraft.getInstance().getItemRenderer()
                .getModel(stack, player.level(), player, player.getId() + display.ordinal());
        model = net.neoforged.neoforge.client.ClientHooks.handleCameraTransforms(poseStack, model, display, left);
        poseStack.translate(-0.5f, -0.5f, -0.5f);
        Matrix4f hand = poseStack.last().pose();
        // Keyed by model identity: puffs are built once per baked model and are already in model
        // units, hence unit 1.
        for (Puff puff : HELD.computeIfAbsent(model, AncientSteelDarknessLayer::heldPuffs)) {
            pen.puff(hand, puff, 1f, HELD_SIZE_FROM, HELD_SIZE_TO, HELD_PUSH, HELD_RISE, HELD_ALPHA);
        }
        poseStack.popPose();
    }

    /** Vertices kept in a growable float buffer until they are drawn. */
    private static final class Batch {
        /**
         * Colour and light are ints carried in float slots through intBitsToFloat. drawTo reads
         * them back with floatToRawIntBits.
         */
        private static final int STRIDE = 10; // x y z color uv light nx ny nz
        private float[] data = new float[STRIDE * 256];
        private int size;

        void reset() {
            size = 0;
        }

        boolean isEmpty() {
            return size == 0;
        }

        void vertex(float x, float y, float z, int color, float u, float v, int light, float nx, float ny, float nz) {
            // size counts floats, not vertices. Capacity doubles whenever the next vertex would
            // not fit, so it starts at 256 vertices.
            if (size + STRIDE > data.length) {
                data = Arrays.copyOf(data, data.length * 2);
            }
            float[] d = data;
            int i = size;
            d[i] = x;
            d[i + 1] = y;
            d[i + 2] = z;
            d[i + 3] = Float.intBitsToFloat(color);
            d[i + 4] = u;
            d[i + 5] = v;
            d[i + 6] = Float.intBitsToFloat(light);
            d[i + 7] = nx;
            d[i + 8] = ny;
            d[i + 9] = nz;
            size += STRIDE;
        }

        void drawTo(com.mojang.blaze3d.vertex.VertexConsumer out) {
            float[] d = data;
            // Each pass emits one vertex, with no overlay.
            for (int i = 0; i < size; i += STRIDE) {
                out.addVertex(d[i], d[i + 1], d[i + 2], Float.floatToRawIntBits(d[i + 3]),
                        d[i + 4], d[i + 5], OverlayTexture.NO_OVERLAY, Float.floatToRawIntBits(d[i + 6]),
                        d[i + 7], d[i + 8], d[i + 9]);
            }
        }
    }

    /** One rendering's drawing state: the timeline the puffs share and the puff loop itself. */
    private static final class Pen {
        private final Batch out;
        private final org.joml.Vector3f left, up;
        private final int light;
        private final float px, loops, breath;

        Pen(Batch out, org.joml.Vector3f left, org.joml.Vector3f up, int light, float px, float loops) {
            this.out = out;
            this.left = left;
            this.up = up;
            this.light = light;
            // abs keeps a mirrored pose from flipping drift and size.
            this.px = Math.abs(px);
            this.loops = loops;
            // The cloud's breath, common to every puff: BREATH_LOW..BREATH_HIGH, alpha only.
            this.breath = BREATH_LOW + (BREATH_HIGH - BREATH_LOW) * (0.5f + 0.5f * Mth.sin(loops * Mth.TWO_PI));
        }

        void puff(Matrix4f part, Puff puff, float unit, float sizeFrom, float sizeTo, float push, float rise, float alphaMax) {
            // speed is 1 or 2 loops per cycle. Example: loops 2.3, speed 2, phase 0.5 gives 5.1,
            // so life is 0.1.
            float life = loops * puff.speed() + puff.phase();
            life -= (float) Mth.floor(life);
            // Fades in and out over its 0..1 life.
            float appear = (float) Math.pow(Mth.sin(life * Mth.PI), 1.2);
            // Skips the nearly invisible ends of each life.
            if (appear <= 0.002f) {
                return;
            }
            org.joml.Vector3f c = part.transformPosition(new org.joml.Vector3f(puff.x() * unit, puff.y() * unit, puff.z() * unit));
            org.joml.Vector3f n = part.transformDirection(new org.joml.Vector3f(puff.nx(), puff.ny(), puff.nz()));
            // The transformed normal can vanish under a zero-scale pose. Normalising it would then
            // give NaN.
            if (n.lengthSquared() < 1.0e-12f) {
                return;
            }
            n.normalize();
            // Drifts out along its normal and rises as it ages.
            c.add(n.x * (BORN_OFF + push * life) * px, n.y * (BORN_OFF + push * life) * px + rise * life * px,
                    n.z * (BORN_OFF + push * life) * px);
            // The camera sits at the origin; the quad is billboarded toward it.
            org.joml.Vector3f eye = new org.joml.Vector3f(c).negate();
            // A puff at the camera has no direction to face.
            if (eye.lengthSquared() < 1.0e-8f) {
                return;
            }
            eye.normalize();
            // Edge-on puffs (dot 0) get full strength. A puff facing the camera straight on (dot
            // 1) keeps RIM_LEAST, 0.3.
            float rim = RIM_LEAST + (1f - RIM_LEAST) * (float) Math.pow(1f - Math.abs(n.dot(eye)), 1.5);
            float alpha = Mth.clamp(alphaMax * breath * rim * appear, 0f, 1f);
            if (alpha < 0.004f) {
                return;
            }
            // Armour puffs grow from 4 to 9.5 px across their life, so the half-size runs from 2
            // to 4.75 px.
            float half = (sizeFrom + (sizeTo - sizeFrom) * life) * 0.5f * px;
            // Alpha goes in the top byte, rounded, with RGB white. Alpha 1 gives 0xFFFFFFFF.
            int color = (int) (alpha * 255f + 0.5f) << 24 | 0xFFFFFF;
            // Sprite 2 of 4 spans u 0.5 to 0.75.
            float u0 = puff.sprite() / (float) SPRITES, u1 = (puff.sprite() + 1) / (float) SPRITES;
            // Corners run around the quad along the camera's left and up axes. NO_CULL makes the
            // winding irrelevant.
            vertex(c, half, half, color, u0, 0f, eye);
            vertex(c, -half, half, color, u1, 0f, eye);
            vertex(c, -half, -half, color, u1, 1f, eye);
            vertex(c, half, -half, color, u0, 1f, eye);
        }

        private void vertex(org.joml.Vector3f c, float l, float u, int color, float tu, float tv, org.joml.Vector3f eye) {
            // The normal sent is the direction to the camera, so lighting treats the quad as
            // facing the viewer.
            out.vertex(c.x + left.x * l + up.x * u, c.y + left.y * l + up.y * u, c.z + left.z * l + up.z * u,
                    color, tu, tv, light, eye.x, eye.y, eye.z);
        }
    }

    /**
     * Puffs scattered over each inflated model box, faces picked by area, each tagged with the
     * armour slots it shows for.
     */
    private static List<List<Puff>> armourPuffs() {
        // A fixed seed gives the same puff layout on every run.
        RandomSource random = RandomSource.create(1592646219L);
        final int head = 1 << EquipmentSlot.HEAD.ordinal(), chest = 1 << EquipmentSlot.CHEST.ordinal(),
                legs = 1 << EquipmentSlot.LEGS.ordinal(), feet = 1 << EquipmentSlot.FEET.ordinal(),
                waist = WAIST_BIT;
        List<List<Puff>> out = new java.util.ArrayList<>();
        for (int p = 0; p < BOXES.length; ++p) {
            float[] cell = BOXES[p];
            // The model's box, grown by its inflation.
            float grow = cell[6];
            float x0 = cell[0] - grow, y0 = cell[1] - grow, z0 = cell[2] - grow;
            float bw = cell[3] + grow * 2, bh = cell[4] + grow * 2, bd = cell[5] + grow * 2;
            // These areas follow the switch order below: down/up, west/east, north/south. For the
            // head, every face is 11.2 × 11.2 = 125.44.
            float[] area = {bw * bd, bw * bd, bh * bd, bh * bd, bw * bh, bw * bh};
            float total = 0;
            for (float a : area) {
                total += a;
            }
            List<Puff> puffs = new java.util.ArrayList<>();
            for (int k = 0; k < (int) cell[7]; ++k) {
                float pick = random.nextFloat() * total;
                int face = 0;
                // This picks a face weighted by area. The face < 5 bound stops float rounding from
                // running past the last face.
                while (face < 5 && pick >= area[face]) {
                    pick -= area[face];
                    ++face;
                }
                float s = random.nextFloat(), t = random.nextFloat();
                float x, y, z, nx = 0, ny = 0, nz = 0;
                switch (face) {
                    case 0 -> { // down
                        x = x0 + s * bw; y = y0; z = z0 + t * bd; ny = -1;
                    }
                    case 1 -> { // up
                        x = x0 + s * bw; y = y0 + bh; z = z0 + t * bd; ny = 1;
                    }
                    case 2 -> { // west
                        x = x0; y = y0 + s * bh; z = z0 + t * bd; nx = -1;
                    }
                    case 3 -> { // east
                        x = x0 + bw; y = y0 + s * bh; z = z0 + t * bd; nx = 1;
                    }
                    case 4 -> { // north
                        x = x0 + s * bw; y = y0 + t * bh; z = z0; nz = -1;
                    }
                    default -> { // south
                        x = x0 + s * bw; y = y0 + t * bh; z = z0 + bd; nz = 1;
                    }
                }
                int slots = switch (p) {
                    case 0 -> head; // the helmet owns the head
                    // Model y grows downward, so y of 9 and above is the hips.
                    case 1 -> y >= WAIST ? chest | waist : chest; // lower body also shows for the waist
                    case 2, 3 -> chest; // arms wear the chest
                    // Legs span y -1.1 to 13.1. The boots take y ≥ about 7.08.
                    default -> y < BOOTS_TOP ? legs : feet; // lower legs wear the boots
                };
                // phase is in 0..1 and speed is 1 or 2.
                puffs.add(new Puff(x, y, z, nx, ny, nz, random.nextFloat(), 1 + random.nextInt(2),
                        random.nextInt(SPRITES), slots));
            }
            out.add(List.copyOf(puffs));
        }
        return List.copyOf(out);
    }

    /**
     * Puffs on the baked model's shaded quads: one per quad, up to {@link #HELD_COUNT} quads
     * picked at random.
     */
    private static List<Puff> heldPuffs(BakedModel model) {
        // A fixed seed means a given model always gets the same puffs.
        var random = RandomSource.create(3662372589L);
        List<float[]> faces = new java.util.ArrayList<>();
        // null first takes the unculled quads, then each culled side.
        for (var side : new Direction[]{null, Direction.DOWN, Direction.UP, Direction.NORTH,
                Direction.SOUTH, Direction.WEST, Direction.EAST}) {
            for (BakedQuad quad : model.getQuads(null, side, RandomSource.create(42L))) {
                float[] f = quad.isShade() ? face(quad) : null;
                if (f != null) {
                    faces.add(f);
                }
            }
        }
        // Shuffle, then take what fits in the puff budget.
        for (int i = faces.size() - 1; i > 0; --i) {
            java.util.Collections.swap(faces, i, random.nextInt(i + 1));
        }
        List<Puff> out = new java.util.ArrayList<>();
        for (int k = 0; k < Math.min(HELD_COUNT, faces.size()); ++k) {
            float[] f = faces.get(k);
            // Lifted slightly off the face, in model units.
            float lift = 0.05f * 0.25f;
            out.add(new Puff(f[0] + f[3] * lift, f[1] + f[4] * lift, f[2] + f[5] * lift,
                    f[3], f[4], f[5], random.nextFloat(), 1 + random.nextInt(2),
                    random.nextInt(SPRITES), 0));
        }
        return List.copyOf(out);
    }

    /** A quad's centroid, then its face normal turned toward the quad's direction. */
    private static float[] face(BakedQuad quad) {
        int[] vertices = quad.getVertices();
        // Ints per vertex, assuming four vertices. Position must be the first three ints, read as
        // floats.
        int words = vertices.length / 4;
        // Too short to hold a position.
        if (words < 3) {
            return null;
        }
        org.joml.Vector3f[] v = new org.joml.Vector3f[4];
        org.joml.Vector3f center = new org.joml.Vector3f();
        for (int i = 0; i < 4; ++i) {
            v[i] = new org.joml.Vector3f(Float.intBitsToFloat(vertices[i * words]),
                    Float.intBitsToFloat(vertices[i * words + 1]),
                    Float.intBitsToFloat(vertices[i * words + 2]));
            center.add(v[i]);
        }
        center.mul(0.25f);
        // The cross product of two edges from vertex 0 gives zero for a degenerate quad, which
        // then yields null.
        org.joml.Vector3f n = new org.joml.Vector3f(v[1]).sub(v[0]).cross(new org.joml.Vector3f(v[3]).sub(v[0]));
        if (n.lengthSquared() < 1.0e-12f) {
            return null;
        }
        n.normalize();
        // Outward: the same side as the quad's stored direction.
        var dir = quad.getDirection();
        org.joml.Vector3f out = new org.joml.Vector3f(dir.getStepX(), dir.getStepY(), dir.getStepZ());
        // The cross product's sign depends on winding, so it is matched to the stored direction.
        if (n.dot(out) < 0f) {
            n.negate();
        }
        return new float[]{center.x, center.y, center.z, n.x, n.y, n.z};
    }

    /**
     * Whether the layer is being drawn in the world: the model point 1.501 up in model space must
     * land near the player's camera-relative position.
     */
    private static boolean inWorld(PoseStack pose, AbstractClientPlayer player, float partial,
                                   Vec3 camera) {
        org.joml.Vector3f local = pose.last().pose().transformPosition(new org.joml.Vector3f(0f, 1.501f, 0f));
        Vec3 expect = player.getPosition(partial).subtract(camera);
        double dx = local.x() - expect.x, dy = local.y() - expect.y, dz = local.z() - expect.z;
        // The allowed gap is 2.5 blocks, widened for scale above 1. A scale of 2 allows 5 blocks.
        double breadth = 2.5 * Math.max(1.0, player.getScale());
        return dx * dx + dy * dy + dz * dz < breadth * breadth;
    }

    @net.neoforged.fml.common.EventBusSubscriber(modid = "divinity", value = net.neoforged.api.distmarker.Dist.CLIENT)
    public static final class Late {
        private Late() {
        }

        @net.neoforged.bus.api.SubscribeEvent
        public static void onStage(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
            if (event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_SKY) {
                // Drops batches of players not drawn last frame. The rest are cleared for reuse.
                FRAME.values().removeIf(Batch::isEmpty);
                FRAME.values().forEach(Batch::reset);
                drawn = false;
                return;
            }
            if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) {
                return;
            }
            // Set before the empty check, so renders later this frame still draw straight to the
            // buffer.
            drawn = true;
            if (FRAME.values().stream().allMatch(Batch::isEmpty)) {
                return;
            }
            net.minecraft.client.renderer.MultiBufferSource.BufferSource buffers =
                    net.minecraft.client.Minecraft.getInstance().renderBuffers().bufferSource();
            // Flush the pending batches first so the smoke draws after them.
            for (RenderType pending : new RenderType[]{net.minecraft.client.renderer.Sheets.translucentCullBlockSheet(),
                    net.minecraft.client.renderer.Sheets.bannerSheet(), net.minecraft.client.renderer.Sheets.shieldSheet(),
                    RenderType.armorEntityGlint(), RenderType.glint(), RenderType.glintTranslucent(),
                    RenderType.entityGlint(), RenderType.entityGlintDirect()}) {
                buffers.endBatch(pending);
            }
            com.mojang.blaze3d.vertex.VertexConsumer out = buffers.getBuffer(DARKNESS);
            for (Batch batch : FRAME.values()) {
                batch.drawTo(out);
            }
            buffers.endBatch(DARKNESS);
        }
    }

    @net.neoforged.fml.common.EventBusSubscriber(modid = "divinity", value = net.neoforged.api.distmarker.Dist.CLIENT,
            bus = net.neoforged.fml.common.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {
        }

        @net.neoforged.bus.api.SubscribeEvent
        public static void addLayers(net.neoforged.neoforge.client.event.EntityRenderersEvent.AddLayers event) {
            // Entries are keyed by model identity, so ones for earlier baked models would never be
            // hit again.
            HELD.clear();
            for (PlayerSkin.Model model : event.getSkins()) {
                if (event.getSkin(model) instanceof PlayerRenderer renderer) {
                    // One layer per skin model renderer.
                    renderer.addLayer(new AncientSteelDarknessLayer(renderer));
                }
            }
        }
    }
}
