package com.welnorex.divinity.client;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.ritual.altar.AbyssRift;
import com.welnorex.divinity.ritual.altar.AltarConstellation;
import com.welnorex.divinity.ritual.altar.AltarPhases;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;

import org.joml.Vector3f;

/**
 * The client-side sky an awake altar casts: darkened sky, fog and clouds, and the
 * nebula, aurora, constellation, pillar and afterglow drawn above each tracked altar,
 * keyed on its night level ({@link DivineAltarBlockEntity#night}) and colour.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AltarSky {

    /** Live altars this client knows about, keyed by position. Cleared when there is no level. */
    private static final Map<Long, DivineAltarBlockEntity> ALTARS = new HashMap<>();

    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    private static final DivineFxGeo.Rgba STARLIGHT = DivineFxGeo.Rgba.rgb(0xDCE6FF, 1f);
    private static final DivineFxGeo.Rgba AURORA_GREEN = DivineFxGeo.Rgba.rgb(0x5CFFC4, 1f);
    private static final DivineFxGeo.Rgba AURORA_VIOLET = DivineFxGeo.Rgba.rgb(0xA46CFF, 1f);
    private static final DivineFxGeo.Rgba FAIL = DivineFxGeo.Rgba.rgb(0xFF3355, 1f);

    /** How dark the perfect night at the heart of an altar's light pushes the sky. */
    private static final Vec3 NIGHT_SKY = new Vec3(0.025, 0.022, 0.085);
    private static final Vec3 NIGHT_FOG = new Vec3(0.018, 0.016, 0.055);
    /** Clouds become moon-lit silhouettes glowing from inside, not grey overcast wool. */
    private static final Vec3 NIGHT_CLOUDS = new Vec3(0.13, 0.11, 0.22);
    /** The abyss owns the sky it falls through: near black with a hint of its own violet. */
    private static final Vec3 VOID_SKY = new Vec3(0.03, 0.0, 0.06);
    private static final Vec3 VOID_FOG = new Vec3(0.02, 0.0, 0.04);
    /** The severing's tear of light — everything briefly turns white-hot and blue. */
    private static final Vec3 FLASH = new Vec3(0.92, 0.86, 1.0);
    /**
     * The rift's dark at full strength within the first distance and gone past the
     * second, both scaled by the rift's size.
     */
    private static final double VOID_FULL = 72;
    private static final double VOID_EDGE = 160;

    /** The sky-darken floor an altar's full night pulls vanilla's value down to. */
    private static final float NIGHT_LIGHT = 0.24f;

    /** Beyond this the dark and the heavens fade out; inside it they belong to the altar. */
    private static final double NIGHT_FULL = 48;
    private static final double NIGHT_EDGE = 96;
    /** Beyond this an altar's heavens are not drawn. */
    private static final double FX_DISTANCE = 160;
    private static final double APOTHEOSIS_DISTANCE = 512;

    private AltarSky() {}

    public static void track(final DivineAltarBlockEntity altar) {
        // Entries are keyed by packed position, so tracking a second altar at the same position
        // replaces the first.
        ALTARS.put(altar.getBlockPos().asLong(), altar);
        AscensionFormation.track(altar);
    }

    public static Collection<DivineAltarBlockEntity> altars() {
        // This is a read-only view, so it reflects later tracking and pruning.
        return Collections.unmodifiableCollection(ALTARS.values());
    }

    // ---------------- darkness ----------------

    @SubscribeEvent
    public static void onClientTick(final ClientTickEvent.Post event) {
        final ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            ALTARS.clear();
            return;
        }
        // Removal goes through the iterator because removing from the map inside a for-each would
        // throw ConcurrentModificationException. Altars that were removed or belong to another
        // level are dropped.
        final Iterator<DivineAltarBlockEntity> it = ALTARS.values().iterator();
        while (it.hasNext()) {
            final DivineAltarBlockEntity altar = it.next();
            if (altar.isRemoved() || altar.getLevel() != level) {
                it.remove();
            }
        }
    }

    /**
     * The darkness at the camera right now: 0 where no altar's night can be felt, else
     * the strongest of each altar's night × reach and any rift's night.
     */
    public static float night(final float partialTick) {
        if (ALTARS.isEmpty()) return 0f;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return 0f;
        final Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();

        float best = 0f;
        for (final DivineAltarBlockEntity altar : ALTARS.values()) {
            if (altar.getLevel() != mc.level) continue;
            final float night = altar.night(partialTick);
            if (night <= 0f) continue;
            final double distance = Math.sqrt(eye.distanceToSqr(inWorld(altar,
                    Vec3.atCenterOf(altar.getBlockPos()), partialTick)));
            // Reach runs from 1 near the altar down to 0 across NIGHT_FULL..NIGHT_EDGE, so a
            // strong altar far away counts for less than a weak one close by.
            final float reach = 1f - AltarPhases.smooth((float) NIGHT_FULL, (float) NIGHT_EDGE, (float) distance);
            best = Math.max(best, night * reach);
            if (altar.hasRift()) {
                final double now = mc.level.getGameTime() + partialTick;
                best = Math.max(best, AbyssRift.night(now - altar.getRiftAt(), altar.getRiftTicks())
                        * voidReach(mc, altar, distance));
            }
        }
        // The strongest contribution wins rather than a sum, and the result is kept within 0..1
        // for the lerps that use it.
        return Mth.clamp(best, 0f, 1f);
    }

    /**
     * How consumed the world around the strongest visible rift reads right now, as
     * {@code {voidness, flash}}, each scaled by the rift's reach to the camera.
     */
    public static float[] voidness(final float partialTick) {
        final float[] out = new float[] { 0f, 0f };
        if (ALTARS.isEmpty()) return out;
        final Minecraft mc = Minecraft.getInstance();
        if (mc.level == null) return out;
        final Vec3 eye = mc.gameRenderer.getMainCamera().getPosition();
        final double now = mc.level.getGameTime() + partialTick;
        for (final DivineAltarBlockEntity altar : ALTARS.values()) {
            if (altar.getLevel() != mc.level || !altar.hasRift()) continue;
            final double e = now - altar.getRiftAt();
            final int d = altar.getRiftTicks();
            if (!AbyssRift.visible(e, d)) continue;
            final double distance = Math.sqrt(eye.distanceToSqr(inWorld(altar,
                    Vec3.atCenterOf(altar.getBlockPos()), partialTick)));
            final float reach = voidReach(mc, altar, distance);
            out[0] = Math.max(out[0], AbyssRift.voidness(e, d) * reach);
            out[1] = Math.max(out[1], AbyssRift.flash(e, d) * reach);
        }
        return out;
    }

    /** How strongly a rift's void reaches a viewer at {@code distance}; its edge scales with the rift, capped by render distance. */
    private static float voidReach(final Minecraft mc, final DivineAltarBlockEntity altar, final double distance) {
        final double scale = AbyssRift.scale(altar.getRiftHeight());
        // Render distance is counted in chunks, so one chunk is dropped and the rest is turned
        // into blocks. At 12 chunks this gives (12 - 1) × 16 = 176.
        final double render = (mc.options.getEffectiveRenderDistance() - 1) * 16.0;
        // The edge never falls below VOID_EDGE, even at short render distances. Above that it
        // grows with the rift's scale, but only up to the render distance. At scale 2 and 176
        // blocks of render distance, edge = max(160, min(320, 176)) = 176.
        final double edge = Math.max(VOID_EDGE, Math.min(VOID_EDGE * scale, render));
        // Full strength is held to at most 45% of the edge, so there is always room to fade out.
        // With scale 2 and edge 176: full = min(144, 79.2) = 79.2.
        final double full = Math.min(VOID_FULL * scale, edge * 0.45);
        return 1f - AltarPhases.smooth((float) full, (float) edge, (float) distance);
    }

    public static Vec3 skyColor(final Vec3 day, final float night) {
        Vec3 sky = day.lerp(NIGHT_SKY, night);
        // The rift is sampled again at the current partial tick on every call.
        final float[] rift = voidness(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        if (rift[0] > 0f) sky = sky.lerp(VOID_SKY, rift[0]);
        // The flash whitens the sky at 0.85 of its strength; clouds use 0.7 and fog 0.6.
        return rift[1] > 0f ? sky.lerp(FLASH, rift[1] * 0.85) : sky;
    }

    public static Vec3 cloudColor(final Vec3 day, final float night) {
        Vec3 clouds = day.lerp(NIGHT_CLOUDS, night * 0.9);
        final float[] rift = voidness(Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false));
        // Clouds blend toward double the void sky colour, so they stay a little lighter than the
        // sky behind them.
        if (rift[0] > 0f) clouds = clouds.lerp(VOID_SKY.scale(2.0), rift[0] * 0.8);
        return rift[1] > 0f ? clouds.lerp(FLASH, rift[1] * 0.7) : clouds;
    }

    public static float starBrightness(final float vanilla, final float night) {
        // Stars are never dimmer than vanilla. At full night they reach at least 0.8.
        return Math.max(vanilla, night * 0.8f);
    }

    public static float skyDarken(final float vanilla, final float night) {
        // The sky can only move down, toward min(vanilla, 0.24), and never brightens. With vanilla
        // 1 and night 0.5: lerp(0.5, 1, 0.24) = 0.62.
        return Mth.lerp(night, vanilla, Math.min(vanilla, NIGHT_LIGHT));
    }

    @SubscribeEvent
    public static void onFogColor(final ViewportEvent.ComputeFogColor event) {
        // When the camera is inside a fluid, that fluid's fog is left untouched.
        if (event.getCamera().getFluidInCamera() != FogType.NONE) return; // water and lava win
        final float night = night((float) event.getPartialTick());
        if (night <= 0f) return;
        event.setRed((float) Mth.lerp(night, event.getRed(), NIGHT_FOG.x));
        event.setGreen((float) Mth.lerp(night, event.getGreen(), NIGHT_FOG.y));
        event.setBlue((float) Mth.lerp(night, event.getBlue(), NIGHT_FOG.z));

        // The abyss darkens the fog; the tear whitens it.
        final float[] rift = voidness((float) event.getPartialTick());
        if (rift[0] > 0f) {
            event.setRed((float) Mth.lerp(rift[0], event.getRed(), VOID_FOG.x));
            event.setGreen((float) Mth.lerp(rift[0], event.getGreen(), VOID_FOG.y));
            event.setBlue((float) Mth.lerp(rift[0], event.getBlue(), VOID_FOG.z));
        }
        if (rift[1] > 0f) {
            event.setRed((float) Mth.lerp(rift[1] * 0.6f, event.getRed(), FLASH.x));
            event.setGreen((float) Mth.lerp(rift[1] * 0.6f, event.getGreen(), FLASH.y));
            event.setBlue((float) Mth.lerp(rift[1] * 0.6f, event.getBlue(), FLASH.z));
        }
    }

    // ---------------- the sky itself ----------------

    @SubscribeEvent
    public static void onRenderLevel(final RenderLevelStageEvent event) {
        // Drawing happens at one stage only. Without this check the heavens would be drawn once
        // for every stage event in a frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        if (ALTARS.isEmpty()) return;
        final Minecraft mc = Minecraft.getInstance();
        final ClientLevel level = mc.level;
        if (level == null) return;
        final float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        final Camera cam = mc.gameRenderer.getMainCamera();
        final Vec3 camera = cam.getPosition();

        // Gather first: most frames at most altars are asleep and we should say nothing.
        // The heavens are judged at drawn positions, via Sable.
        final List<DivineAltarBlockEntity> busy = new java.util.ArrayList<>();
        final List<DivineAltarBlockEntity> apotheoses = new java.util.ArrayList<>();
        final double now0 = level.getGameTime() + partialTick;
        for (final DivineAltarBlockEntity altar : ALTARS.values()) {
            if (altar.getLevel() != level) continue;
            final double distance = inWorld(altar, Vec3.atCenterOf(altar.getBlockPos()), partialTick)
                    .distanceToSqr(camera);
            // This distance is squared, so it is compared against squared limits. Only altars
            // within FX_DISTANCE that have some night get their heavens drawn.
            if (distance < FX_DISTANCE * FX_DISTANCE && altar.night(partialTick) > 0f) busy.add(altar);
            // Only ascension outcomes get an apotheosis after completion.
            final double since = now0 - altar.getCompletedAt();
            // The apotheosis plays for 220 ticks after an unsealed completion. A completion tick
            // still ahead of now gives a negative since and is skipped.
            if (!altar.isSealed() && since >= 0 && since < 220
                    && "ascension".equals(altar.getCompletedOutcome())
                    && distance < APOTHEOSIS_DISTANCE * APOTHEOSIS_DISTANCE) apotheoses.add(altar);
        }
        // Returning here before fetching a buffer means frames with nothing to draw never touch
        // the rays batch.
        if (busy.isEmpty() && apotheoses.isEmpty()) return;

        final Vector3f leftF = cam.getLeftVector();
        final Vector3f upF = cam.getUpVector();
        final MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        final VertexConsumer vc = buffers.getBuffer(DivinityRenderTypes.rays());
        final DivineFxGeo g = new DivineFxGeo(vc, camera, new Vec3(leftF.x(), leftF.y(), leftF.z()),
                new Vec3(upF.x(), upF.y(), upF.z()));

        final double now = level.getGameTime() + partialTick;
        for (final DivineAltarBlockEntity altar : busy) {
            renderHeavens(g, altar, partialTick, now);
        }
        // The apotheosis is aimed at the altar's hold point, whether or not the ascendant is still there.
        for (final DivineAltarBlockEntity altar : apotheoses) {
            final AscensionStage stage = AscensionFormation.targetOf(altar.getCompletedRitual());
            // A ritual with a MORTAL target gets no apotheosis.
            if (stage == AscensionStage.MORTAL) continue;
            final Vec3 origin = inWorld(altar, Vec3.atLowerCornerOf(altar.getBlockPos()), partialTick);
            AscensionSpectacle.apotheosis(g, stage, origin, origin.add(DivineAltarBlockEntityRenderer.HOLD)
                    .add(0, 0.95, 0), now - altar.getCompletedAt(), (float) (now % 72000),
                    altar.getBlockPos().asLong() ^ altar.getCompletedAt());
        }
        // This flushes everything drawn through g this frame. Draws added after this line would
        // not be part of this batch.
        buffers.endBatch(DivinityRenderTypes.rays());
    }

    /** Where a point rendered at {@code local} is in the world, for a drawn block entity. */
    private static Vec3 inWorld(final DivineAltarBlockEntity altar, final Vec3 local, final float partialTick) {
        return SableCompat.toWorldDrawn(altar.getLevel(), local, partialTick);
    }

    private static void renderHeavens(final DivineFxGeo g, final DivineAltarBlockEntity altar,
                                      final float partialTick, final double now) {
        final Vec3 origin = inWorld(altar, Vec3.atLowerCornerOf(altar.getBlockPos()), partialTick);
        // The same wrap is used here, so time stays small enough for float sine phases.
        final float time = (float) (now % 72000);
        float night = altar.night(partialTick);
        final boolean active = altar.isSealed();
        final DivineAltarBlockEntity.Phase phase = altar.getPhase();
        final boolean charging = active && phase == DivineAltarBlockEntity.Phase.CHARGING;
        // t is the charge progress while charging, 1 for any other sealed phase, and 0 when
        // unsealed.
        final float t = charging ? altar.progress(partialTick) : (active ? 1f : 0f);
        final double sinceComplete = now - altar.getCompletedAt();
        final double sinceFail = now - altar.getFailedAt();
        // Afterglow lasts 120 ticks after completion and failure shows for 50 ticks. A negative
        // since, with the tick ahead of now, shows neither.
        final boolean afterglow = !active && sinceComplete >= 0 && sinceComplete < 120;
        final boolean failing = !active && sinceFail >= 0 && sinceFail < AltarPhases.FAIL_TICKS;

        // While unsealed, completion values take precedence over failure values when both are
        // recent. With neither, the failed values are used.
        final int circle = active ? altar.getCircle() : (afterglow ? altar.getCompletedCircle() : altar.getFailedCircle());
        final int rgb = active ? altar.getColor() : (afterglow ? altar.getCompletedColor() : altar.getFailedColor());
        DivineFxGeo.Rgba theme = DivineFxGeo.Rgba.rgb(rgb, 1f);
        // The red failure tint is only applied when no afterglow is running.
        if (failing && !afterglow) theme = theme.mix(FAIL, 0.6f);

        // High circles get the full aurora; lower ones half of it.
        float aurora = night * (circle >= 8 ? 1f : 0.5f);

        // The abyss eats light where it sits: the heavens die with the stars.
        if (altar.hasRift()) {
            // At voidness 1 both the aurora and the nebula drop to nothing.
            final float voidness = AbyssRift.voidness(now - altar.getRiftAt(), altar.getRiftTicks());
            aurora *= (1f - voidness);
            night *= (1f - voidness);
        }

        renderNebula(g, origin, time, night, theme);
        renderAurora(g, origin, time, aurora, theme, altar.getBlockPos().asLong(), circle >= 8 ? 6 : 3);

        final ResourceLocation ritual = active ? altar.getRitualId() : (afterglow ? altar.getCompletedRitual() : null);
        // The constellation, the ascension sky and the pillar are only drawn while charging.
        if (charging && ritual != null) {
            final AltarConstellation sky = AltarConstellation.of(ritual, circle);
            renderConstellation(g, altar, origin, sky, t, charging, time, theme);
            final AscensionStage ascending = "ascension".equals(altar.getOutcomeType())
                    ? AscensionFormation.targetOf(ritual) : AscensionStage.MORTAL;
            if (ascending != AscensionStage.MORTAL) {
                AscensionSpectacle.skyDuringRitual(g, ascending, origin,
                        ascendantChest(altar, origin, partialTick), t, time);
            } else {
                renderColumn(g, origin, t, theme);
            }
        }

        if (afterglow) {
            renderShootingStars(g, origin, sinceComplete, theme, altar.getCompletedAt());
            renderSupernova(g, origin, sinceComplete, theme);
        }
    }

    // ---------------- the nebula: a slow, roomy glow far overhead ----------------

    private static void renderNebula(final DivineFxGeo g, final Vec3 origin, final float time, final float night,
                                     final DivineFxGeo.Rgba theme) {
        final Vec3 zenith = origin.add(0.5, 44, 0.5);
        // At 0.0015 radians per tick, one full turn of the nebula takes about 4189 ticks.
        final double spin = time * 0.0015;

        // Broad haze at the zenith, then three slowly turning arms around it.
        g.flare(zenith, 26, theme.alpha(0.07f * night));
        for (int arm = 0; arm < 3; arm++) {
            final double a = spin + arm * (Math.PI * 2 / 3);
            // Arms sit 120° apart. The vertical wobble uses twice the angle, so each arm bobs
            // twice per turn.
            final Vec3 at = zenith.add(Math.cos(a) * 9, Math.sin(a * 2) * 1.5, Math.sin(a) * 9);
            g.flare(at, 14, theme.mix(AURORA_VIOLET, 0.5f).alpha(0.05f * night));
        }
        g.flare(zenith, 8, STARLIGHT.alpha(0.05f * night));
    }

    // ---------------- the aurora: drifting ribbons between the peaks ----------------

    private static void renderAurora(final DivineFxGeo g, final Vec3 origin, final float time, final float strength,
                                     final DivineFxGeo.Rgba theme, final long seed, final int curtains) {
        if (strength <= 0.01f) return;
        // The seed is the altar's position, so the curtains keep their shape from frame to frame.
        // Reordering or adding nextDouble calls reshuffles every curtain after the change.
        final RandomSource random = RandomSource.create(seed * 31 + 7);
        final DivineFxGeo.Rgba[] hues = { theme.mix(WHITE, 0.15f), AURORA_GREEN, AURORA_VIOLET };
        final int segments = 28;

        for (int curtain = 0; curtain < curtains; curtain++) {
            final double radius = 25 + random.nextDouble() * 9;
            final double base = 17 + random.nextDouble() * 6;
            final double height = 10 + random.nextDouble() * 7;
            // Curtains are spread evenly around the altar, each with a small random offset and a
            // slow drift.
            final double centre = curtain * (Math.PI * 2 / curtains) + random.nextDouble() * 0.8
                    + time * 0.0007;
            final double arc = 0.55 + random.nextDouble() * 0.45;
            final double fold = random.nextDouble() * Math.PI * 2;
            final DivineFxGeo.Rgba hue = hues[curtain % hues.length];
            final DivineFxGeo.Rgba crown = hues[(curtain + 2) % hues.length];

            // Precompute the ribbon's silhouette: a folded angular path and a
            // wind-shaped skyline — the eye reads its detail, not its rectangle.
            final Vec3[] foot = new Vec3[segments + 1];
            final double[] tall = new double[segments + 1];
            final float[] ray = new float[segments + 1];
            for (int s = 0; s <= segments; s++) {
                final double u = s / (double) segments;
                final double angle = centre + (u - 0.5) * arc + 0.06 * Math.sin(u * 7 + time * 0.004 + fold);
                final double r = radius + 3.0 * Math.sin(u * Math.PI * 3 + fold + time * 0.006);
                foot[s] = origin.add(0.5 + Math.cos(angle) * r,
                        base + 1.5 * Math.sin(u * 5 + fold),
                        0.5 + Math.sin(angle) * r);
                tall[s] = height * (0.75 + 0.25 * Math.sin(u * 9 + time * 0.01 + curtain));
                final float stripes = (float) ((0.5 + 0.5 * Math.sin(u * 41 + time * 0.05 + curtain))
                        * (0.5 + 0.5 * Math.sin(u * 13 - time * 0.03)));
                // The sine of π·u drops to zero at both ends, so each ribbon tapers to nothing
                // instead of ending in a hard edge.
                ray[s] = (0.45f + 0.55f * stripes) * (float) Math.sin(Math.PI * u);
            }
            for (int s = 0; s < segments; s++) {
                // Texture the ribbon: vertical rays that wax and wane along its length.
                final float a0 = 0.42f * strength * ray[s];
                final float a1 = 0.42f * strength * ray[s + 1];
                final DivineFxGeo.Rgba h0 = hue.alpha(a0), h1 = hue.alpha(a1);
                final DivineFxGeo.Rgba v0 = hue.mix(crown, 0.4f).alpha(0.75f * a0);
                final DivineFxGeo.Rgba v1 = hue.mix(crown, 0.4f).alpha(0.75f * a1);
                final Vec3 m0 = foot[s].add(0, tall[s] * 0.35, 0), m1 = foot[s + 1].add(0, tall[s + 1] * 0.35, 0);
                final Vec3 t0 = foot[s].add(0, tall[s], 0), t1 = foot[s + 1].add(0, tall[s + 1], 0);
                g.quad(foot[s], foot[s + 1], m1, m0, h0, h1, v1, v0);
                // The upper band fades to a fully transparent crown at the top edge.
                g.quad(m0, m1, t1, t0, v0, v1, crown.alpha(0), crown.alpha(0));
                // A soft, whitened hem along the ribbon's lower edge.
                final Vec3 f0 = foot[s].add(0, 0.9, 0), f1 = foot[s + 1].add(0, 0.9, 0);
                // The hem runs from 0.4 below the foot to 0.9 above it and is transparent on its
                // lower edge.
                g.quad(foot[s].add(0, -0.4, 0), foot[s + 1].add(0, -0.4, 0), f1, f0,
                        WHITE.alpha(0), WHITE.alpha(0),
                        hue.mix(WHITE, 0.4f).alpha(a1), hue.mix(WHITE, 0.4f).alpha(a0));
            }
        }
    }

    // ---------------- the constellation: the ritual kindles in the sky ----------------

    private static void renderConstellation(final DivineFxGeo g, final DivineAltarBlockEntity altar,
                                            final Vec3 origin, final AltarConstellation sky, final float t,
                                            final boolean charging, final float time, final DivineFxGeo.Rgba theme) {
        final List<AltarConstellation.Star> stars = sky.stars();
        final int n = stars.size();
        final Vec3 heart = origin.add(0.5, AltarPhases.heartHeight(t), 0.5);

        final Vec3[] at = new Vec3[n];
        final float[] lit = new float[n];
        final float[] fall = new float[n];
        for (int i = 0; i < n; i++) {
            lit[i] = charging ? AltarPhases.starKindle(i, n, t) : 1f;
            fall[i] = charging ? AltarPhases.starFall(i, n, t) : 0f;
            final Vec3 home = origin.add(stars.get(i).position());
            // The fall is cubed, so stars leave slowly and arrive fast. At fall 0.5 a star has
            // covered only 12.5% of the way to the heart.
            final double f = fall[i] * fall[i] * fall[i];
            at[i] = home.add(heart.subtract(home).scale(f));
        }

        final DivineFxGeo.Rgba bright = theme.mix(WHITE, 0.55f);
        // Lines fade out as their stars begin to fall.
        for (final AltarConstellation.Line line : sky.lines()) {
            final int a = line.from(), b = line.to();
            final float grow = Math.min(lit[a], lit[b]);
            final float gone = Math.max(fall[a], fall[b]);
            // A line shows only once both its stars are lit. It is gone once either star is 0.35
            // of the way into its fall.
            final float k = grow * (1f - AltarPhases.smooth(0f, 0.35f, gone));
            if (k <= 0f) continue;
            // A line draws itself toward its second star as that star lights.
            final Vec3 end = at[a].add(at[b].subtract(at[a]).scale(lit[b] < 1f ? lit[b] : 1.0));
            g.streak(at[a], end, 0.09, 0.09, bright.alpha(0.42f * k), bright.alpha(0.42f * k));
            g.streak(at[a], end, 0.025, 0.025, WHITE.alpha(0.6f * k), WHITE.alpha(0.6f * k));
        }

        for (int i = 0; i < n; i++) {
            if (lit[i] <= 0f) continue; // the sky is quiet before its light catches
            final AltarConstellation.Star star = stars.get(i);
            // The twinkle multiplier swings between 0.6 and 1.0.
            final float twinkle = 0.8f + 0.2f * Mth.sin(time * 0.21f + i * 2.3f);
            // Stars grow from 40% to full size as they light, and pole stars are drawn larger.
            final double size = (star.pole() ? 0.9 : 0.55) * star.size() * (0.4 + 0.6 * lit[i]);
            final float flash = 1f - lit[i]; // first contact: a brief kindling flare

            // The trail a star leaves as it falls from its place toward the heart.
            if (fall[i] > 0f && fall[i] < 1f) {
                final Vec3 home = origin.add(star.position());
                // The trail points back toward the star's home and is capped at 6 blocks.
                final Vec3 tail = at[i].add(home.subtract(at[i]).normalize()
                        .scale(Math.min(6.0, home.distanceTo(at[i]))));
                g.streak(at[i], tail, 0.35, 0.02, bright.alpha(0.8f), theme.alpha(0));
                g.streak(at[i], tail, 0.1, 0, WHITE.alpha(0.9f), WHITE.alpha(0));
            }
            // A star that has reached the heart is no longer drawn on its own; only its trail was
            // drawn above.
            if (fall[i] >= 1f) continue;

            g.flare(at[i], size * 2.6, theme.alpha(0.3f * lit[i] * twinkle));   // light-bleed haze
            g.flare(at[i], size, WHITE.alpha(0.85f * lit[i] * twinkle));        // the light
            g.star(at[i], size * (2.4 + 3.0 * flash), 0.05, time * 0.01 + i,
                    WHITE.alpha(0.9f * lit[i]));                                 // the rays
            if (flash > 0f) g.flare(at[i], size * 6 * flash, bright.alpha(0.5f * flash));

            // The thread itself: a faint shimmering cord down to the pillar, brightening
            // as its star lights and dimmer if the pillar gives nothing.
            if (star.pillar() >= 0 && charging) {
                final float thread = lit[i] * (1f - AltarPhases.smooth(0f, 0.2f, fall[i]))
                        * (1f - AltarPhases.smooth(0.65999997f, 0.7f, t));
                if (thread > 0f) {
                    final Vec3 focus = origin.add(AltarPhases.pillarFocus(star.pillar()));
                    final boolean gives = !altar.pillarGives(star.pillar()).isEmpty();
                    final float k = thread * (gives ? 1f : 0.55f);
                    g.streak(focus, at[i], 0.05, 0.12, bright.alpha(0.35f * k), theme.alpha(0.18f * k));
                    // Provider energy climbing the cord towards its constellation.
                    final double u = (time * 0.025 + i * 0.37) % 1.0;
                    g.flare(focus.add(at[i].subtract(focus).scale(u)), 0.35, WHITE.alpha(0.5f * k));
                }
            }
        }
    }

    /** The ascendant's chest: at the player's feet when within 10 blocks of the hold point, else at the hold point. */
    private static Vec3 ascendantChest(final DivineAltarBlockEntity altar, final Vec3 origin, final float partialTick) {
        final Vec3 hold = origin.add(DivineAltarBlockEntityRenderer.HOLD);
        final UUID id = altar.getAscendant();
        // With no ascendant or no level there is no player, and the hold point is used.
        final Player player = id != null && altar.getLevel() != null ? altar.getLevel().getPlayerByUUID(id) : null;
        final Vec3 feet = (player != null && !player.isSpectator()
                && player.getPosition(partialTick).distanceTo(hold) <= 10.0) ? player.getPosition(partialTick) : hold;
        return feet.add(0, 0.95, 0);
    }

    // ---------------- the beacon pillar: light reunites high above ----------------

    private static void renderColumn(final DivineFxGeo g, final Vec3 origin, final float t, final DivineFxGeo.Rgba theme) {
        final float c = AltarPhases.convergence(t);
        if (c <= 0f) return;
        final float fade = 1f - AltarPhases.revelation(t) * 0.6f;
        final Vec3 heart = origin.add(0.5, AltarPhases.heartHeight(t), 0.5);
        // The pillar grows from high above downward as convergence builds.
        final Vec3 top = origin.add(0.5, 90, 0.5);
        // The beam's lower end starts at the top and slides down toward the heart as convergence
        // builds.
        final Vec3 bottom = top.add(heart.subtract(top).scale(AltarPhases.smooth(0f, 1f, c)));
        final DivineFxGeo.Rgba bright = theme.mix(WHITE, 0.5f);
        final double width = 0.25 + 0.9 * c;
        // Two layers: the broad theme-coloured beam and the white-hot core.
        g.streak(bottom, top, width, width * 1.6, bright.alpha(0.5f * fade), theme.alpha(0.05f * fade));
        g.streak(bottom, top, width * 0.25, width * 0.3, WHITE.alpha(0.8f * fade), WHITE.alpha(0.1f * fade));
    }

    // ---------------- the afterglow ----------------

    private static void renderShootingStars(final DivineFxGeo g, final Vec3 origin, final double since,
                                            final DivineFxGeo.Rgba theme, final long seed) {
        // The seed is the completion tick, so each frame rebuilds the same 34 meteors for this
        // afterglow. They start within the first 80 ticks and live 12 to 24, so all are done by
        // tick 104, inside the 120-tick afterglow.
        final RandomSource random = RandomSource.create(seed * 7919 + 13);
        final DivineFxGeo.Rgba bright = theme.mix(WHITE, 0.6f);
        final int count = 34;
        for (int m = 0; m < count; m++) {
            final double start = random.nextDouble() * 80;
            final double life = 12 + random.nextDouble() * 12;
            final double a = random.nextDouble() * Math.PI * 2;
            final double r = 6 + random.nextDouble() * 34;
            final double h = 26 + random.nextDouble() * 22;
            // The heading is the spawn angle plus 0.6π to 1.4π, so meteors travel roughly back
            // across the altar.
            final double heading = a + Math.PI * (0.6 + random.nextDouble() * 0.8);
            final double length = 18 + random.nextDouble() * 16;
            final double drop = 7 + random.nextDouble() * 9;
            final double u = (since - start) / life;
            // Every random value for this meteor has already been drawn before this skip. That
            // keeps the sequence, and so every later meteor, identical from frame to frame. Any
            // new draw must also come before this line.
            if (u <= 0 || u >= 1) continue;
            final Vec3 from = origin.add(0.5 + Math.cos(a) * r, h, 0.5 + Math.sin(a) * r);
            final Vec3 dir = new Vec3(Math.cos(heading) * length, -drop, Math.sin(heading) * length);
            final Vec3 head = from.add(dir.scale(u));
            // The tail trails 0.32 of the path behind the head and never starts before the path's
            // origin.
            final Vec3 tail = from.add(dir.scale(Math.max(0, u - 0.32)));
            final float k = (float) Math.sin(Math.PI * u);
            g.streak(head, tail, 0.22, 0, bright.alpha(0.75f * k), theme.alpha(0));
            g.streak(head, tail, 0.06, 0, WHITE.alpha(0.95f * k), WHITE.alpha(0));
            g.flare(head, 0.5, WHITE.alpha(0.7f * k));
        }
    }

    private static void renderSupernova(final DivineFxGeo g, final Vec3 origin, final double since,
                                        final DivineFxGeo.Rgba theme) {
        final double duration = 46;
        final double u = since / duration;
        if (u >= 1) return;
        // Two shockwaves from the core: a wide bright front and a smaller pale shell below it.
        final double ease = 1 - Math.pow(1 - u, 3); // quick outward, asymptotic landing
        final float fade = (float) (1 - u);
        final Vec3 c = origin.add(0.5, 17, 0.5);
        g.softRing(c, DivineFxGeo.UP, 2 + 40 * ease, 2.5 * fade + 0.4, theme.mix(WHITE, 0.4f).alpha(0.55f * fade), 96);
        g.softRing(c.add(0, -4, 0), DivineFxGeo.UP, 1 + 28 * ease, 1.4 * fade + 0.2, WHITE.alpha(0.4f * fade), 96);
        // And the core itself: blindingly white, expanding while it dies.
        g.flare(c, 6 + 20 * ease, WHITE.alpha(0.35f * fade * fade));
    }
}
