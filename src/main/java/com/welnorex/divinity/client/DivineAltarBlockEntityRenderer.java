/*
 * Draws the divine altar block entity on the client each frame. render reads the altar's phase,
 * timers, colours and ascension target once into a Scene record and hands it to two kinds of pass:
 * item and geometry passes that transform the pose stack (rings, heart, item ghosts), and additive
 * light effects drawn through one DivineFxGeo built on the rays render type and facing the camera.
 * Two static maps keyed by the packed block position keep state between frames: the accumulated
 * ring angles, and a ritual hint that is reused for up to ten ticks. While the altar is idle, the
 * hint matches the heart and pillar contents against the ritual registries and picks pillars for
 * ghost items. While the altar is sealed, or early in a completion burst, render reports the altar
 * and an intensity to DivineAltarClientEffects, and the render box widens for ascension rituals.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DeityAscensionEvents;
import com.welnorex.divinity.block.AltarPart;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.ritual.altar.AltarPhases;
import com.welnorex.divinity.ritual.altar.AltarRitual;
import com.welnorex.divinity.ritual.altar.AltarRitualRegistries;
import com.welnorex.divinity.ritual.altar.AltarSanctuary;
import com.welnorex.divinity.ritual.altar.RitualIngredient;
import com.welnorex.divinity.ritual.altar.RitualVisualSettings;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the divine altar: the rotating rings, the suspended heart, the ground sigil and the
 * ritual's light effects.
 * <p>
 * Idle altars additionally draw outlines over missing altar parts and pillars, and ghost items over
 * the pillars where a ritual's missing offerings belong. The hints are computed on the client only.
 */
public final class DivineAltarBlockEntityRenderer implements BlockEntityRenderer<DivineAltarBlockEntity> {

    // ---- Atlas references -----------------------------------------------------------------------------
    private static final ResourceLocation PALETTE =
            ResourceLocation.fromNamespaceAndPath("divinity", "block/divine_altar_palette");
    /**
     * Palette cells given as {x, y} pixel offsets in a 64-pixel grid on the palette sprite. quad
     * samples one column four pixels into the cell and rows 1.6 to 6.4 below its top, so GOLD
     * reads column 28 of 64.
     */
    private static final int[] GOLD = {24, 0};
    private static final int[] GOLD_FLAT = {16, 16};
    private static final int[] GOLD_DARK = {32, 0};
    private static final int[] SACRED = {56, 16};
    private static final int[] VIOLET = {8, 24};

    // ---- Palette --------------------------------------------------------------------------------------
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    /**
     * Tints built by Rgba.rgb from a packed RGB value at full alpha. FAIL is blended into the
     * theme for the vigil and the failure effects. VIOLET_LIGHT colours the spire tips and the
     * off-cardinal pillar outlines, and GOLD_LIGHT colours missing-part squares and the cardinal
     * pillar outlines.
     */
    private static final DivineFxGeo.Rgba FAIL = DivineFxGeo.Rgba.rgb(0xFF3355, 1f);
    private static final DivineFxGeo.Rgba VIOLET_LIGHT = DivineFxGeo.Rgba.rgb(0xB58CFF, 1f);
    private static final DivineFxGeo.Rgba GOLD_LIGHT = DivineFxGeo.Rgba.rgb(0xFFD36B, 1f);
    /**
     * Used as the ring normal for ground rings and as the second operand of groundLine's cross
     * product, which keeps every ribbon flat on the ground.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    /** Height the ground geometry floats at. */
    private static final double GROUND = 0.025;
    /** Height of the altar's first step. */
    private static final double STEP = 0.3557500;
    /** Visual settings handed to the client effects while the altar is active. */
    private static final RitualVisualSettings SHAKE = new RitualVisualSettings(20.0F, 0.12F);

    // ---- Sigil radii ----------------------------------------------------------------------------------
    private static final double INNER_RING = 2.3;
    /**
     * Radii in blocks from the block centre (0.5, 0.5), the point onCircle measures from. The rune
     * marks sit between the pillar ring and the outer ring.
     */
    private static final double PILLAR_RING = 5.35;
    private static final double OUTER_RING = 6.6;
    private static final double RUNE_RING = 6.05;

    // ---- Orrery tuning --------------------------------------------------------------------------------
    private static final float[] TILT = {12f, 66f, -58f};
    /**
     * Degrees per tick at phase speed 1 for each ring's yaw about the vertical axis. Ring 0 at
     * speed 1 turns 0.22 degrees per tick, and the signs alternate, so the middle ring turns
     * against its neighbours.
     */
    private static final float[] YAW_SPEED = {0.22f, -0.31f, 0.40f};
    /**
     * Degrees per tick at phase speed 1 for each ring's spin inside its own tilted plane. Like the
     * yaw, this is scaled by the phase speed and the elapsed ticks in ringAngles.
     */
    private static final float[] SPIN_SPEED = {0.50f, -0.70f, 0.90f};
    /**
     * Radial width of each ring band. renderRings widens it by up to 30 percent as the altar
     * opens, and gems are sized from 85 percent of it.
     */
    private static final float[] RING_WIDTH = {0.065f, 0.055f, 0.048f};
    /** Wall thickness per ring. */
    private static final float[] RING_THICK = {0.040f, 0.034f, 0.030f};

    /** Per-altar accumulated orrery angles. Client-only; never affects anything server-side. */
    private static final Map<Long, float[]> RING_STATE = new HashMap<>();

    /** Ghost-item hint cache. */
    private static final Map<Long, Hint> HINTS = new HashMap<>();

    /** The hint is drawn within this range. */
    private static final double HINT_DISTANCE = 16.0;

    /**
     * Shared item renderer, used to draw the heart, the stream ghosts and the hint ghosts as real
     * item models.
     */
    private final ItemRenderer itemRenderer;

    /**
     * Only the item renderer is kept; nothing is read from the provider context.
     */
    public DivineAltarBlockEntityRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    /** Everything one frame of the altar needs, sampled once in {@link #render}. */
    private record Scene(float time, boolean active, boolean charging, boolean encounter, boolean finishing, float t,
            float finish, float invocation, float oblation, float convergence, float revelation, double sinceComplete,
            double sinceFail, boolean bursting, boolean failing, DivineFxGeo.Rgba theme, int circle, double heartY,
            String completedOutcome, AscensionStage ascending, AscensionStage apotheosis, Vec3 feet, Vec3 chest) {}

    /** Fallback feet position above the altar, relative to the altar block. */
    static final Vec3 HOLD = new Vec3(0.5, 4.7, 0.5);
    /** Height of the chest above the feet. */
    static final double CHEST = 0.95;

    /**
     * Every per-frame value is sampled into the Scene first, so all passes see the same phase and
     * timing. Pose-stack passes run before the DivineFxGeo is built for the light effects.
     */
    @Override
    public void render(DivineAltarBlockEntity altar, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = altar.getLevel();
        // A block entity without a level draws nothing.
        if (level == null) return;

        // time wraps every 72,000 ticks so the float stays precise when fed into the sine
        // functions. For example, game time 150,000 with partial tick 0.5 gives time 6000.5. now
        // stays unwrapped for comparison against stored tick stamps.
        long gameTime = level.getGameTime();
        float time = (gameTime % 72_000L) + partialTick;
        double now = gameTime + partialTick;

        // Each phase flag also requires the seal, so an unsealed altar never reports charging,
        // encounter or finishing.
        boolean active = altar.isSealed();
        boolean charging = active && altar.getPhase() == DivineAltarBlockEntity.Phase.CHARGING;
        boolean encounter = active && altar.getPhase() == DivineAltarBlockEntity.Phase.ENCOUNTER;
        boolean finishing = active && altar.getPhase() == DivineAltarBlockEntity.Phase.FINISHING;
        // t is real charge progress only while charging. The other sealed phases pin it at 1 and
        // an idle altar at 0, which places idle hearts and rings at their rest values.
        float t = charging ? altar.progress(partialTick) : (active ? 1f : 0f);
        // Finishing drives the convergence from 0 to 1, with the revelation over its last fifth.
        float finish = finishing
                ? Mth.clamp((float) ((now - altar.getPhaseStart()) / Math.max(1, altar.getFinishTicks())), 0f, 1f)
                : 0f;
        // Outside charging the sub-phase weights are fixed: invocation is full while sealed,
        // oblation is zero, and convergence follows finish, so finishing keeps the charged look.
        float invocation = charging ? AltarPhases.invocation(t) : (active ? 1f : 0f);
        float oblation = charging ? AltarPhases.oblation(t) : 0f;
        // While charging, convergence is damped by the revelation so it hands over to it. A
        // convergence of 1 with a revelation of 0.25 gives 0.75.
        float convergence = charging ? AltarPhases.convergence(t) * (1f - AltarPhases.revelation(t))
                : (finishing ? finish : 0f);
        // During finishing the revelation only rises over the last fifth of finish, 0.80 to 1.00.
        float revelation = charging ? AltarPhases.revelation(t) : (finishing ? AltarPhases.smooth(0.80f, 1.00f, finish) : 0f);

        // The stamps can lie ahead of now, which gives negative values. The >= 0 checks below then
        // treat the altar as neither bursting nor failing.
        double sinceComplete = now - altar.getCompletedAt();
        double sinceFail = now - altar.getFailedAt();
        // Burst and failure windows are only considered while the altar is unsealed, so a new
        // ritual cuts off any running burst.
        boolean bursting = !active && sinceComplete >= 0 && sinceComplete < AltarPhases.BURST_TICKS;
        boolean failing = !active && sinceFail >= 0 && sinceFail < AltarPhases.FAIL_TICKS;

        // An idle altar uses a fixed gold, the same value GOLD_LIGHT is built from. A bursting
        // altar keeps the colour of the ritual it completed.
        int rgb = active ? altar.getColor() : (bursting ? altar.getCompletedColor() : 0xFFD36B);
        // When neither active nor bursting, the failed circle is used, which renderFailure also
        // reads. renderSigil replaces it with the hinted ritual's pillar count while idle.
        int circle = active ? altar.getCircle() : (bursting ? altar.getCompletedCircle() : altar.getFailedCircle());
        // 2.55 is the heart's rest height, which ringAngles' callers and the apotheosis return
        // path also use.
        double heartY = active ? AltarPhases.heartHeight(t) : 2.55;
        // Only rituals that completed with an item lower the heart during the first MANIFEST_TICKS
        // of the burst.
        if (bursting && altar.completedWithItem() && sinceComplete < AltarPhases.MANIFEST_TICKS) {
            // fall starts at 1 and eases to 0, so heartY goes from 4.10 down to 2.55. Halfway
            // through, ease(0.5) is 0.875, fall is 0.125 and heartY is about 2.74.
            double fall = 1.0 - ease(sinceComplete / AltarPhases.MANIFEST_TICKS);
            // 4.10 at the start matches the height of the burst flash in renderBurst, so the item
            // appears inside the flash.
            heartY = 2.55 + 1.55 * fall;
        }

        // Ascension rituals draw around the ascendant while charging or finishing.
        boolean ascensionPrepare = charging || finishing;
        // MORTAL stands for no ascension in progress. Only charging or finishing altars whose
        // outcome type is the string "ascension" take a target stage from the ritual id.
        AscensionStage ascending = ascensionPrepare && "ascension".equals(altar.getOutcomeType())
                ? AscensionFormation.targetOf(altar.getRitualId()) : AscensionStage.MORTAL;
        // After completion, the apotheosis stage is read from the completed ritual for the length
        // of the burst window only.
        AscensionStage apotheosis = bursting && "ascension".equals(altar.getCompletedOutcome())
                ? AscensionFormation.targetOf(altar.getCompletedRitual()) : AscensionStage.MORTAL;
        // The ascendant's feet, resolved into the altar's drawn frame (compat: Sable plot frames).
        // Sampled once per frame here, not per geometry call.
        Vec3 feet = ascending != AscensionStage.MORTAL
                ? ascendantFeet(altar, level, partialTick) : HOLD;
        // The chest is the feet raised by CHEST. Without an ascension both are fixed points above
        // the altar, based on HOLD.
        Scene s = new Scene(time, active, charging, encounter, finishing, t, finish,
                invocation, oblation, convergence, revelation, sinceComplete, sinceFail, bursting, failing,
                DivineFxGeo.Rgba.rgb(rgb, 1f), circle, heartY, altar.getCompletedOutcome(),
                ascending, apotheosis, feet, feet.add(0, CHEST, 0));

        // Block light is raised to at least 13 while sky light is kept, so the gold rings stay
        // readable in dark rooms.
        int light = LightTexture.pack(Math.max(LightTexture.block(packedLight), 13), LightTexture.sky(packedLight));

        // The hint is only computed while the altar is idle.
        Hint hint = (!active && !bursting) ? hint(altar, level, gameTime) : null;
        // Compares squared distances, so within 16 blocks of the altar centre. This is false when
        // there is no local player.
        boolean near = isNear(altar, HINT_DISTANCE);

        // These two passes use the pose stack and the item renderer, not the effect geometry, so
        // they are drawn before the DivineFxGeo is created.
        renderRings(altar, s, poseStack, buffers, light);
        renderHeart(altar, s, poseStack, buffers, level, light);

        // Stream ghosts are drawn only while charging; renderStreamGhosts also returns early when
        // the oblation is zero.
        if (charging) renderStreamGhosts(altar, s, poseStack, buffers, level);
        // Hint ghosts are drawn only up close.
        if (hint != null && near) renderHintGhosts(hint, s, poseStack, buffers, level);

        // The camera's left and up vectors let the effect geometry build billboards such as
        // flares, the gloire and the wings. Every effect pass below shares this one consumer and
        // pose.
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        DivineFxGeo g = DivineFxGeo.inPose(buffers.getBuffer(DivinityRenderTypes.rays()),
                poseStack.last().pose(), camera.getLeftVector(), camera.getUpVector());

        // Missing-part squares disappear once the altar structure is complete.
        if (!altar.isComplete()) renderMissingParts(g, altar, s);
        renderSigil(g, altar, s, hint);
        renderBasin(g, altar, s);

        if (charging || finishing) {
            renderRitualLight(g, altar, s);
        }
        if (encounter) renderVigil(g, s);
        if (bursting) renderBurst(g, altar, s);
        if (failing) renderFailure(g, altar, s);
        // Pillar outlines and the ascension invitation show only to nearby players while idle.
        if (near && !active) {
            renderPillarOutlines(g, altar, s, hint);
            // The invitation needs a hint that is ready and names an ascension ritual. It is drawn
            // at the fixed heart rest and HOLD, not at any player.
            if (hint != null && hint.ready() && hint.ritual() != null && hint.ritual().outcome().isAscension()) {
                AscensionSpectacle.invitation(g, hint.ritual().outcome().ascensionStage(),
                        new Vec3(0.5, 2.55, 0.5), HOLD, s.time(), 1f);
            }
        }

        // Reporting covers the active phases and the first 18 ticks of a burst. An idle or failing
        // altar sends nothing.
        if (charging || finishing || (bursting && sinceComplete < 18)) {
            // A burst starts at 2.6 and falls linearly to 0 at tick 18, for example 1.3 at tick 9.
            // Otherwise the phase weights add up: oblation 1 and convergence 0.5 give 0.10 + 0.25
            // + 0.55 = 0.90.
            float intensity = bursting && !active
                    ? (float) (2.6 * (1.0 - sinceComplete / 18.0))
                    : 0.10f + 0.25f * oblation + 1.10f * convergence + 1.50f * revelation;
            // The block position, the SHAKE settings and the game time go along with the
            // intensity, so the effects side can tell altars and ticks apart.
            DivineAltarClientEffects.noteVisibleActiveAltar(altar.getBlockPos(), SHAKE, gameTime, intensity);
        }
    }

    /** The drawn-frame feet of the altar's live ascendant relative to the altar, or {@link #HOLD} when
     *  there is none or they are more than ten blocks from it. Resolved through SableCompat so Sable
     *  plot-frame positions read like world ones. */
    private static Vec3 ascendantFeet(DivineAltarBlockEntity altar, Level level, float partialTick) {
        UUID id = altar.getAscendant();
        // A missing UUID, or a player not loaded in this level, falls back to HOLD.
        Player player = id == null ? null : level.getPlayerByUUID(id);
        // Spectators are not drawn around, so the rings stay above the altar.
        if (player == null || player.isSpectator()) return HOLD;
        // The interpolated player position is mapped through SableCompat using the altar centre as
        // reference. The altar's lower corner is then subtracted, which gives the same
        // block-relative frame the pose stack starts in.
        Vec3 at = SableCompat.toPlotDrawn(
                level, Vec3.atCenterOf(altar.getBlockPos()), player.getPosition(partialTick), partialTick)
                .subtract(Vec3.atLowerCornerOf(altar.getBlockPos()));
        // The ten-block limit is measured from HOLD, the fallback point above the altar, not from
        // the altar block.
        return at.distanceTo(HOLD) <= 10.0 ? at : HOLD;
    }

    /**
     * Squared distances avoid a square root per frame.
     */
    private static boolean isNear(DivineAltarBlockEntity altar, double distance) {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && player.distanceToSqr(Vec3.atCenterOf(altar.getBlockPos())) < distance * distance;
    }

    /** Per-altar ring angles, advanced each frame at a speed set by the ritual phase. */
    private static float[] ringAngles(DivineAltarBlockEntity altar, Scene s) {
        // Array layout: entries 0 to 2 are the ring yaws, 3 to 5 the in-plane spins, all in
        // degrees, and entry 6 is the last time seen. New altars start at yaws 0, 120 and 240
        // degrees so the rings do not overlap, and their last time is now, so the first dt is
        // zero.
        float[] state = RING_STATE.computeIfAbsent(altar.getBlockPos().asLong(),
                k -> new float[] {0, 120, 240, 0, 60, 200, s.time()});
        // dt is limited to 0 to 2 ticks, so a frame hitch or a backward step never jumps the
        // rings.
        float dt = Mth.clamp(s.time() - state[6], 0f, 2f);
        // A backward jump of more than 100 ticks, such as time wrapping at 72,000, also yields
        // zero.
        if (s.time() < state[6] - 100f) dt = 0f;
        // The time is stored even when dt was zeroed, so the next frame measures from here.
        state[6] = s.time();

        float speed;
        // Phase speed multiplies all six angle rates. For example, charging with invocation and
        // oblation at 1 and the rest at 0 gives 5, finishing at finish 1 gives 16, and a burst
        // eases from 13 back to 1 over 40 ticks.
        if (s.charging()) {
            speed = 1f + 2f * s.invocation() + 2f * s.oblation() + 9f * s.convergence() + 14f * s.revelation();
        } else if (s.finishing()) {
            speed = 2f + 14f * s.finish();
        } else if (s.encounter()) {
            speed = 0.45f;
        } else if (s.bursting()) {
            speed = 1f + 12f * (float) Math.max(0, 1.0 - s.sinceComplete() / 40.0);
        } else {
            speed = 1f;
        }
        for (int i = 0; i < 3; i++) {
            // Java's % keeps the sign of its left operand, so rings with negative speeds hold
            // angles between -360 and 0. rotationDegrees accepts these.
            state[i] = (state[i] + YAW_SPEED[i] * speed * dt) % 360f;
            state[3 + i] = (state[3 + i] + SPIN_SPEED[i] * speed * dt) % 360f;
        }
        // Past 256 tracked altars the whole map is cleared and every altar restarts from its
        // initial angles. The array already fetched stays valid for this frame.
        if (RING_STATE.size() > 256) RING_STATE.clear();
        return state;
    }

    /** Draw the three tilted rings plus their gems. */
    private void renderRings(DivineAltarBlockEntity altar, Scene s, PoseStack poseStack,
                             MultiBufferSource buffers, int light) {
        float[] angles = ringAngles(altar, s);
        TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(TextureAtlas.LOCATION_BLOCKS).apply(PALETTE);
        // The cutout, no-culling entity type draws both sides of each face, so the ring walls show
        // from inside as well.
        VertexConsumer vc = buffers.getBuffer(RenderType.entityCutoutNoCull(TextureAtlas.LOCATION_BLOCKS));

        // Rings open over charge progress 0.04 to 0.22 and stay open in the other sealed phases.
        float open = s.charging() ? AltarPhases.smooth(0.04f, 0.22f, s.t()) : (s.active() ? 1f : 0f);
        // Open rings grow to 1.85 times their size, and the revelation shrinks them to 14 percent
        // of that. With open 1 and revelation 1 the scale is about 0.26.
        float scale = (1f + 0.85f * open) * (1f - 0.86f * s.revelation());
        // The burst replaces the phase scale and grows the rings from 0.20 back to 1 over 40
        // ticks.
        if (s.bursting()) scale = (float) (0.20 + 0.80 * ease(s.sinceComplete() / 40.0));
        double drop = 0;
        float wobble = 0;
        // f runs from 0 to 1 over the failure. The rings dip up to 0.45 blocks at the midpoint,
        // and the wobble starts at 18 degrees and fades linearly.
        if (s.failing()) {
            double f = s.sinceFail() / AltarPhases.FAIL_TICKS;
            drop = -0.45 * Math.sin(Math.PI * f);
            wobble = (float) (18.0 * (1.0 - f));
        }
        // Ascension pulls the rings from the heart to the ascendant's chest as the charge goes on.
        Vec3 center = new Vec3(HOLD.x, s.heartY() + drop, HOLD.z);
        // orbit moves the centre part of the way from the heart to the ascendant's chest and
        // enlarges the rings by up to 30 percent. Finishing holds the full orbit.
        if (s.ascending() != AscensionStage.MORTAL) {
            float orbit = s.charging() ? AscensionSpectacle.orbit(s.t()) : 1f;
            center = center.add(s.chest().subtract(center).scale(orbit));
            scale *= 1f + 0.30f * orbit;
        } else if (s.apotheosis() != AscensionStage.MORTAL) {
            // After an ascension the rings drift back from the ascendant's chest to the altar.
            double home = ease(s.sinceComplete() / 40.0);
            // The rings start from HOLD's chest point, 5.65 high, rather than from the ascendant's
            // sampled position, and return to the heart rest height of 2.55 over 40 ticks.
            Vec3 from = HOLD.add(0, CHEST, 0);
            center = from.add(new Vec3(HOLD.x, 2.55, HOLD.z).subtract(from).scale(home));
        }

        // Each ring gets its own tumble rate and phase offset, so the rings never sway in step.
        for (int i = 0; i < 3; i++) {
            float tumble = (s.convergence() * 38f + s.oblation() * 10f)
                    * Mth.sin(s.time() * (0.07f + 0.03f * i) + i * 2.1f);
            // The revelation scales the tilt down to zero, flattening all three rings into the
            // horizontal plane.
            float tilt = (TILT[i] + tumble) * (1f - s.revelation());
            if (wobble > 0) tilt += wobble * Mth.sin(s.time() * 1.7f + i * 1.3f);

            // The order matters: yaw about the vertical axis, tilt about X, then spin about the
            // tilted local Y, so each ring turns within its own plane.
            poseStack.pushPose();
            poseStack.translate(center.x, center.y, center.z);
            poseStack.mulPose(Axis.YP.rotationDegrees(angles[i]));
            poseStack.mulPose(Axis.XP.rotationDegrees(tilt));
            poseStack.mulPose(Axis.YP.rotationDegrees(angles[3 + i]));
            // The base radius per ring comes from AltarPhases, which keeps these rings in
            // agreement with that class's other geometry.
            double radius = AltarPhases.RING_RADII[i] * scale;
            ring(vc, poseStack.last(), sprite, radius, RING_WIDTH[i] * (1f + 0.3f * open), RING_THICK[i], light);
            // Four gems spaced evenly around the ring.
            for (int n = 0; n < 4; n++) {
                // Angles 0, 90, 180 and 270 degrees place the gems at four points of the ring's
                // local XZ plane, so they follow its tilt and spin.
                double a = Math.PI / 2 * n;
                gem(vc, poseStack.last(), sprite, Math.cos(a) * radius, Math.sin(a) * radius, RING_WIDTH[i] * 0.85f);
            }
            poseStack.popPose();
        }
    }

    /** Rectangular-section ring: outer and inner walls, top and bottom faces, and a glowing seam on the
     *  outer wall. */
    private static void ring(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite sprite,
                             double radius, float width, float thick, int light) {
        // Each of the 64 segments emits five flat quads. Normals use the segment's mid angle, so
        // shading changes per segment.
        int segments = 64;
        float ro = (float) radius + width * 0.5f;
        float ri = (float) radius - width * 0.5f;
        float h = thick * 0.5f;
        // The seam sits 0.0035 outside the outer wall so it does not share depth with it. It
        // covers the middle 44 percent of the wall's height.
        float seamR = ro + 0.0035f;
        float seamH = thick * 0.22f;
        for (int j = 0; j < segments; j++) {
            double a0 = Math.PI * 2 * j / segments;
            double a1 = Math.PI * 2 * (j + 1) / segments;
            float c0 = (float) Math.cos(a0), s0 = (float) Math.sin(a0);
            float c1 = (float) Math.cos(a1), s1 = (float) Math.sin(a1);
            float cm = (float) Math.cos((a0 + a1) * 0.5), sm = (float) Math.sin((a0 + a1) * 0.5);
            // The outer wall winds from angle a0 to a1. The inner wall below reverses the order to
            // face the centre, matching its negated normal.
            quad(vc, pose, sprite, GOLD, light, cm, 0, sm,
                    ro * c0, h, ro * s0, ro * c1, h, ro * s1, ro * c1, -h, ro * s1, ro * c0, -h, ro * s0);
            quad(vc, pose, sprite, GOLD_DARK, light, -cm, 0, -sm,
                    ri * c1, h, ri * s1, ri * c0, h, ri * s0, ri * c0, -h, ri * s0, ri * c1, -h, ri * s1);
            quad(vc, pose, sprite, GOLD_FLAT, light, 0, 1, 0,
                    ri * c0, h, ri * s0, ri * c1, h, ri * s1, ro * c1, h, ro * s1, ro * c0, h, ro * s0);
            quad(vc, pose, sprite, GOLD_DARK, light, 0, -1, 0,
                    ro * c0, -h, ro * s0, ro * c1, -h, ro * s1, ri * c1, -h, ri * s1, ri * c0, -h, ri * s0);
            // The seam uses full-bright packed light instead of the scene light, so it glows
            // regardless of surroundings.
            quad(vc, pose, sprite, SACRED, 0xF000F0, cm, 0, sm,
                    seamR * c0, seamH, seamR * s0, seamR * c1, seamH, seamR * s1,
                    seamR * c1, -seamH, seamR * s1, seamR * c0, -seamH, seamR * s0);
        }
    }

    /** A small double pyramid at (x, 0, z), one apex up and one down. */
    private static void gem(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite sprite, double x, double z, float size) {
        // The gem's four equator tips lie on the ring plane around (x, z).
        float px = (float) x, pz = (float) z;
        float[][] tips = {{size, 0f, 0f}, {0f, 0f, size}, {-size, 0f, 0f}, {0f, 0f, -size}};
        for (int k = 0; k < 4; k++) {
            float[] a = tips[k], b = tips[(k + 1) % 4];
            // For every equator edge, v = -1 and v = 1 give a lower and an upper face. The apex
            // sits 1.25 sizes away, and it is emitted twice, which makes each quad a triangle.
            for (int v = -1; v <= 1; v += 2) {
                // Approximate outward normal of the slanted face.
                float ny = v * 0.7f;
                // The normal sums the edge's two tips. The edge from (size, 0, 0) to (0, 0, size)
                // gives (0.7, ±0.7, 0.7).
                float nx = (a[0] + b[0]) * 0.7f / size, nz = (a[2] + b[2]) * 0.7f / size;
                quad(vc, pose, sprite, VIOLET, 0xF000F0, nx, ny, nz,
                        px + a[0], a[1], pz + a[2], px + b[0], b[1], pz + b[2],
                        px, v * size * 1.25f, pz, px, v * size * 1.25f, pz);
            }
        }
    }

    /** One quad textured from a single column of a palette cell. */
    private static void quad(VertexConsumer vc, PoseStack.Pose pose, TextureAtlasSprite sprite, int[] cell, int light,
                             float nx, float ny, float nz,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3) {
        // u is fixed at four pixels into the cell and v spans 1.6 to 6.4 pixels, each divided by
        // 64 and mapped through getU and getV into the sprite's atlas region. The top edge of
        // every quad gets v0, the bottom edge v1.
        float u = sprite.getU((cell[0] + 4f) / 64f);
        float v0 = sprite.getV((cell[1] + 1.6f) / 64f);
        float v1 = sprite.getV((cell[1] + 6.4f) / 64f);
        vertex(vc, pose, x0, y0, z0, u, v0, light, nx, ny, nz);
        vertex(vc, pose, x1, y1, z1, u, v0, light, nx, ny, nz);
        vertex(vc, pose, x2, y2, z2, u, v1, light, nx, ny, nz);
        vertex(vc, pose, x3, y3, z3, u, v1, light, nx, ny, nz);
    }

    private static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z,
                               float u, float v, int light, float nx, float ny, float nz) {
        // Vertex colour stays white so the palette texture alone sets the hue. The normal is
        // transformed by the current pose.
        vc.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, nx, ny, nz);
    }

    /** The suspended heart: the real item render, spun and bobbed. */
    private void renderHeart(DivineAltarBlockEntity altar, Scene s, PoseStack poseStack,
                             MultiBufferSource buffers, Level level, int light) {
        // Without a heart item there is nothing to draw. renderBasin skips its beam in the same
        // case.
        ItemStack heart = altar.heart();
        if (heart.isEmpty()) return;

        // Idle defaults: three-quarter size, 1.5 degrees of spin per tick, and a bob of 0.06
        // blocks.
        float scale = 0.75f;
        float spin = s.time() * 1.5f;
        double bob = 0.06 * Mth.sin(s.time() * 0.07f);
        int itemLight = light;

        // A sealed altar spins faster with oblation and convergence, up to 26 degrees per tick,
        // and ignores the scene light. The bob is cut to 40 percent.
        if (s.active()) {
            spin = s.time() * (2f + 6f * s.oblation() + 18f * s.convergence());
            itemLight = 0xF000F0;
            scale *= 1f + 0.25f * s.invocation();
            // Hearts that are not kept shrink away during the revelation.
            if (!altar.keepsHeart()) {
                scale *= 1f - 0.95f * s.revelation();
            }
            bob *= 0.4;
        } else if (s.bursting() && altar.completedWithItem() && s.sinceComplete() < AltarPhases.MANIFEST_TICKS) {
            double m = ease(s.sinceComplete() / AltarPhases.MANIFEST_TICKS);
            scale *= (float) (0.10 + 0.90 * m);
            spin = s.time() * (1.5f + 12f * (float) (1.0 - m));
            itemLight = 0xF000F0;
        }
        // A heart that has nearly vanished, as during the revelation, is skipped rather than drawn
        // at near-zero size.
        if (scale <= 0.01f) return;

        poseStack.pushPose();
        poseStack.translate(0.5, s.heartY() + bob, 0.5);
        poseStack.mulPose(Axis.YP.rotationDegrees(spin));
        poseStack.scale(scale, scale, scale);
        // The packed block position, narrowed to int, is the model seed, which keeps each altar's
        // heart stable between frames.
        itemRenderer.renderStatic(heart, ItemDisplayContext.FIXED, itemLight, OverlayTexture.NO_OVERLAY,
                poseStack, buffers, level, (int) altar.getBlockPos().asLong());
        poseStack.popPose();
    }

    // =============================================================================== Stream ghosts

    /** Quadratic arc from pillar {@code index}'s focus to the heart; {@code u} runs 0..1. */
    private static Vec3 arc(int index, double u, double heartY) {
        // Quadratic Bezier from the pillar focus at u = 0 to the heart at u = 1. At u = 0.5 the
        // point is a quarter of each end plus half of the control point.
        Vec3 from = AltarPhases.pillarFocus(index);
        Vec3 to = new Vec3(0.5, heartY, 0.5);
        Vec3 mid = from.add(to).scale(0.5);
        // The radial is the horizontal direction from the altar centre out to the pillar focus.
        Vec3 radial = new Vec3(from.x - 0.5, 0, from.z - 0.5).normalize();
        Vec3 swirl = new Vec3(-radial.z, 0, radial.x).scale(1.4);
        // The control point is raised 2.6 above the midpoint and shifted 1.4 along the radial
        // turned a quarter turn. Every pillar's stream therefore curls the same way around the
        // altar.
        Vec3 control = mid.add(0, 2.6, 0).add(swirl);
        double v = 1.0 - u;
        // The Bezier weights (1-u)^2, 2u(1-u) and u^2 always sum to 1.
        return from.scale(v * v).add(control.scale(2.0 * v * u)).add(to.scale(u * u));
    }

    /** Item ghosts travelling from each giving pillar to the heart once its offering has risen. */
    private void renderStreamGhosts(DivineAltarBlockEntity altar, Scene s, PoseStack poseStack,
                                    MultiBufferSource buffers, Level level) {
        // Ghosts exist only while oblation is positive; the loop visits all eight pillar slots.
        if (s.oblation() <= 0) return;
        for (int p = 0; p < 8; p++) {
            ItemStack ghost = altar.pillarGives(p);
            if (ghost.isEmpty()) continue;
            // Ghosts travel only once this pillar's offering has risen.
            int order = AltarSanctuary.wakeOrder(p, s.circle());
            float risen = order < 0 ? 0f : AltarPhases.offeringRise(order, s.t());
            if (risen < 0.90f) continue;
            for (int k = 0; k < 2; k++) {
                // Two ghosts per pillar, half a loop apart, each take about 83 ticks to travel (1
                // / 0.012). The pillar term staggers the pillars.
                double u = (s.time() * 0.012 + k * 0.5 + p * 0.13) % 1.0;
                Vec3 at = arc(p, u, s.heartY());
                // Size shrinks from 0.37 at the pillar to 0.07 at the heart, scaled by oblation
                // and faded in over the first sixth of the path. At u = 0.5 with full oblation the
                // size is 0.22.
                float gs = (float) ((0.30 * (1.0 - u) + 0.07) * s.oblation() * Math.min(1.0, u * 6.0));
                if (gs <= 0.01f) continue;
                poseStack.pushPose();
                poseStack.translate(at.x, at.y, at.z);
                poseStack.mulPose(Axis.YP.rotationDegrees(s.time() * 10f + k * 90f + p * 37f));
                poseStack.scale(gs, gs, gs);
                // The seed p * 7 + k gives each ghost its own stable model seed.
                itemRenderer.renderStatic(ghost, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY,
                        poseStack, buffers, level, p * 7 + k);
                poseStack.popPose();
            }
        }
    }

    // =================================================================================== Sigil hint

    private static Vec3 onCircle(double radius, double angle, double y) {
        // Angles are radians around the block centre. Angle 0 points along +x and -π/2 points to
        // the -z side.
        return new Vec3(0.5 + Math.cos(angle) * radius, y, 0.5 + Math.sin(angle) * radius);
    }

    private static Vec3 groundAt(int pillar) {
        Vec3 c = AltarSanctuary.pillarCenter(pillar);
        return new Vec3(c.x, GROUND, c.z);
    }

    /** A flat ribbon from a to b, fading out at both edges. */
    private static void groundLine(DivineFxGeo g, Vec3 a, Vec3 b, double width, DivineFxGeo.Rgba k) {
        Vec3 dir = b.subtract(a);
        if (dir.lengthSqr() < 1.0e-8) return;
        // The side vector is the ribbon direction crossed with UP. A line along +x gives side +z.
        // A vertical line has no side vector.
        Vec3 side = dir.cross(UP).normalize().scale(width);
        DivineFxGeo.Rgba clear = k.alpha(0f);
        // Two quads share the centre line at full colour and fade to clear at one ribbon width on
        // either side, so lines have soft edges.
        g.quad(a.add(side), a, b, b.add(side), clear, k, k, clear);
        g.quad(a, a.subtract(side), b.subtract(side), b, k, clear, clear, k);
    }

    private static void groundArc(DivineFxGeo g, double radius, double width, double a0, double a1,
                                  int segments, double y, DivineFxGeo.Rgba k) {
        DivineFxGeo.Rgba clear = k.alpha(0f);
        // Each segment is two quads, bright at the radius and clear at ±width, so the arc fades
        // toward both rims. More segments give smoother curves on the wider circles.
        for (int i = 0; i < segments; i++) {
            double s0 = a0 + (a1 - a0) * i / segments;
            double s1 = a0 + (a1 - a0) * (i + 1) / segments;
            g.quad(onCircle(radius - width, s0, y), onCircle(radius, s0, y), onCircle(radius, s1, y),
                    onCircle(radius - width, s1, y), clear, k, k, clear);
            g.quad(onCircle(radius, s0, y), onCircle(radius + width, s0, y), onCircle(radius + width, s1, y),
                    onCircle(radius, s1, y), k, clear, clear, k);
        }
    }

    /**
     * Draw the ground sigil: the great circles, the lines between pillars, spokes to each chamber and the
     * rune ring. Idle altars draw it faintly as a hint for the matched ritual.
     */
    private static void renderSigil(DivineFxGeo g, DivineAltarBlockEntity altar, Scene s, @Nullable Hint hint) {
        // reveal drives the sweep of the circles and the growth of the lines and runes. alpha
        // scales every colour in the sigil.
        float reveal = 1f;
        float alpha;
        int circle = s.circle();
        if (s.active()) {
            // Charging sweeps the sigil in with the invocation.
            reveal = s.charging() ? s.invocation() : 1f;
            alpha = 0.35f + 0.40f * reveal + 0.25f * s.convergence();
        } else if (s.bursting()) {
            alpha = (float) (1.0 - s.sinceComplete() / AltarPhases.BURST_TICKS);
            // keeps the completed sanctuary's circle count
        } else if (hint != null && hint.ritual() != null) {
            // A ready hint pulses around 0.16, an unready one around 0.08, both by ±0.04. A hint
            // without a ritual falls to the next branch and draws no sigil.
            alpha = (hint.ready() ? 0.16f : 0.08f) + 0.04f * Mth.sin(s.time() * 0.06f);
            circle = hint.ritual().pillars();
        } else {
            return;
        }
        if (reveal <= 0 || alpha <= 0) return;

        // The hint colour is used only while idle. Active and bursting altars use the scene's
        // theme.
        DivineFxGeo.Rgba theme = hint != null && !s.active() && !s.bursting()
                ? DivineFxGeo.Rgba.rgb(hint.color(), 1f) : s.theme();
        DivineFxGeo.Rgba bright = theme.mix(WHITE, 0.4f);

        // The circles sweep in starting from the -z side.
        double start = -Math.PI / 2;
        // A reveal of 0.5 sweeps half of each circle, starting from the -z side.
        double sweep = Math.PI * 2 * reveal;
        groundArc(g, INNER_RING, 0.05, start, start + sweep, 72, GROUND, bright.alpha(0.8f * alpha));
        groundArc(g, PILLAR_RING, 0.04, start, start + sweep, 128, GROUND, theme.alpha(0.75f * alpha));
        groundArc(g, OUTER_RING, 0.07, start, start + sweep, 144, GROUND, bright.alpha(0.7f * alpha));
        groundArc(g, OUTER_RING + 0.35, 0.02, start, start + sweep, 144, GROUND, theme.alpha(0.5f * alpha));
        // A circle on the altar's first step.
        groundArc(g, 1.09, 0.035, start, start + sweep, 64, STEP, bright.alpha(0.8f * alpha));

        // The interior lines grow in with the reveal.
        float lines = AltarPhases.smooth(0.30f, 0.85f, reveal);
        if (lines > 0) {
            // Even pillars connect to the even pillar two steps on, forming a four-sided figure.
            // lines draws each segment only that fraction of the way from a.
            for (int p = 0; p < 8; p += 2) {
                Vec3 a = groundAt(p), b = groundAt((p + 2) % 8);
                groundLine(g, a, a.add(b.subtract(a).scale(lines)), 0.03, bright.alpha(0.55f * alpha));
            }
            // With eight pillars, lines to the pillar three steps on trace an eight-pointed star,
            // and the odd pillars get their own square.
            if (circle >= 8) {
                // A full circle of eight pillars adds the star lines.
                for (int p = 0; p < 8; p++) {
                    // Star lines are slightly thinner and use the plain theme, so they sit under
                    // the brighter squares.
                    Vec3 a = groundAt(p), b = groundAt((p + 3) % 8);
                    groundLine(g, a, a.add(b.subtract(a).scale(lines)), 0.025, theme.alpha(0.5f * alpha));
                }
                // Odd pillars are joined two steps apart as well, which completes the second
                // square of the eight-pillar figure.
                for (int p = 1; p < 8; p += 2) {
                    Vec3 a = groundAt(p), b = groundAt((p + 2) % 8);
                    groundLine(g, a, a.add(b.subtract(a).scale(lines)), 0.025, bright.alpha(0.45f * alpha));
                }
            }
            // Spokes and small rings are drawn only for pillars inside the current circle. Each
            // spoke runs from the pillar toward the inner ring along the pillar's angle.
            for (int p = 0; p < 8; p++) {
                if (!AltarSanctuary.inCircle(p, circle)) continue;
                Vec3 a = groundAt(p);
                double angle = AltarSanctuary.angle(p);
                Vec3 b = onCircle(INNER_RING, angle, GROUND);
                groundLine(g, a, a.add(b.subtract(a).scale(lines)), 0.06, bright.alpha(0.6f * alpha));
                // Motes flowing along the spoke while charging, brighter for pillars that give an offering.
                if (s.active() && s.charging()) {
                    boolean gives = !altar.pillarGives(p).isEmpty();
                    // Giving pillars flow at the stronger of oblation and convergence. Other
                    // pillars only join at 40 percent of convergence.
                    float flow = gives ? Math.max(s.oblation(), s.convergence()) : 0.4f * s.convergence();
                    for (int k = 0; flow > 0 && k < 3; k++) {
                        // Three motes per spoke, a third of a loop apart, each cross the spoke in
                        // about 33 ticks.
                        double u = (s.time() * 0.03 + k / 3.0 + p * 0.11) % 1.0;
                        g.flare(a.add(b.subtract(a).scale(u)).add(0, 0.05, 0), 0.22,
                                WHITE.alpha(0.7f * flow * alpha));
                    }
                }
                // A small circle around each pillar.
                g.ring(new Vec3(a.x, GROUND, a.z), UP, 0.55, 0.62, 32,
                        bright.alpha(0.7f * alpha), bright.alpha(0.7f * alpha));
            }
        }

        // Rune marks around the rune ring, pulsing with the oblation and convergence.
        float runes = AltarPhases.smooth(0.50f, 1.00f, reveal);
        if (runes <= 0) return;
        // 32 rune marks turn slowly at -0.004 radians per tick. Every fourth mark is larger and
        // white.
        int count = 32;
        for (int r = 0; r < count; r++) {
            double a = -s.time() * 0.004 + r * Math.PI * 2 / count;
            Vec3 c = onCircle(RUNE_RING, a, GROUND);
            Vec3 radial = new Vec3(Math.cos(a), 0, Math.sin(a));
            Vec3 tangent = new Vec3(-Math.sin(a), 0, Math.cos(a));
            double size = 0.09 + (r % 4 == 0 ? 0.05 : 0);
            // The pulse only moves with oblation or convergence. Idle and fully revealed altars
            // hold it steady at 0.6.
            float pulse = 0.6f + 0.4f * Mth.sin(s.time() * 0.15f + r * 0.9f) * Math.max(s.oblation(), s.convergence());
            DivineFxGeo.Rgba k = (r % 4 == 0 ? WHITE : theme).alpha(0.8f * alpha * runes * pulse);
            // Each rune is a diamond whose radial tips reach 1.7 times farther than its side tips.
            // The side corners are at 40 percent alpha.
            g.quad(c.add(radial.scale(size * 1.7)), c.add(tangent.scale(size)),
                    c.subtract(radial.scale(size * 1.7)), c.subtract(tangent.scale(size)),
                    k, k.alpha(k.a() * 0.4f), k, k.alpha(k.a() * 0.4f));
        }
    }

    // ====================================================================================== Basin

    /** A quiet flare at the basin, a beam climbing to the suspended heart, and a glow at each spire tip. */
    private static void renderBasin(DivineFxGeo g, DivineAltarBlockEntity altar, Scene s) {
        // breathe runs from 0 to 1 with a period of about 79 ticks, and scales both the size and
        // alpha of the basin glow.
        float breathe = 0.5f + 0.5f * Mth.sin(s.time() * 0.08f);
        Vec3 basin = new Vec3(0.5, 1.41375, 0.5);
        Vec3 heart = new Vec3(0.5, s.heartY(), 0.5);
        DivineFxGeo.Rgba theme = s.theme();

        g.flare(basin, 0.35 + 0.10 * breathe, theme.alpha(0.18f + 0.08f * breathe));
        if (!altar.heart().isEmpty()) {
            // The beam starts at the basin and runs up to the heart height, so it lengthens when
            // the heart rises during the charge.
            g.beam(basin, heart.y - basin.y, 0.06, theme.alpha(0.30f + 0.15f * breathe), WHITE.alpha(0.05f));
            g.flare(heart, 0.38 + 0.06 * breathe, theme.alpha(0.16f));
        }
        // The spire tips light up one after another early in the charge.
        for (int i = 0; i < 4; i++) {
            // Spire tips wake in sequence. Tip 0 wakes between charge progress 0.01 and 0.05, and
            // each later tip two hundredths later, so tip 3 wakes between 0.07 and 0.11.
            Vec3 tip = AltarPhases.spireTip(i);
            // Sealed but not charging counts as full progress, so all tips stay lit. Idle tips
            // stay at the dim violet.
            float wake = s.active()
                    ? AltarPhases.smooth(0.01f + 0.02f * i, 0.05f + 0.02f * i, s.charging() ? s.t() : 1f) : 0f;
            g.flare(tip, 0.16 + 0.20 * wake, VIOLET_LIGHT.mix(theme, wake).alpha(0.22f + 0.50f * wake));
        }
    }

    // =================================================================================== Ritual light

    /**
     * The ritual's light-work while charging or finishing: energy streams from the giving pillars,
     * lightning between pillars and into the focus, a growing glow at the heart, and either the
     * ascension spectacle or the field sphere, gloire, wings and the final revelation.
     */
    private static void renderRitualLight(DivineFxGeo g, DivineAltarBlockEntity altar, Scene s) {
        DivineFxGeo.Rgba theme = s.theme();
        DivineFxGeo.Rgba bright = theme.mix(WHITE, 0.45f);
        Vec3 heart = new Vec3(0.5, s.heartY(), 0.5);
        // During an ascension the lightning converges on the ascendant's chest instead of the heart.
        boolean ascension = s.ascending() != AscensionStage.MORTAL;
        Vec3 focus = ascension ? s.chest() : heart;
        // Bolt seeds change every three ticks, so the lightning flickers in steps rather than
        // reshaping every frame.
        long window = (long) Math.floor(s.time() / 3f);

        // Energy streams from every giving pillar whose offering has risen.
        if (s.oblation() > 0) {
            for (int p = 0; p < 8; p++) {
                if (altar.pillarGives(p).isEmpty()) continue;
                int order = AltarSanctuary.wakeOrder(p, s.circle());
                float risen = order < 0 ? 0f : AltarPhases.offeringRise(order, s.t());
                // Streams appear once an offering has risen past 60 percent. They reach full
                // strength at 100 percent through smooth(0.6, 1, risen).
                if (risen <= 0.60f) continue;
                stream(g, p, s, AltarPhases.smooth(0.6f, 1f, risen), theme);
            }
        }

        // Lightning from pillar to pillar and into the focus, reseeded every three ticks.
        if (s.convergence() > 0) {
            // With eight pillars every neighbour is linked. Otherwise only even pillars are
            // visited, each linked two steps on.
            int step = s.circle() >= 8 ? 1 : 2;
            for (int p = 0; p < 8; p += step) {
                // The seed mixes the window, the pillar and the altar position, so each pillar and
                // each altar gets its own pattern. The draws must stay in this order for the same
                // window to reproduce the same bolts.
                RandomSource random = RandomSource.create(window * 31L + p * 977L + altar.getBlockPos().asLong());
                Vec3 a = AltarPhases.pillarFocus(p);
                Vec3 b = AltarPhases.pillarFocus((p + step) % 8);
                // About 65 percent of windows show a pillar-to-pillar bolt, and 45 percent a bolt
                // into the focus.
                if (random.nextFloat() < 0.65f) {
                    g.bolt(a, b, 0.03, 12, 0.6, random, WHITE.alpha(0.7f * s.convergence()),
                            theme.alpha(0.35f * s.convergence()), 0);
                }
                if (random.nextFloat() < 0.45f) {
                    g.bolt(a, focus, 0.03, 12, 0.5, random, WHITE.alpha(0.8f * s.convergence()),
                            theme.alpha(0.4f * s.convergence()), 1);
                }
            }
        }

        // The heart's glow grows with the charge.
        float grow = s.charging() ? AltarPhases.smooth(0.18f, 0.70f, s.t()) : 1f;
        g.flare(heart, 0.6 + 1.2 * grow + 1.0 * s.convergence(), theme.alpha(0.20f + 0.25f * s.convergence()));
        g.flare(heart, 0.25 + 0.20 * grow, WHITE.alpha(0.6f + 0.3f * s.convergence()));

        // The ascension spectacle replaces the field sphere, gloire, wings and revelation star, so
        // the method returns after it. The seed XORs the altar position with the ritual's start
        // time.
        if (ascension) {
            AscensionSpectacle.ritual(g, new AscensionSpectacle.Scene(
                    s.time(), s.charging() ? s.t() : 1f, s.ascending(), theme, s.feet(), s.chest(), heart,
                    s.oblation(), s.convergence(), s.revelation(),
                    altar.getBlockPos().asLong() ^ altar.getStartTime()));
            return;
        }

        // Sphere, gloire and wings all scale with the same convergence value c, so they grow and
        // fade together.
        if (s.convergence() > 0) {
            float c = s.convergence();
            g.fieldSphere(heart, 1.6, theme.alpha(0.05f * c), bright.alpha(0.55f * c), 12, 24, s.time() * 0.04);
            gloire(g, s, c, theme, heart);
            wings(g, s, c, bright, heart);
        }
        if (s.revelation() > 0) {
            float r = s.revelation();
            // The revelation flare shrinks from 4.5 to 0.5 while its alpha rises to 1, and the
            // star grows from 1.5 to 7.5.
            g.flare(heart, 4.0 * (1.0 - r) + 0.5, WHITE.alpha(0.5f + 0.5f * r));
            g.star(heart, 1.5 + 6.0 * r, 0.08, s.time() * 0.08, WHITE.alpha(r));
        }
    }

    /** One pillar's flowing energy: a wide glow ribbon plus a white core from pillar to heart, with
     *  three travelling motes. */
    private static void stream(DivineFxGeo g, int index, Scene s, float on, DivineFxGeo.Rgba theme) {
        // 24 segments give 25 points along the same arc the stream ghosts follow.
        int n = 24;
        Vec3[] pts = new Vec3[n + 1];
        double[] wGlow = new double[n + 1];
        double[] wCore = new double[n + 1];
        DivineFxGeo.Rgba[] kGlow = new DivineFxGeo.Rgba[n + 1];
        DivineFxGeo.Rgba[] kCore = new DivineFxGeo.Rgba[n + 1];
        // k is the stream's strength: oblation times the pillar's rise weight. It scales both
        // widths and alphas.
        float k = s.oblation() * on;
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            pts[i] = arc(index, u, s.heartY());
            // The taper is 0.6 at both ends and 1.0 at the middle, so a full-strength glow is
            // 0.108 blocks at the ends and 0.18 at the middle.
            double taper = 0.6 + 0.4 * Math.sin(Math.PI * u);
            wGlow[i] = 0.18 * k * taper;
            wCore[i] = 0.045 * k * taper;
            // Alpha ramps in over the first eighth of the arc, so the stream does not start
            // abruptly at the pillar.
            float fade = (float) Mth.clamp(u * 8.0, 0.0, 1.0);
            kGlow[i] = theme.alpha(0.30f * k * fade);
            kCore[i] = WHITE.alpha(0.8f * k * fade);
        }
        g.ribbon(pts, wGlow, kGlow, n + 1);
        g.ribbon(pts, wCore, kCore, n + 1);
        for (int p = 0; p < 3; p++) {
            double u = (s.time() * 0.025 + p / 3.0 + index * 0.17) % 1.0;
            g.flare(arc(index, u, s.heartY()), 0.16, WHITE.alpha(0.6f * k));
        }
    }

    /** Rays streaming out from the heart in the view plane, scaled by convergence. */
    private static void gloire(DivineFxGeo g, Scene s, float c, DivineFxGeo.Rgba theme, Vec3 heart) {
        // 24 rays turn slowly in the camera plane, built from g.left and g.up. Each starts 0.5 out
        // from the heart.
        int rays = 24;
        for (int r = 0; r < rays; r++) {
            double a = s.time() * 0.01 + r * Math.PI * 2 / rays;
            Vec3 dir = g.left.scale(Math.cos(a)).add(g.up.scale(Math.sin(a)));
            // Even rays reach 4.2 times c and odd rays 2.6 times c, each varying by ±10 percent.
            double length = (r % 2 == 0 ? 4.2 : 2.6) * c * (0.9 + 0.1 * Math.sin(s.time() * 0.2 + r));
            Vec3 from = heart.add(dir.scale(0.5));
            g.streak(from, heart.add(dir.scale(0.5 + length)), 0.10 * c, 0.0,
                    theme.mix(WHITE, 0.3f).alpha(0.45f * c), theme.alpha(0f));
        }
    }

    /**
     * A pair of wings spreading from either side of the heart as {@code open} grows, each made of six
     * feathers drawn as a wide streak with a bright core.
     */
    private static void wings(DivineFxGeo g, Scene s, float open, DivineFxGeo.Rgba bright, Vec3 heart) {
        double beat = 0.06 * Math.sin(s.time() * 0.18);
        for (int side = -1; side <= 1; side += 2) {
            Vec3 out = g.left.scale(side);
            Vec3 root = heart.add(out.scale(0.4));
            for (int f = 0; f < 6; f++) {
                // Feathers start folded 75 degrees below the left axis. Each unfolds toward its
                // own spread angle as open grows.
                double folded = Math.toRadians(-75);
                // Spread angles run 62, 38, 14, -10, -34 and -58 degrees for feathers 0 to 5, plus
                // a shared beat of about ±3.4 degrees.
                double spread = Math.toRadians(62 - f * 24) + beat;
                double ang = folded + (spread - folded) * open;
                Vec3 dir = out.scale(Math.cos(ang)).add(g.up.scale(Math.sin(ang)));
                // Feather length falls from 3.2 to 1.5 blocks and is scaled from 40 percent when
                // closed to full when open.
                double length = (3.2 - 0.34 * f) * (0.4 + 0.6 * open);
                // A faint wide sheet and a bright core.
                g.streak(root, root.add(dir.scale(length)), 0.20 * open, 0.02,
                        bright.alpha(0.55f * open), bright.alpha(0.05f * open));
                g.streak(root, root.add(dir.scale(length * 0.85)), 0.05 * open, 0.006,
                        WHITE.alpha(0.7f * open), WHITE.alpha(0f));
            }
        }
    }

    // ========================================================================== Encounter / failure

    /**
     * The encounter phase: a dim, red-tinted pulse around the heart and on the pillar circle.
     */
    private static void renderVigil(DivineFxGeo g, Scene s) {
        // The pulse has a period of about 52 ticks. The tint is 60 percent FAIL blended into the
        // theme.
        float pulse = 0.5f + 0.5f * Mth.sin(s.time() * 0.12f);
        DivineFxGeo.Rgba dark = s.theme().mix(FAIL, 0.6f);
        Vec3 heart = new Vec3(0.5, s.heartY(), 0.5);
        g.flare(heart, 1.2 + 0.4 * pulse, dark.alpha(0.3f + 0.2f * pulse));
        g.softRing(heart, UP, 1.6 + 0.1 * pulse, 0.07, dark.alpha(0.50f), 48);
        groundArc(g, PILLAR_RING, 0.06, 0, Math.PI * 2, 128, GROUND, dark.alpha(0.30f + 0.20f * pulse));
    }

    /** Completion burst: a flash and star, a train of shockwaves, a sky beam and pillar beams that fade
     *  together. */
    private static void renderBurst(DivineFxGeo g, DivineAltarBlockEntity altar, Scene s) {
        // b runs from 0 to 1 over the burst and fade from 1 to 0. Squared and cubed fades make the
        // flash drop off faster than the sky beam.
        double b = s.sinceComplete() / AltarPhases.BURST_TICKS;
        float fade = (float) (1.0 - b);
        DivineFxGeo.Rgba theme = s.theme();
        DivineFxGeo.Rgba bright = theme.mix(WHITE, 0.5f);
        Vec3 top = new Vec3(0.5, 4.1, 0.5);

        // The flash sits at 4.1, the height the manifesting heart starts from.
        g.flare(top, 0.8 + 8.0 * fade * fade, WHITE.alpha(fade * fade * fade));
        g.flare(top, 1.5 + 9.0 * ease(b), theme.alpha(0.45f * fade * fade));
        g.star(top, 2.0 + 12.0 * fade, 0.15, s.time() * 0.05, WHITE.alpha(fade * fade));

        // Three shockwaves start 7 ticks apart and each lasts 60 ticks, as long as it stays inside
        // the burst window.
        for (int w = 0; w < 3; w++) {
            // local is each wave's own progress. Waves outside 0 to 1 are skipped, so the later
            // ones have not started yet at tick 5.
            double local = (s.sinceComplete() - w * 7.0) / 60.0;
            if (local <= 0 || local >= 1) continue;
            // Final radii are 18, 13 and 9 blocks. The first wave is the largest and the only one
            // at full alpha.
            double radius = 1.0 + (w == 0 ? 17.0 : w == 1 ? 12.0 : 8.0) * ease(local);
            float a = (float) Math.pow(1.0 - local, 1.4) * (w == 0 ? 1f : 0.6f);
            // Each later wave is lifted 0.02 blocks so overlapping rings do not fight for depth.
            g.softRing(new Vec3(0.5, GROUND + 0.02 * w, 0.5), UP, radius, 0.6 * (1.0 - local) + 0.08,
                    bright.alpha(a), 128);
        }

        // The sky beam reaches 30 blocks up, inside the render box's 32-block upward expansion.
        g.streak(new Vec3(0.5, 0.0, 0.5), new Vec3(0.5, 30, 0.5), 1.6 * fade * fade, 0.3 * fade,
                bright.alpha(0.55f * fade), theme.alpha(0f));
        for (int p = 0; p < 8; p++) {
            if (!AltarSanctuary.inCircle(p, s.circle())) continue;
            Vec3 focus = AltarPhases.pillarFocus(p);
            // Pillar beams reach their full 14 blocks after the first 40 percent of the burst and
            // keep that height while fading.
            double rise = ease(Math.min(1.0, b * 2.5));
            g.beam(focus, 14.0 * rise, 0.18 * fade, bright.alpha(0.6f * fade), theme.alpha(0f));
        }
        // The apotheosis burst is centred on HOLD's chest point, the same point the rings return
        // from.
        if (s.apotheosis() != AscensionStage.MORTAL) {
            AscensionSpectacle.burst(g, s.apotheosis(), HOLD.add(0, CHEST, 0), s.sinceComplete(),
                    s.time(), altar.getBlockPos().asLong() ^ altar.getCompletedAt());
        }
    }

    /** Failure: a breaking sphere at the heart and bolts toward the pillars, fading out. */
    private static void renderFailure(DivineFxGeo g, DivineAltarBlockEntity altar, Scene s) {
        // f runs from 0 to 1 over FAIL_TICKS. The sphere grows as it fades.
        float f = (float) (s.sinceFail() / AltarPhases.FAIL_TICKS);
        float fade = 1f - f;
        DivineFxGeo.Rgba broken = DivineFxGeo.Rgba.rgb(altar.getFailedColor(), 1f).mix(FAIL, 0.65f);
        Vec3 heart = new Vec3(0.5, 3.3249999999999997, 0.5);

        g.flare(heart, 0.5 + 2.4 * f, broken.alpha(0.6f * fade * fade));
        g.fieldSphere(heart, 0.4 + 2.6 * ease(f), broken.alpha(0f), broken.alpha(0.7f * fade * fade), 8, 16,
                s.time() * 0.2);

        // The seed depends only on time, halved, so the bolt pattern changes every two ticks.
        RandomSource random = RandomSource.create((long) Math.floor(s.time() / 2f) * 131L);
        for (int p = 0; p < 8; p++) {
            if (!AltarSanctuary.inCircle(p, altar.getFailedCircle())) continue;
            Vec3 focus = AltarPhases.pillarFocus(p);
            // Bolts start reaching all the way to each pillar focus and shrink back to 20 percent
            // of the distance as the failure fades.
            Vec3 end = heart.add(focus.subtract(heart).scale(0.2 + 0.8 * fade));
            g.bolt(heart, end, 0.03, 8, 0.5, random, WHITE.alpha(0.6f * fade * fade),
                    broken.alpha(0.5f * fade), 1);
        }
        // The flicker has a period of about 3.7 ticks and is strongest early on.
        groundArc(g, PILLAR_RING, 0.08, 0, Math.PI * 2, 96, GROUND,
                broken.alpha(0.5f * fade * (0.5f + 0.5f * Mth.sin(s.time() * 1.7f))));
    }

    // ================================================================================ Missing parts

    private static void renderMissingParts(DivineFxGeo g, DivineAltarBlockEntity altar, Scene s) {
        // The pulse runs between alpha 0.10 and 0.50.
        float pulse = 0.30f + 0.20f * Mth.sin(s.time() * 0.12f);
        DivineFxGeo.Rgba k = GOLD_LIGHT.alpha(pulse);
        for (AltarPart part : altar.missingParts()) {
            // Each missing part gets a 0.9-block square outline, centred on its block offset from
            // the altar and drawn just above the ground.
            double cx = 0.5 + part.dx(), cz = 0.5 + part.dz();
            double h = 0.45;
            Vec3 a = new Vec3(cx - h, 0.03, cz - h), b = new Vec3(cx + h, 0.03, cz - h);
            Vec3 c = new Vec3(cx + h, 0.03, cz + h), d = new Vec3(cx - h, 0.03, cz + h);
            groundLine(g, a, b, 0.04, k); groundLine(g, b, c, 0.04, k);
            groundLine(g, c, d, 0.04, k); groundLine(g, d, a, 0.04, k);
        }
    }

    // ============================================================================ Ritual hint

    private record Ghost(int pillar, ItemStack stack) {}

    /**
     * at is the game tick the hint was computed. ready is set only for a matched ritual with no
     * unmet condition and an open ascension gate. ghosts and missingPillars are filled only when
     * guiding toward a closest ritual.
     */
    private record Hint(long at, @Nullable AltarRitual ritual, boolean ready,
                        int color, List<Ghost> ghosts, List<Integer> missingPillars) {}

    /** Cached per altar and recomputed at most every ten ticks. */
    @Nullable
    private static Hint hint(DivineAltarBlockEntity altar, Level level, long gameTime) {
        // The cache is keyed by the packed block position, the same key the ring state uses.
        long key = altar.getBlockPos().asLong();
        Hint cached = HINTS.get(key);
        // A cached hint is reused for up to ten ticks. A stamp ahead of the current tick counts as
        // stale, so the hint is recomputed.
        if (cached != null && gameTime - cached.at() < 10 && gameTime >= cached.at()) return cached;
        Hint fresh = computeHint(altar, level, gameTime);
        // Past 64 cached altars the map is cleared entirely before the fresh hint is stored.
        if (HINTS.size() > 64) HINTS.clear();
        HINTS.put(key, fresh);
        return fresh;
    }

    /** Whether the local player stands at the prerequisite stage of this ascension ritual. Non-ascension
     *  rituals are always open. */
    private static boolean ascensionOpen(AltarRitual ritual) {
        // The local player must stand exactly at the prerequisite stage. A missing player closes
        // every ascension ritual.
        if (!ritual.outcome().isAscension()) return true;
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && AscensionState.getStage(player)
                == DeityAscensionEvents.prerequisiteOf(ritual.outcome().ascensionStage());
    }

    private static Hint computeHint(DivineAltarBlockEntity altar, Level level, long gameTime) {
        // The flow is: exact match first, then a usable match if the first is a closed ascension,
        // and finally the closest usable ritual with ghosts and missing pillars.
        ItemStack heart = altar.heart();
        // Hints need a heart and a complete altar.
        if (heart.isEmpty() || !altar.isComplete()) {
            return new Hint(gameTime, null, false, 0xFFD36B, List.of(), List.of());
        }
        List<List<ItemStack>> contents = altar.pillarContents();
        boolean[] standing = altar.standing();
        RegistryAccess access = level.registryAccess();
        // Prefer a matching ritual the local player can actually perform.
        Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> match =
                AltarRitualRegistries.find(access, heart, contents, standing);
        // When the best exact match is an ascension the player cannot start, the search is
        // repeated with a filter. If nothing usable matches, the closed ascension stays, and its
        // hint is never ready.
        if (match.isPresent() && match.get().getValue().outcome().isAscension()
                && !ascensionOpen(match.get().getValue())) {
            Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> usable =
                    AltarRitualRegistries.find(access, heart, contents, standing,
                            r -> !r.outcome().isAscension() || ascensionOpen(r));
            if (usable.isPresent()) match = usable;
        }
        if (match.isPresent()) {
            AltarRitual ritual = match.get().getValue();
            // A matched ritual needs no ghosts, since the offerings already fit. The sigil and
            // outlines then show it in the ritual's colour.
            return new Hint(gameTime, ritual, altar.unmetCondition(ritual) == null && ascensionOpen(ritual),
                    ritual.color(), List.of(), List.of());
        }
        // Otherwise guide the player toward the closest usable ritual.
        Optional<Map.Entry<ResourceKey<AltarRitual>, AltarRitual>> closest =
                AltarRitualRegistries.closest(access, heart, contents,
                        r -> !r.outcome().isAscension() || ascensionOpen(r));
        // No ritual is close enough, so the plain gold hint without a ritual is returned.
        // renderSigil draws nothing for it.
        if (closest.isEmpty()) {
            return new Hint(gameTime, null, false, 0xFFD36B, List.of(), List.of());
        }
        AltarRitual ritual = closest.get().getValue();
        // byPillar holds, for each pillar, the index of the offering assigned to it, or a negative
        // value for none. These pillars are claimed before any ghost is placed.
        int[] byPillar = ritual.bestAssignment(contents);
        boolean[] placed = new boolean[ritual.offerings().size()];
        boolean[] used = new boolean[8]; // pillars already claimed by an offering
        for (int p = 0; p < 8; p++) {
            if (byPillar[p] >= 0) {
                placed[byPillar[p]] = true;
                used[p] = true;
            }
        }
        List<Ghost> ghosts = new ArrayList<>();
        // Each offering not yet placed picks the best free pillar inside the ritual's circle. Each
        // pillar holds at most one ghost.
        for (int i = 0; i < placed.length; i++) {
            if (placed[i]) continue;
            AltarRitual.Offering offering = ritual.offerings().get(i);
            int best = -1;
            int bestScore = -1;
            for (int p = 0; p < 8; p++) {
                if (used[p] || !AltarSanctuary.inCircle(p, ritual.pillars())) continue;
                List<ItemStack> held = contents.get(p);
                // Prefer pillars already holding the ingredient, then empty ones; standing pillars win.
                int score = AltarRitual.count(held, offering.ingredient()) > 0 ? 3
                        : (held.isEmpty() || isEmpty(held) ? 2 : 1);
                // Standing adds 4, so a standing empty pillar scores 6 and beats a missing pillar
                // that already holds the ingredient (3). Ties keep the lowest pillar index,
                // because only a strictly higher score wins.
                if (standing[p]) score += 4;
                if (score > bestScore) {
                    bestScore = score;
                    best = p;
                }
            }
            // With no free pillar left in the circle, the offering gets no ghost.
            if (best < 0) continue;
            used[best] = true;
            // An ingredient that resolves to nothing displayable claims its pillar but shows no
            // ghost.
            ItemStack shown = display(offering.ingredient(), gameTime);
            if (!shown.isEmpty()) ghosts.add(new Ghost(best, shown));
        }
        List<Integer> missingPillars = new ArrayList<>();
        // Pillars inside the ritual's circle that are not standing feed the brighter outlines in
        // renderPillarOutlines.
        for (int p = 0; p < 8; p++) {
            if (AltarSanctuary.inCircle(p, ritual.pillars()) && !standing[p]) missingPillars.add(p);
        }
        return new Hint(gameTime, ritual, false, ritual.color(), List.copyOf(ghosts), List.copyOf(missingPillars));
    }

    private static boolean isEmpty(List<ItemStack> items) {
        // Also true for a list with no entries.
        for (ItemStack stack : items) if (!stack.isEmpty()) return false;
        return true;
    }

    /** The item to show for an ingredient: its item, or for a tag its items cycling once per second. */
    private static ItemStack display(RitualIngredient ingredient, long gameTime) {
        // An item id that is not registered resolves to air and is shown as nothing.
        if (ingredient.item().isPresent()) {
            Item item = BuiltInRegistries.ITEM.get(ingredient.item().get());
            // Air is mapped to the empty stack so callers only need to check isEmpty.
            return item == Items.AIR ? ItemStack.EMPTY : new ItemStack(item);
        }
        // An ingredient with neither an item nor a tag throws here.
        TagKey<Item> tag = TagKey.create(Registries.ITEM, ingredient.tag().orElseThrow());
        List<ItemStack> all = BuiltInRegistries.ITEM.getTag(tag)
                .map(set -> set.stream()
                        .map(holder -> new ItemStack(holder.value()))
                        .toList())
                .orElseGet(List::of);
        // Members of the tag cycle once per 20 ticks: with three items, tick 45 gives index 45 /
        // 20 % 3 = 2. Because hints are cached, the shown item changes at the next refresh.
        return all.isEmpty() ? ItemStack.EMPTY : all.get((int) ((gameTime / 20) % all.size()));
    }

    /** Each ghost item bobs and spins over its pillar's chamber. */
    private void renderHintGhosts(Hint hint, Scene s, PoseStack poseStack, MultiBufferSource buffers, Level level) {
        for (Ghost ghost : hint.ghosts()) {
            Vec3 at = AltarPhases.pillarChamber(ghost.pillar());
            // Each ghost has its own bob phase, offset by its pillar index.
            double bob = 0.06 * Math.sin(s.time() * 0.08 + ghost.pillar());
            poseStack.pushPose();
            poseStack.translate(at.x, at.y + 0.05 + bob, at.z);
            poseStack.mulPose(Axis.YP.rotationDegrees(s.time() * 2.5f + ghost.pillar() * 45f));
            float scale = 0.36f + 0.03f * Mth.sin(s.time() * 0.2f);
            poseStack.scale(scale, scale, scale);
            // A fixed dim light keeps the ghosts subdued. The seed pillar * 13 differs per pillar.
            itemRenderer.renderStatic(ghost.stack(), ItemDisplayContext.FIXED, LightTexture.pack(9, 9),
                    OverlayTexture.NO_OVERLAY, poseStack, buffers, level, ghost.pillar() * 13);
            poseStack.popPose();
        }
    }

    /** Pillar-shaped outlines where pillars are missing, shown for the hinted ritual or while holding a
     *  pillar, plus a glow under each hint ghost. */
    private static void renderPillarOutlines(DivineFxGeo g, DivineAltarBlockEntity altar, Scene s,
                                             @Nullable Hint hint) {
        float pulse = 0.55f + 0.45f * Mth.sin(s.time() * 0.15f);
        LocalPlayer player = Minecraft.getInstance().player;
        // Holding a pillar item in either hand shows outlines for every missing pillar, even
        // without a hint.
        boolean holding = player != null
                && (player.getMainHandItem().is(ModItems.DIVINE_ALTAR_PILLAR.get())
                || player.getOffhandItem().is(ModItems.DIVINE_ALTAR_PILLAR.get()));
        // The standing array is only fetched when something may be outlined. Otherwise it stays
        // null and the loop draws nothing.
        boolean[] standing = !holding && hint == null ? null : altar.standing();
        for (int p = 0; p < 8; p++) {
            // needed outlines come from the hint and draw at 0.55 pulse alpha. Outlines shown only
            // because a pillar is held draw at 0.30.
            boolean needed = hint != null && hint.missingPillars().contains(p);
            // Pillars the hinted ritual needs are drawn brighter than ones shown only because a pillar is held.
            if ((needed || holding) && standing != null && !standing[p]) {
                // Cardinal pillars are outlined in gold and the others in violet.
                DivineFxGeo.Rgba k = (AltarSanctuary.isCardinal(p) ? GOLD_LIGHT : VIOLET_LIGHT)
                        .alpha((needed ? 0.55f : 0.30f) * pulse);
                ghostPillar(g, AltarSanctuary.pillarCenter(p), k);
            }
        }
        // A glow and ring under each hint ghost.
        if (hint != null) {
            // Each ghost's chamber gets a theme glow and a white ring 0.42 below it, in the hint's
            // colour.
            DivineFxGeo.Rgba theme = DivineFxGeo.Rgba.rgb(hint.color(), 1f);
            for (Ghost ghost : hint.ghosts()) {
                Vec3 at = AltarPhases.pillarChamber(ghost.pillar());
                g.flare(at.add(0, 0.05, 0), 0.42, theme.alpha(0.30f * pulse));
                g.ring(new Vec3(at.x, at.y - 0.42, at.z), UP, 0.22, 0.30, 24,
                        WHITE.alpha(0.25f * pulse), theme.alpha(0f));
            }
        }
    }

    /** Wireframe pillar over a missing chamber: four corner streaks, squares at the base and top, and a
     *  glow above. */
    private static void ghostPillar(DivineFxGeo g, Vec3 c, DivineFxGeo.Rgba k) {
        // The outline is 0.8 blocks wide and 4.2 tall. The top square is narrower (0.34
        // half-width) and dimmer than the base.
        double h = 0.40, top = 4.20;
        double[][] corners = {{-h, -h}, {h, -h}, {h, h}, {-h, h}};
        for (double[] corner : corners) {
            Vec3 a = new Vec3(c.x + corner[0], 0.04, c.z + corner[1]);
            // Corner streaks fade to 40 percent toward the top.
            g.streak(a, a.add(0, top, 0), 0.025, 0.025, k, k.times(0.4f));
        }
        square(g, c, 0.04, 0.46, k);
        // The top square uses 60 percent of the outline colour.
        square(g, c, top, 0.34, k.times(0.6f));
        g.flare(new Vec3(c.x, top + 0.15, c.z), 0.3, k);
    }

    private static void square(DivineFxGeo g, Vec3 c, double y, double h, DivineFxGeo.Rgba k) {
        Vec3 a = new Vec3(c.x - h, y, c.z - h), b = new Vec3(c.x + h, y, c.z - h);
        Vec3 d = new Vec3(c.x + h, y, c.z + h), e = new Vec3(c.x - h, y, c.z + h);
        groundLine(g, a, b, 0.03, k); groundLine(g, b, d, 0.03, k);
        groundLine(g, d, e, 0.03, k); groundLine(g, e, a, 0.03, k);
    }

    /**
     * Cubic ease-out on a clamped input: fast at first, settling at 1. ease(0.5) is 0.875, and
     * inputs past 1 stay at 1.
     */
    private static double ease(double x) {
        double u = 1.0 - Mth.clamp(x, 0.0, 1.0);
        return 1.0 - u * u * u;
    }

    @Override
    public AABB getRenderBoundingBox(DivineAltarBlockEntity altar) {
        // Live and recently completed ascension spectacles reach farther, so they get a wider box.
        BlockPos pos = altar.getBlockPos();
        Level level = altar.getLevel();
        // Sealed altars are checked by their running outcome. Completed altars count as ascension
        // only while their burst window lasts, and only when a level is present.
        boolean ascension = altar.isSealed()
                ? "ascension".equals(altar.getOutcomeType())
                : "ascension".equals(altar.getCompletedOutcome())
                        && level != null && level.getGameTime() - altar.getCompletedAt() < AltarPhases.BURST_TICKS;
        // Ascension effects get 26 blocks horizontally, others 12.
        double horizontal = ascension ? 26.0 : 12.0;
        // The block box is grown one block down and up, then extended 32 blocks upward, which
        // covers the 30-block sky beam.
        return new AABB(pos).inflate(horizontal, 1.0, horizontal).expandTowards(0, 32, 0);
    }

    /** Most of the effect lies far outside the altar block itself. */
    @Override
    public boolean shouldRenderOffScreen(DivineAltarBlockEntity altar) {
        // Always true, so the renderer is never skipped when the block itself is off screen.
        return true;
    }

    public int getViewDistance() {
        // The renderer is kept up to 128 blocks away.
        return 128;
    }
}
