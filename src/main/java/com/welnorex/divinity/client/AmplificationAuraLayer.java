package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AmplificationVisualState;
import com.welnorex.divinity.amplification.AwakeningAbilityMath;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.Twilight;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Everything near the body during Amplification and Awakening: the gilded
 * body glow, the flames at the skin, the arc lightning crawling the
 * surface, and the actions (gathering for the ray, orb in the hands).
 *
 * <p>The skeleton is built from the actual {@link PlayerModel} parent model,
 * including slim/wide arms, and every effect is positioned in body space
 * through the live pose.</p>
 *
 * <p>Everything is deterministic in (player id, time), so no per-effect state
 * is kept.</p>
 */
public final class AmplificationAuraLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>>
{
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    private static final DivineFxGeo.Rgba HALO = new DivineFxGeo.Rgba(1f, 0.96f, 0.8f, 1f);
    private static final DivineFxGeo.Rgba SPARK = new DivineFxGeo.Rgba(1f, 0.97f, 0.62f, 1f);
    private static final DivineFxGeo.Rgba GOLD = new DivineFxGeo.Rgba(1f, 0.78f, 0.22f, 1f);
    private static final DivineFxGeo.Rgba AMBER = new DivineFxGeo.Rgba(1f, 0.5f, 0.1f, 1f);
    private static final DivineFxGeo.Rgba CRIMSON = new DivineFxGeo.Rgba(1f, 0.22f, 0.08f, 1f);
    private static final DivineFxGeo.Rgba BLOOD = new DivineFxGeo.Rgba(0.9f, 0.08f, 0.04f, 1f);
    private static final DivineFxGeo.Rgba DIVINE = new DivineFxGeo.Rgba(1f, 0.97f, 0.86f, 1f);

    /** Model space: y points down, so "up the body" is -y. */
    private static final Vec3 MODEL_UP = new Vec3(0, -1, 0);

    public AmplificationAuraLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent)
    {
        super(parent);
    }

    @Override
    public void render(PoseStack ps, MultiBufferSource buffer, int packedLight, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTicks, float ageInTicks,
                       float netHeadYaw, float headPitch)
    {
        if (player.isInvisible() || player.isSpectator())
        { return; }

        int packed = AmplificationVisualState.get(player);
        int phase = AmplificationVisualState.phase(packed);
        int level = AmplificationVisualState.amplificationLevel(packed);
        boolean awakening = phase == 1;
        // Outside Awakening, nothing is drawn until the Amplification level is above 0.
        if (!awakening && level <= 0)
        { return; }

        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        if (!inWorld(ps, player, partialTicks, camera.getPosition()))
        { return; }
        Vector3f left = camera.getLeftVector();
        Vector3f up = camera.getUpVector();
        DivineFxGeo fx = DivineFxGeo.inPose(buffer.getBuffer(DivinityRenderTypes.rays()), ps.last().pose(), left, up);

        // The skeleton is rebuilt every frame from the parent model, so it follows the pose the
        // model holds when this layer runs.
        Skeleton body = new Skeleton((PlayerModel<?>) getParentModel(), player.getSkin().model() == PlayerSkin.Model.SLIM);
        int id = player.getId();
        int stage = AscensionState.getStage(player).id();
        boolean ascended = stage > 0;
        float time = ageInTicks;

        int myAction = ClientAwakeningActions.action(player);
        float actionElapsed = ClientAwakeningActions.elapsed(player, partialTicks);
        // Only action 1, the ray, builds charge; every other action leaves charge at 0.
        float charge = myAction == 1 ? AwakeningAbilityMath.releaseCharge(actionElapsed) : 0f;

        // This generator is only ever used after lightning and groundStrikes call setSeed on it,
        // so its initial seed never shows on screen.
        RandomSource rng = RandomSource.create();
        if (awakening)
        {
            // Awakening visuals never use a level below 5 for their progress.
            float stageProgress = AwakeningAbilityMath.progress(Math.max(5, AmplificationVisualState.awakeningLevel(packed)));
            // a sharp bright pulse every 18 ticks, offset per player
            float surge = (float) Math.pow(1.0 - (time + id % 64 * 3.7f) % 18f / 18f, 6.0);
            Palette pal = palette(player, stage, time);
            float fadeOut = ascended ? 0.55f : 1f;

            // Skin glow: a luminous shell riding on the body, brightening with the pulse and the charge.
            bodyGlow(fx, body, 1.0, pal.heart.mix(pal.glow, 0.35f).alpha((0.14f + 0.06f * surge + 0.12f * charge) * fadeOut));
            bodyGlow(fx, body, 2.0, pal.glow.alpha((0.10f + 0.05f * surge + 0.08f * charge) * fadeOut));

            // Flames at skin level, all over the body.
            int count = ascended ? 14 + 2 * stage : 18;
            count += Math.round(10f * charge);
            double length = 0.5 + 0.3 * stageProgress + 0.25 * surge + 0.3 * charge;
            flames(fx, body, id, time, count, length, 0.2 + 0.05 * stageProgress,
                    pal.heart, pal.edge, (0.6f + 0.25f * surge) * (ascended ? 0.8f : 1f));

            // Arc lightning crawls the skin.
            lightning(fx, id, time, 6 + stage + Math.round(6f * charge), 0.4, 0.95, 0.022,
                    pal.arcCore, pal.arcGlow, 0.75f, rng);
            // Ground strikes: bolts touching down around the base now and then.
            groundStrikes(fx, id, time, 2 + stage, pal.arcCore, pal.edge, rng);
            // Sparkles drifting off the body.
            sparkles(fx, body, id, time, 5 + stage, pal.arcCore, 1f);
        } else
        {
            // Amplification: lighter and warmer, scaling with the level — a faint golden
            // skin glow, small flames and thin crawling arcs.
            float k = level / 20f;
            // The flicker swings between 0.7 and 1.0, and the player id offsets its phase so
            // players don't flicker in step.
            float flicker = 0.85f + 0.15f * Mth.sin(time * 0.09f + id);
            bodyGlow(fx, body, 1.0, GOLD.alpha((0.04f + 0.12f * k) * flicker + 0.1f * charge));
            bodyGlow(fx, body, 1.8, AMBER.mix(GOLD, 0.5f).alpha((0.03f + 0.08f * k) * flicker));
            flames(fx, body, id, time, 3 + level * 3 / 5, 0.18 + 0.32 * k + 0.25 * charge, 0.1 + 0.08 * k,
                    HALO, GOLD, (0.25f + 0.45f * k) * flicker);
            // Thin crawling gold forks.
            lightning(fx, id, time, 1 + level / 4 + Math.round(4f * charge), 0.36, 0.55 + 0.25 * k,
                    0.011 + 0.006 * k, SPARK, GOLD, 0.3f + 0.5f * k, rng);
            if (level >= 5)
            { // from level 5 on: a few sparkles on the body
                sparkles(fx, body, id, time, 1 + level / 6, SPARK, 0.5f + 0.5f * k);
            }
        }

        // Actions: gathering for the ray, the orb in the hands.
        DivineFxGeo.Rgba actionColor = ascended ? DIVINE : GOLD;
        if (myAction == 1)
        {
            gathering(fx, time, charge, actionColor);
        } else if (myAction == 4)
        {
            orbInHands(fx, actionElapsed, time, actionColor, ascended);
        }
    }

    // ------------------------------------------------------------------ palette

    private record Palette(DivineFxGeo.Rgba heart, DivineFxGeo.Rgba edge, DivineFxGeo.Rgba glow,
                           DivineFxGeo.Rgba arcCore, DivineFxGeo.Rgba arcGlow)
    {
    }

    private static Palette palette(AbstractClientPlayer player, int stage, float time)
    {
        return switch (stage)
        {
            case 0 -> new Palette(HALO, CRIMSON, BLOOD, SPARK, AMBER);
            case 2 ->
            { // cycling prism colours
                DivineFxGeo.Rgba holo = DivineForms.prism(time * 0.006f, 0.7f);
                yield new Palette(WHITE, holo, DivineForms.PEARL, WHITE, holo);
            }
            case 3 ->
            { // ash and violet while Twilight is active, starlight otherwise
                if (Twilight.isActive(player))
                {
                    yield new Palette(DivineForms.ASH.mix(WHITE, 0.3f), DivineForms.ASH,
                            DivineForms.ASH.mix(DivineForms.VIOLET, 0.3f), DivineForms.ASH.mix(WHITE, 0.5f), DivineForms.VIOLET);
                }
                yield new Palette(DivineForms.STARLIGHT, DivineForms.COSMIC,
                        DivineForms.COSMIC.mix(DivineForms.TD_GOLD, 0.2f), DivineForms.STARLIGHT, DivineForms.VIOLET);
            }
            // Stage 1 and any stage not listed use the gold palette.
            default -> new Palette(DIVINE, GOLD, GOLD, WHITE, GOLD);
        };
    }

    // --------------------------------------------------------------- validation

    /**
     * Whether the pose maps the model's feet close to the player's actual
     * position relative to the camera, i.e. the player is being drawn in the
     * world. The tolerance grows with the player's scale.
     */
    private static boolean inWorld(PoseStack ps, AbstractClientPlayer player, float partialTicks, Vec3 camera)
    {
        // The model point 1.501 below the pivot is compared with the player's interpolated
        // position, so it is expected to land on the feet. Only a pose that places the model where
        // the player stands in the world passes; a pose drawn anywhere else fails and the whole
        // layer is skipped.
        org.joml.Vector3f head = ps.last().pose().transformPosition(new org.joml.Vector3f(0f, 1.501f, 0f));
        Vec3 eye = player.getPosition(partialTicks).subtract(camera);
        double dx = head.x() - eye.x, dy = head.y() - eye.y, dz = head.z() - eye.z;
        // The floor of 1.0 keeps the radius at 2.5 blocks or more for small players. At scale 2
        // the radius is 5, compared squared against 25.
        double tolerance = 2.5 * Math.max(1.0, player.getScale());
        return dx * dx + dy * dy + dz * dz < tolerance * tolerance;
    }

    // ---------------------------------------------------------------- skeleton

    /** Model-space joint points rebuilt from the parent model's live pose. */
    private static final class Skeleton
    {
        final Vec3 head, neck, hips, rightShoulder, rightHand, leftShoulder, leftHand, rightHip, rightFoot, leftHip, leftFoot, center;

        Skeleton(PlayerModel<?> model, boolean slim)
        {
            float arm = slim ? 0.5F : 1.0F; // slim arms are narrower, so their line sits further in
            head = point(model.head, 0, -4, 0);
            neck = point(model.body, 0, 0, 0);
            hips = point(model.body, 0, 12, 0);
            rightShoulder = point(model.rightArm, -arm, -1, 0);
            rightHand = point(model.rightArm, -arm, 10, 0);
            leftShoulder = point(model.leftArm, arm, -1, 0);
            leftHand = point(model.leftArm, arm, 10, 0);
            rightHip = point(model.rightLeg, 0, 0, 0);
            rightFoot = point(model.rightLeg, 0, 12, 0);
            leftHip = point(model.leftLeg, 0, 0, 0);
            leftFoot = point(model.leftLeg, 0, 12, 0);
            center = neck.add(hips).scale(0.5);
        }

        private static Vec3 point(ModelPart part, float px, float py, float pz)
        {
            // The vanilla render pose applies z, then y, then x rotations.
            Vector3f p = new Vector3f(px / 16f, py / 16f, pz / 16f);
            // An unrotated part skips the quaternion; the result is the same.
            if (part.xRot != 0f || part.yRot != 0f || part.zRot != 0f)
            {
                new Quaternionf().rotationZYX(part.zRot, part.yRot, part.xRot).transform(p);
            }
            // The pivot offset, stored in pixels, is added after the rotation, because parts
            // rotate about their own pivot.
            return new Vec3(p.x + part.x / 16f, p.y + part.y / 16f, p.z + part.z / 16f);
        }

        Vec3[] segment(int part)
        {
            return switch (part)
            {
                case 0 -> new Vec3[]{neck, hips};
                case 1 -> new Vec3[]{rightShoulder, rightHand};
                case 2 -> new Vec3[]{leftShoulder, leftHand};
                case 3 -> new Vec3[]{rightHip, rightFoot};
                case 4 -> new Vec3[]{leftHip, leftFoot};
                // Index 5 and any other value give a zero-length segment on the head point.
                default -> new Vec3[]{head, head};
            };
        }

        static double thickness(int part)
        {
            return part == 0 ? 0.26 : (part == 5 ? 0.28 : 0.14);
        }
    }

    // ------------------------------------------------------------------- glow

    private static void bodyGlow(DivineFxGeo fx, Skeleton body, double scale, DivineFxGeo.Rgba color)
    {
        // Layers below about one 8-bit alpha step would not be visible, so no geometry is emitted
        // for them.
        if (color.a() <= 0.004f)
        { return; }
        fx.streak(body.neck, body.hips, 0.40 * scale, 0.34 * scale, color, color); // torso
        double limb = 0.22 * scale;
        fx.streak(body.rightShoulder, body.rightHand, limb, limb * 0.8, color, color);
        fx.streak(body.leftShoulder, body.leftHand, limb, limb * 0.8, color, color);
        fx.streak(body.rightHip, body.rightFoot, limb, limb * 0.8, color, color);
        fx.streak(body.leftHip, body.leftFoot, limb, limb * 0.8, color, color);
        fx.flare(body.head, 0.5 * scale, color);
        fx.flare(body.center, 0.75 * scale, color.times(0.6f));
    }

    // ------------------------------------------------------------------ flames

    /**
     * Flames springing from the skin. Each flame is rebuilt per frame from a
     * quantized (id, flame, time) seed: flames erupt, rise, gutter out and
     * respawn without any state, and every client draws the same ones.
     */
    private static void flames(DivineFxGeo fx, Skeleton body, int id, float time, int count,
                               double length, double width, DivineFxGeo.Rgba heart,
                               DivineFxGeo.Rgba tip, float alpha)
    {
        for (int i = 0; i < count; i++)
        {
            float span = 9f + (i * 7 % 7);
            // The integer part of phaseF counts generations and u in [0, 1) is the life fraction.
            // For example, i = 1, id = 13 and time = 20 give 22.37 / 9 = 2.49, so gen is 2 and u
            // is 0.49.
            float phaseF = (time + i * 2.37f + (id % 13)) / span;
            long gen = (long) Math.floor(phaseF);
            float u = phaseF - gen;
            // The seed changes only when gen rolls over, so a flame keeps its part, spot and yaw
            // for its whole life. The order of the r calls below is part of the layout: adding,
            // removing or reordering a draw moves every flame.
            RandomSource r = RandomSource.create(id * 7919L + i * 104729L + gen * 1299709L);
            int part = pickPart(r);
            Vec3[] seg = body.segment(part);
            // The head segment has both ends on one point, so no position is drawn for it. That
            // shifts every later draw for head flames.
            double t = part == 5 ? 0 : r.nextDouble();
            Vec3 on = seg[0].add(seg[1].subtract(seg[0]).scale(t));
            double yaw = r.nextDouble() * Math.PI * 2;
            Vec3 radial = new Vec3(on.x - body.center.x, 0, on.z - body.center.z);
            // Near the vertical axis through the body centre, atan2 has no useful direction, so
            // the random yaw drawn above is kept.
            if (radial.lengthSqr() > 1.0e-4)
            { yaw = Math.atan2(radial.z, radial.x) + (r.nextDouble() - 0.5) * 1.6; }
            // Depth is scaled by 0.7, matching the body being thinner front to back than side to
            // side.
            Vec3 blow = new Vec3(Math.cos(yaw), 0, Math.sin(yaw) * 0.7);
            Vec3 base = on.add(blow.scale(Skeleton.thickness(part) + 0.03));

            // Rise and gutter along a smooth life curve.
            float life = (float) Math.sin(Math.PI * u);
            // The 0.6 power makes flames reach most of their length early in life. Lengths under
            // 0.02 near birth and death are skipped entirely.
            double len = length * (0.55 + 0.45 * r.nextDouble()) * Math.pow(life, 0.6);
            if (len < 0.02)
            { continue; }
            // The flame base drifts up the body by up to 0.45 of the length over its life.
            base = base.add(MODEL_UP.scale(length * 0.45 * u));
            double swayYaw = r.nextDouble() * Math.PI * 2;
            double amp = (0.06 + 0.1 * r.nextDouble()) * Math.sin(time * 0.35 + i * 1.7) + 0.04;
            Vec3 sway = new Vec3(Math.cos(swayYaw), 0, Math.sin(swayYaw)).scale(amp).add(blow.scale(0.05));
            Vec3 p1 = base.add(MODEL_UP.scale(len * 0.33)).add(sway.scale(0.25));
            Vec3 p2 = base.add(MODEL_UP.scale(len * 0.68)).add(sway.scale(0.65));
            Vec3 tipPos = base.add(MODEL_UP.scale(len)).add(sway);
            double w = width * (0.7 + 0.6 * r.nextDouble()) * (0.5 + 0.5 * life);
            float a = alpha * life;
            // This is the outer sheath in the tip colour, followed by a narrower inner thread in
            // the heart colour. Both taper to zero width and zero alpha at the tip.
            fx.streak(base, p1, w * 0.7, w, tip.alpha(a * 0.55f), tip.alpha(a * 0.65f));
            fx.streak(p1, p2, w, w * 0.55, tip.alpha(a * 0.65f), tip.alpha(a * 0.4f));
            fx.streak(p2, tipPos, w * 0.55, 0.0, tip.alpha(a * 0.4f), tip.alpha(0f));
            // inner thread
            fx.streak(base, p1, w * 0.25, w * 0.35, heart.alpha(a * 0.8f), heart.alpha(a * 0.9f));
            fx.streak(p1, p2, w * 0.35, w * 0.15, heart.alpha(a * 0.9f), heart.alpha(a * 0.5f));
            fx.streak(p2, tipPos, w * 0.15, 0.0, heart.alpha(a * 0.5f), heart.alpha(0f));
        }
    }

    private static int pickPart(RandomSource r)
    {
        int roll = r.nextInt(10);
        if (roll < 3)
        { return 0; }                  // torso
        if (roll < 5)
        { return 1 + (roll & 1); }     // right arm / left arm
        if (roll < 8)
        { return 3 + (roll & 1); }     // right leg / left leg
        // Overall odds are 3 in 10 for the torso, 3 in 10 for the arms, 3 in 10 for the legs and 1
        // in 10 for the head.
        return roll == 8 ? 5 : 1 + r.nextInt(2); // head, otherwise an arm
    }

    // --------------------------------------------------------------- sparkles

    /** Motes breaking off the body, rising a short way before fading out. */
    private static void sparkles(DivineFxGeo fx, Skeleton body, int id, float time, int count,
                                 DivineFxGeo.Rgba color, float alpha)
    {
        for (int i = 0; i < count; i++)
        {
            float span = 22f + (i * 5 % 9);
            float phaseF = (time + i * 6.1f + (id % 17)) / span;
            long gen = (long) Math.floor(phaseF);
            float u = phaseF - gen;
            RandomSource r = RandomSource.create(id * 31L + i * 7907L + gen * 15485863L);
            int part = r.nextInt(6);
            Vec3[] seg = body.segment(part);
            Vec3 at = seg[0].add(seg[1].subtract(seg[0]).scale(r.nextDouble()))
                    .add((r.nextDouble() - 0.5) * 0.7, 0, (r.nextDouble() - 0.5) * 0.5)
                    .add(MODEL_UP.scale(u * 0.7));
            // The squared sine is zero at birth and death, so sparkles fade in and out without
            // popping.
            float fade = (float) Math.pow(Math.sin(Math.PI * u), 2) * alpha;
            fx.star(at, 0.07 + 0.05 * r.nextDouble(), 0.012, time * 0.08 + i, color.alpha(0.9f * fade));
            fx.flare(at, 0.05, color.alpha(0.6f * fade));
        }
    }

    // -------------------------------------------------------------- lightning

    /**
     * Short forks jumping between points in a shell around the body,
     * re-striking every few ticks in fresh spots. {@code jitter} supplies the
     * bolt detail and is re-seeded per fork, so the layout is still fully
     * (id, time)-driven.
     */
    private static void lightning(DivineFxGeo fx, int id, float time, int count, double shell,
                                  double spread, double width, DivineFxGeo.Rgba core, DivineFxGeo.Rgba glow,
                                  float alpha, RandomSource jitter)
    {
        for (int i = 0; i < count; i++)
        {
            // Each fork re-strikes every 3, 4 or 5 ticks, so the three groups change position out
            // of step.
            int window = 3 + (i % 3);
            long bucket = (long) Math.floor((time + i * 1.7f) / window);
            RandomSource r = RandomSource.create(id * 7919L + i * 104729L + bucket * 1299709L);
            // nextFloat is below 1, so a higher alpha draws more forks. At alpha 0.75 the cut-off
            // is 0.775, so about three quarters of the forks strike in each window.
            if (r.nextFloat() > 0.55f + 0.3f * alpha)
            { continue; }
            double yaw = r.nextDouble() * Math.PI * 2;
            // Model y runs from -0.45, about head height, down to 1.4, just above the feet at 1.5.
            double y = -0.45 + r.nextDouble() * 1.85; // height along the body
            double rr = shell + r.nextDouble() * 0.18;
            // The shell is an ellipse with 0.75 of the radius in depth.
            Vec3 a = new Vec3(Math.cos(yaw) * rr, y, Math.sin(yaw) * rr * 0.75);
            double yaw2 = yaw + (r.nextBoolean() ? 1 : -1) * (0.5 + r.nextDouble() * 0.9);
            double y2 = y + (r.nextDouble() - 0.5) * spread;
            double rr2 = shell + r.nextDouble() * 0.25;
            Vec3 b = new Vec3(Math.cos(yaw2) * rr2, y2, Math.sin(yaw2) * rr2 * 0.75);
            float flash = 0.55f + 0.45f * Mth.sin(time * 1.9f + i * 2.3f); // strikes flicker in waves
            // Reseeding the shared jitter per fork and bucket keeps each bolt's shape fixed for
            // its whole window instead of changing every frame.
            jitter.setSeed(id * 31L + i * 17L + bucket);
            fx.bolt(a, b, width, 5, 0.09, jitter, core.alpha(alpha * flash), glow.alpha(0.45f * alpha * flash), 1);
            // Small cores at the touch points.
            fx.flare(a, width * 6, core.alpha(0.5f * alpha * flash));
            fx.flare(b, width * 6, core.alpha(0.5f * alpha * flash));
        }
    }

    /** Ground strikes: long bolts reaching from the body down to the ground around it. */
    private static void groundStrikes(DivineFxGeo fx, int id, float time, int count,
                                      DivineFxGeo.Rgba core, DivineFxGeo.Rgba glow, RandomSource jitter)
    {
        for (int i = 0; i < count; i++)
        {
            long bucket = (long) Math.floor((time + i * 2.9f) / 5f);
            RandomSource r = RandomSource.create(id * 4421L + i * 7907L + bucket * 15485863L);
            if (r.nextFloat() > 0.6f)
            { continue; }
            double yaw = r.nextDouble() * Math.PI * 2;
            Vec3 a = new Vec3(Math.cos(yaw) * 0.3, 0.2 + r.nextDouble() * 0.6, Math.sin(yaw) * 0.2);
            double reach = 0.8 + r.nextDouble() * 0.9;
            // y = 1.5 is the feet (leg pivot at 12 px plus 12 px of leg is 24 px), so every strike
            // ends at ground level.
            Vec3 b = new Vec3(Math.cos(yaw) * reach, 1.5, Math.sin(yaw) * reach);
            jitter.setSeed(id * 13L + i * 101L + bucket);
            fx.bolt(a, b, 0.03, 7, 0.16, jitter, core.alpha(0.9f), glow.alpha(0.4f), 2);
            fx.flare(b, 0.35, glow.alpha(0.5f));
        }
    }

    // ---------------------------------------------------------------- actions

    /** Threads spiralling in towards the body while the beam charges. */
    private static void gathering(DivineFxGeo fx, float time, float charge, DivineFxGeo.Rgba core)
    {
        int threads = 6;
        for (int t = 0; t < threads; t++)
        {
            double base = t * Math.PI * 2 / threads + time * 0.11;
            Vec3 prev = null;
            double prevU = 0;
            for (int i = 0; i <= 10; i++)
            {
                double u = (i / 10.0 + time * 0.05 % 1.0) % 1.0;
                double r = 1.6 * (1 - u) + 0.25;
                double a = base + u * Math.PI * 1.5;
                Vec3 p = new Vec3(Math.cos(a) * r, 0.4 + Math.sin(a * 2) * 0.6 * (1 - u), Math.sin(a) * r);
                // Once u wraps from near 1 back to 0, the next point jumps from the inner end of
                // the spiral to the outer rim. The test on u falling drops that one long segment, and
                // the null check skips the first point.
                if (prev != null && u > prevU)
                {
                    // Threads grow brighter as they near the body and as the charge rises.
                    float alpha = (float) (0.15 + 0.6 * u) * (0.3f + 0.7f * charge);
                    fx.streak(prev, p, 0.04, 0.02, GOLD.alpha(alpha), core.alpha(alpha));
                }
                prev = p;
                prevU = u;
            }
        }
        fx.flare(new Vec3(0, 0.38, 0), 0.4 + 0.9 * charge, WHITE.alpha(0.25f + 0.5f * charge));
    }

    /** The held mass of light: an orb in front of the chest that swells with the hold. */
    private static void orbInHands(DivineFxGeo fx, float elapsed, float time, DivineFxGeo.Rgba core, boolean ascended)
    {
        // For the first 30 ticks the orb grows from 15% up to the radius for orb size 1. At 15
        // ticks it has half that radius and is drawn at 0.55 opacity.
        boolean full = elapsed >= 30f;
        double size;
        if (full)
        {
            size = AwakeningAbilityMath.orbVisualRadius(AwakeningAbilityMath.orbSize(elapsed));
        } else
        {
            size = AwakeningAbilityMath.orbVisualRadius(1f) * Mth.clamp(elapsed / 30f, 0.15f, 1f);
        }
        // The orb moves forward by 0.6 of its radius so a larger orb still clears the hands.
        Vec3 center = new Vec3(0, 0.42, -0.62 - size * 0.6); // just in front of the hands (model space)
        float pulse = 0.85f + 0.15f * Mth.sin(time * 0.8f);
        OrbVisual.draw(fx, center, size * pulse, time, full ? 1f : 0.55f, ascended);

        // Hands to the core: short bolts feeding the orb.
        RandomSource r = RandomSource.create((long) (time / 2f));
        for (int side = -1; side <= 1; side += 2)
        {
            Vec3 hand = new Vec3(side * 0.22, 0.48, -0.5);
            fx.bolt(hand, center.add(side * size * 0.5, 0, 0), 0.012, 4, 0.05, r, SPARK.alpha(0.8f), core.alpha(0.35f), 0);
        }
    }
}
