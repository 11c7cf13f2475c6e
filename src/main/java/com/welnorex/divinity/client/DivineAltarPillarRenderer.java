/*
 * Draws a standing pillar each frame from state read on its linked altar. render finds that altar,
 * preferring the active one, and turns its phase into a set of 0–1 factors. While the altar is
 * sealed and includes this pillar, the factors are ignition, rise, drain, blaze and release;
 * otherwise they are fading completion and failure echoes taken from the altar's recorded tick
 * times. The factors then scale the orbiting contents, the offering climbing to the focus, and the
 * glow, runes, streaks and beams drawn through a single DivineFxGeo on the rays render type. The
 * render box reaches far enough up that those beams are not culled.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.block.entity.DivineAltarPillarBlockEntity;
import com.welnorex.divinity.ritual.altar.AltarPhases;
import com.welnorex.divinity.ritual.altar.AltarSanctuary;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the reliquary pillar's contents, the offering rising from it, and the glow, runes
 * and beams that react to the linked altar's charge phases.
 */
public final class DivineAltarPillarRenderer implements BlockEntityRenderer<DivineAltarPillarBlockEntity> {
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    /**
     * A failed working's theme is blended 70% toward this red.
     */
    private static final DivineFxGeo.Rgba FAIL = DivineFxGeo.Rgba.rgb(0xFF3355, 1f);
    /** Neutral color used when no ritual colors the pillar. */
    private static final DivineFxGeo.Rgba REST = DivineFxGeo.Rgba.rgb(0xC9A2FF, 1f);

    /**
     * Ring normal pointing straight up.
     */
    private static final Vec3 UP = new Vec3(0, 1, 0);
    private static final Vec3 CHAMBER = new Vec3(0.5, 1.5, 0.5); // where the contents orbit
    private static final Vec3 FOCUS = new Vec3(0.5, 3.90625, 0.5); // where both columns converge
    private static final double CAGE_FLOOR = 1.09375;
    private static final double RUNE_RING = 3.4;

    /**
     * Limit passed to distinctContents; the orbit radius in renderContents grows with the count
     * returned.
     */
    private static final int SHOWN = 4;

    private final ItemRenderer itemRenderer;

    public DivineAltarPillarRenderer(BlockEntityRendererProvider.Context context) {
        // The item renderer comes from the Minecraft instance, not from the provider context.
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    /**
     * An altar paired with this pillar's index among the eight pillar offsets.
     */
    private record Link(DivineAltarBlockEntity altar, int index) {}

    /** The altar this pillar belongs to, preferring the active one; null if there is none. */
    @Nullable
    private static Link link(Level level, BlockPos base) {
        // An active altar also supplies the pillar's index through pillarIndex(base).
        DivineAltarBlockEntity active = DivineAltarBlockEntity.activeAltarOf(level, base);
        if (active != null) {
            return new Link(active, active.pillarIndex(base));
        }
        // Otherwise look for any altar at one of the eight pillar offsets.
        for (int p = 0; p < 8; p++) {
            // Fallback: the first altar found in offset order 0 to 7 wins, active or not; with
            // none at any offset the pillar renders unlinked.
            BlockPos candidate = AltarSanctuary.altarFrom(base, p);
            if (level.getBlockEntity(candidate) instanceof DivineAltarBlockEntity altar) {
                return new Link(altar, p);
            }
        }
        return null;
    }

    @Override
    public void render(DivineAltarPillarBlockEntity pillar, float partialTick, PoseStack poseStack,
            MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = pillar.getLevel();
        if (level == null || !pillar.isStanding()) {
            return;
        }
        // Wrapping every 72000 ticks keeps the float small so animation phases stay precise, while
        // now stays unwrapped because it is compared with the altar's recorded tick times.
        float time = (level.getGameTime() % 72000L) + partialTick;
        double now = level.getGameTime() + partialTick;
        BlockPos pos = pillar.getBlockPos();

        Link link = link(level, pos);
        float on = 0;          // this pillar's ignition
        float rise = 0;        // the offering rising to the focus
        float drain = 0;       // the offering being drained
        float blaze = 0;       // the focus blazing as the charge converges
        float release = 0;     // the revelation flash
        float flare = 0;       // echo of the last completed working
        float gutter = 0;      // a failed working fading out
        ItemStack offering = ItemStack.EMPTY;
        DivineFxGeo.Rgba theme = REST; // default until an altar colors it
        boolean linked = link != null;

        // Charge effects apply only while the altar is sealed and this pillar's index lies in its
        // current circle.
        if (link != null && link.altar().isSealed()
                && AltarSanctuary.inCircle(link.index(), link.altar().getCircle())) {
            DivineAltarBlockEntity altar = link.altar();
            boolean charging = altar.getPhase() == DivineAltarBlockEntity.Phase.CHARGING;
            // Outside CHARGING but still sealed, everything holds at its end state: fully on,
            // risen and drained, blaze resting at 0.3 and no release.
            float t = charging ? altar.progress(partialTick) : 1f;
            // The wake order staggers ignition and rise per pillar, so pillars light one after
            // another during the charge.
            int order = AltarSanctuary.wakeOrder(link.index(), altar.getCircle());
            on = charging ? AltarPhases.pillarIgnition(order, t) : 1f;
            offering = altar.pillarGives(link.index());
            rise = charging ? AltarPhases.offeringRise(order, t) : 1f;
            drain = charging ? AltarPhases.smooth(0.18f, 0.70f, t) : 1f;
            // Convergence is scaled down as the revelation grows, so the blaze hands over to the
            // release flash.
            blaze = charging ? AltarPhases.convergence(t) * (1 - AltarPhases.revelation(t)) : 0.3f;
            release = charging ? AltarPhases.revelation(t) : 0;
            theme = DivineFxGeo.Rgba.rgb(altar.getColor(), 1f);
        } else if (link != null) {
            // Fading echoes of the altar's last completed or failed working.
            DivineAltarBlockEntity altar = link.altar();
            double sinceComplete = now - altar.getCompletedAt();
            // The non-negative check ignores timestamps ahead of the current time.
            if (sinceComplete >= 0 && sinceComplete < AltarPhases.BURST_TICKS
                    && AltarSanctuary.inCircle(link.index(), altar.getCompletedCircle())) {
                // Pillars that contributed to the working flare brighter.
                boolean gave = (altar.getCompletedPillars() & (1 << link.index())) != 0;
                // The flare decays quadratically: halfway through the burst it is 0.25, or 0.175
                // for a pillar that gave nothing.
                flare = (float) Math.pow(1.0 - sinceComplete / AltarPhases.BURST_TICKS, 2)
                        * (gave ? 1f : 0.7f);
                theme = DivineFxGeo.Rgba.rgb(altar.getCompletedColor(), 1f);
            }
            // A failed working gutters out.
            double sinceFail = now - altar.getFailedAt();
            // Checked after completion, so when both windows overlap the failure theme overrides
            // the completion one.
            if (sinceFail >= 0 && sinceFail < AltarPhases.FAIL_TICKS
                    && AltarSanctuary.inCircle(link.index(), altar.getFailedCircle())) {
                // The gutter fades linearly from 1 to 0 over FAIL_TICKS.
                gutter = (float) (1.0 - sinceFail / AltarPhases.FAIL_TICKS);
                theme = DivineFxGeo.Rgba.rgb(altar.getFailedColor(), 1f).mix(FAIL, 0.7f);
            }
        }

        List<ItemStack> contents = pillar.distinctContents(SHOWN);
        // Block light is raised to at least 11 so the contents stay visible in the dark; sky light
        // is kept.
        int light = LightTexture.pack(Math.max(LightTexture.block(packedLight), 11),
                LightTexture.sky(packedLight));

        renderContents(poseStack, buffers, level, pillar, contents, offering, time, on, rise, drain, release, light);
        if (!offering.isEmpty() && rise > 0) {
            // The seed is the packed position cut down to an int.
            renderRising(poseStack, buffers, level, offering, time, rise, on, drain, release, (int) pos.asLong());
        }

        // ---- effects ----
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Billboarded quads face the camera using its left and up vectors.
        DivineFxGeo g = DivineFxGeo.inPose(buffers.getBuffer(DivinityRenderTypes.rays()),
                poseStack.last().pose(), camera.getLeftVector(), camera.getUpVector());

        // Resting glow: slowly breathing, brighter when linked to an altar or holding items.
        float breathe = 0.5f + 0.5f * Mth.sin(time * 0.06f + pos.getX() * 0.7f + pos.getZ() * 0.3f);
        float rest = (linked ? 0.22f : 0.12f) + (contents.isEmpty() ? 0f : 0.08f);
        // Example: a linked pillar holding items rests at 0.30 and breathes up to 0.36; once
        // ignition exceeds that it wins, and a full release cuts the result to 30%.
        float live = Math.max(rest + breathe * 0.06f, on) * (1f - release * 0.7f);
        g.flare(new Vec3(0.5, 1.11375, 0.5), 0.34 + 0.10 * on, theme.alpha(0.10f + 0.12f * live));
        g.ring(new Vec3(0.5, 1.10375, 0.5), UP, 0.20, 0.32, 24, WHITE.alpha(0.05f + 0.12f * live), theme.alpha(0));
        renderRunes(g, time, on, live, theme);

        // The focus point where both columns meet.
        float focus = Math.max(on, flare);
        // Taking the max with the flare keeps the focus lit during the completion echo after the
        // pillar is no longer on.
        g.flare(FOCUS, 0.26 + 0.30 * focus + 0.50 * blaze, theme.alpha(0.18f + 0.32f * focus + 0.30f * blaze));
        g.flare(FOCUS, 0.10 + 0.10 * focus + 0.20 * blaze, WHITE.alpha(0.3f + 0.5f * focus * (1f - release)));
        if (on > 0) {
            g.star(FOCUS, 0.4 + 0.6 * on + 1.6 * blaze, 0.03, time * 0.02, WHITE.alpha(0.5f * on));
        }

        // The power climbing toward the focus, while the offering is still rising.
        if (on > 0 && !offering.isEmpty() && rise < 1f) {
            float column = on * (1f - release);
            g.streak(CHAMBER, FOCUS, 0.05 * column, 0.08 * column, WHITE.alpha(0.5f * column), theme.alpha(0.45f * column));
            g.streak(CHAMBER, FOCUS, 0.16 * column, 0.20 * column, theme.alpha(0.16f * column), theme.alpha(0.10f * column));
        }
        // As the charge converges the focus beams upward.
        if (blaze > 0) {
            g.beam(FOCUS, 7.0 * blaze, 0.08 + 0.12 * blaze, WHITE.alpha(0.7f * blaze), theme.alpha(0));
            g.beam(FOCUS, 5.0 * blaze, 0.30 * blaze, theme.alpha(0.35f * blaze), theme.alpha(0));
        }
        // Echo of a completed working.
        if (flare > 0) {
            g.flare(FOCUS, 0.6 + 2.4 * flare, theme.mix(WHITE, 0.4f).alpha(0.6f * flare));
            // This echo beam starts at the block base, below the focus.
            g.beam(new Vec3(0.5, 0, 0.5), 9.0 * flare, 0.25 * flare, theme.alpha(0.5f * flare), WHITE.alpha(0));
        }
        // A failed working flickers out.
        if (gutter > 0) {
            // A sine on time makes the failure flare pulse between half and full brightness.
            float flicker = 0.5f + 0.5f * Mth.sin(time * 1.3f);
            g.flare(FOCUS, 0.5 + 0.4 * flicker, theme.alpha(0.5f * gutter * flicker));
        }
    }

    private void renderContents(PoseStack poseStack, MultiBufferSource buffers, Level level,
            DivineAltarPillarBlockEntity pillar, List<ItemStack> contents, ItemStack offering,
            float time, float on, float rise, float drain, float release, int light) {
        int n = contents.size();
        if (n == 0) {
            return;
        }
        // A single item sits at the centre; otherwise the radius is 0.17 + 0.02n, so two items
        // orbit at 0.21 and four at 0.25.
        double radius = n == 1 ? 0 : 0.17 + 0.02 * n;
        for (int k = 0; k < n; k++) {
            ItemStack stack = contents.get(k);
            // Matching is by item and components, so every stack equal to the offering shrinks.
            boolean given = !offering.isEmpty() && ItemStack.isSameItemSameComponents(stack, offering);
            // Items are spaced evenly around the circle and all drift together.
            double a = time * 0.022 + Math.PI * 2 * k / n;
            double bob = 0.04 * Math.sin(time * 0.06 + k * 1.9);
            // The offered item shrinks as its copy rises and vanishes on release.
            float scale = (n == 1 ? 0.38f : 0.30f) * (given ? (1f - 0.5f * rise) * (1f - release) : 1f);
            if (scale <= 0.01f) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(CHAMBER.x + Math.cos(a) * radius, CHAMBER.y + bob, CHAMBER.z + Math.sin(a) * radius);
            // A given item spins faster as the pillar ignites.
            poseStack.mulPose(Axis.YP.rotationDegrees(time * (1.3f + (given ? 6f * on : 0)) + k * 70f));
            poseStack.scale(scale, scale, scale);
            itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED,
                    (given && on > 0) ? 0xF000F0 : light, OverlayTexture.NO_OVERLAY,
                    poseStack, buffers, level, (int) pillar.getBlockPos().asLong() + k);
            poseStack.popPose();
        }
    }

    private void renderRising(PoseStack poseStack, MultiBufferSource buffers, Level level, ItemStack offering,
            float time, float rise, float on, float drain, float release, int seed) {
        double u = AltarPhases.smooth(0f, 1f, rise);
        // The offering moves from CHAMBER toward FOCUS along an eased rise; the bob is scaled by
        // u, so it starts still and sways more near the top.
        Vec3 at = CHAMBER.add(FOCUS.subtract(CHAMBER).scale(u))
                .add(0, 0.05 * Math.sin(time * 0.08) * u, 0);
        // It grows while rising and shrinks as it drains: at u 1 with drain 1 the scale is 0.44 ×
        // 0.4 = 0.176, and a full release removes it.
        float scale = (float) ((0.32 + 0.12 * u) * (1.0 - 0.6 * drain) * (1.0 - release));
        if (scale <= 0.01f) {
            return;
        }
        poseStack.pushPose();
        poseStack.translate(at.x, at.y, at.z);
        poseStack.mulPose(Axis.YP.rotationDegrees(time * (2f + 12f * on * (float) u)));
        poseStack.scale(scale, scale, scale);
        itemRenderer.renderStatic(offering, ItemDisplayContext.FIXED, 0xF000F0,
                OverlayTexture.NO_OVERLAY, poseStack, buffers, level, seed);
        poseStack.popPose();
    }

    /** Rotating ring of rune segments at rune ring height. */
    private static void renderRunes(DivineFxGeo g, float time, float on, float live, DivineFxGeo.Rgba theme) {
        // The ring turns faster once the pillar is on.
        double spin = time * (0.015 + 0.10 * on);
        Vec3 c = new Vec3(0.5, RUNE_RING, 0.5);
        DivineFxGeo.Rgba k = theme.mix(WHITE, 0.3f).alpha((0.20f + 0.5f * on) * live);
        // Eight groups sit 45° apart, each with four arc segments 0.10 radians long at a
        // 0.12-radian pitch, spanning radii 0.41 to 0.47.
        for (int d = 0; d < 8; d++) {
            double a0 = spin + d * Math.PI / 4;
            for (int s = 0; s < 4; s++) {
                double u0 = a0 + s * 0.12, u1 = u0 + 0.10;
                Vec3 p0 = c.add(Math.cos(u0) * 0.47, 0, Math.sin(u0) * 0.47);
                Vec3 p1 = c.add(Math.cos(u1) * 0.47, 0, Math.sin(u1) * 0.47);
                Vec3 q0 = c.add(Math.cos(u0) * 0.41, 0, Math.sin(u0) * 0.41);
                Vec3 q1 = c.add(Math.cos(u1) * 0.41, 0, Math.sin(u1) * 0.41);
                g.quad(q0, p0, p1, q1, k, k, k, k);
            }
        }
    }

    @Override
    public AABB getRenderBoundingBox(DivineAltarPillarBlockEntity pillar) {
        // The box is one block wider on each horizontal side and 12 blocks taller, covering the
        // blaze beam that can reach about 3.9 + 7 ≈ 10.9 and the 9-block echo beam from the base.
        return new AABB(pillar.getBlockPos()).inflate(1.0, 0, 1.0).expandTowards(0, 12, 0);
    }

    @Override
    public int getViewDistance() {
        // Draws from up to 128 blocks away, so the tall effects stay visible at a distance.
        return 128;
    }
}
