/*
 * Draws a Celestial Pylon's glow, rune ring, stored items and, while a forge counts it as active,
 * the offering rising from chamber to head. Each frame `render` looks up the active forge, turns
 * its progress into a few phase weights (ignition, channel, drain, release) and passes them to the
 * glow geometry, `renderRunes`, `renderContents` and `renderRising`. With no active forge every
 * weight stays zero, so only the resting glow and circling items are drawn. The chamber and head
 * points are shared constants, and the column, beams, items and ghost copies all run between them.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.CelestialForgeBlockEntity;
import com.welnorex.divinity.block.entity.CelestialPylonBlockEntity;
import com.welnorex.divinity.ritual.forge.ForgePhases;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws a Celestial Pylon's stored items and glow, and -- while its forge is active -- the pylon's offering rising
 * from the chamber to the head. Everything is driven by the forge's progress.
 */
public final class CelestialPylonRenderer implements BlockEntityRenderer<CelestialPylonBlockEntity> {

    /** Maximum number of distinct stored items drawn in the chamber. */
    private static final int SHOWN = 4;

    /**
     * Base white; each use sets its own alpha or mixes it into the theme colour.
     */
    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1F, 1F, 1F, 1F);

    private static final Vec3 UP = new Vec3(0D, 1D, 0D);
    /**
     * Chamber and head sit at the block's horizontal centre, at heights taken from `ForgePhases`;
     * every beam, rising item and ghost trail interpolates between these two points.
     */
    private static final Vec3 CHAMBER = new Vec3(0.5D, ForgePhases.PYLON_CHAMBER_HEIGHT, 0.5D);
    private static final Vec3 HEAD = new Vec3(0.5D, ForgePhases.PYLON_HEAD_HEIGHT, 0.5D);

    private final ItemRenderer itemRenderer;

    public CelestialPylonRenderer(BlockEntityRendererProvider.Context context) {
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    @Override
    public void render(CelestialPylonBlockEntity base, float partialTick, PoseStack poseStack, MultiBufferSource buffers, int packedLight,
                       int packedOverlay) {
        Level level = base.getLevel();
        if (level == null) {
            return;
        }
        // Game time is wrapped to 72000 ticks so the float keeps enough precision for smooth spin
        // and bob, at the cost of a jump in the animations each time it wraps.
        float time = (level.getGameTime() % 72000L) + partialTick;
        BlockPos pylonPos = base.getBlockPos();
        // A null result means no active forge, so the zero phase weights and default theme below
        // stay in effect.
        CelestialForgeBlockEntity forge = CelestialForgeBlockEntity.activeForgeOf(level, pylonPos);

        float on = 0F;
        float channel = 0F;
        float drain = 0F;
        float release = 0F;
        ItemStack offering = ItemStack.EMPTY;
        // Fallback tint used when no forge is active; with a forge it is replaced by the forge's
        // colour.
        DivineFxGeo.Rgba theme = DivineFxGeo.Rgba.rgb(0xFF5FD9, 1F);
        if (forge != null) {
            float t = forge.progress(partialTick);
            // The socket index picks both this pylon's ignition timing and which offering the
            // forge assigns it.
            int index = indexIn(forge, pylonPos);
            on = ForgePhases.pylonIgnition(index, t);
            channel = ForgePhases.channel(t);
            drain = ForgePhases.smooth(0.18F, 0.94F, t);
            release = ForgePhases.release(t);
            theme = DivineFxGeo.Rgba.rgb(forge.getColor(), 1F);
            offering = forge.pylonOffering(index);
        }

        // At most `SHOWN` distinct stacks are fetched, so the ring below never holds more than
        // four items.
        List<ItemStack> contents = base.distinctContents(SHOWN);
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        DivineFxGeo g = DivineFxGeo.inPose(buffers.getBuffer(DivinityRenderTypes.rays()), poseStack.last().pose(),
                camera.getLeftVector(), camera.getUpVector());

        // ---- The pylon's own glow: a dim chamber flare and base ring, brighter once the pylon ignites -----------
        float rest = contents.isEmpty() ? 0.1F : 0.2F;
        // Resting brightness is 0.1 for an empty pylon and 0.2 otherwise; ignition can only raise
        // it and release fades it. For example, with items stored, `on` = 1 and `release` = 0.5,
        // `live` = 1 × 0.5 = 0.5.
        float live = Math.max(rest, on) * (1F - release);
        g.flare(CHAMBER, 0.36D + 0.12D * on, theme.alpha(0.12F + 0.10F * live));
        g.ring(new Vec3(0.5D, 0.215D, 0.5D), UP, 0.18D,
                0.30D, 24, WHITE.alpha(0.18F * live + 0.06F), theme.alpha(0F));

        // ---- The head: flares and runes, plus a column up from the chamber while an offering is present --------
        float a = on;
        g.flare(HEAD, 0.24D + 0.26D * a, theme.alpha(0.16F + 0.30F * a * (1F - release)));
        g.flare(HEAD, 0.10D + 0.08D * a, WHITE.alpha(0.25F + 0.50F * a * (1F - release)));
        renderRunes(g, time, a, live, theme);
        // The chamber-to-head column needs both an ignited pylon and an offering, and it thins to
        // nothing as `release` reaches 1.
        if (a > 0F && !offering.isEmpty()) {
            float beam = a * (1F - release);
            g.streak(CHAMBER, HEAD, 0.05D * beam, 0.09D * beam, WHITE.alpha(0.55F * beam), theme.alpha(0.45F * beam));
            g.streak(CHAMBER, HEAD, 0.16D * beam, 0.22D * beam, theme.alpha(0.18F * beam), theme.alpha(0.12F * beam));
        }

        // Block light is raised to at least 12 while sky light is kept, so stored items stay
        // readable in dark places.
        int light = LightTexture.pack(Math.max(LightTexture.block(packedLight), 12), LightTexture.sky(packedLight));
        renderContents(poseStack, buffers, level, base, contents, offering, time, on, drain, release, light);
        if (!offering.isEmpty() && on > 0F) {
            // The position's long is truncated to an int to serve as the item render seed.
            renderRising(poseStack, buffers, level, offering, time, on, channel, drain, release, (int) pylonPos.asLong());
        }
    }

    /** The stored items, circling in the chamber -- the one matching the offering is lit fully and shrinks as it drains. */
    private void renderContents(PoseStack poseStack, MultiBufferSource buffers, Level level, CelestialPylonBlockEntity base,
                                List<ItemStack> contents, ItemStack offering, float time, float on, float drain, float release, int light) {
        int n = contents.size();
        if (n == 0) {
            return;
        }
        // A single item sits at the centre; otherwise the orbit widens with the count, e.g. 4
        // items give 0.16 + 0.08 = 0.24 blocks.
        double radius = n == 1 ? 0D : 0.16D + 0.02D * n;
        for (int k = 0; k < n; k++) {
            ItemStack stack = contents.get(k);
            boolean given = !offering.isEmpty() && ItemStack.isSameItemSameComponents(stack, offering);
            // Items are spaced evenly at 2π/n apart and the whole ring turns slowly with time.
            double a = time * 0.025D + (Math.PI * 2D) * k / n;
            double bob = 0.035D * Math.sin(time * 0.07D + k * 1.9D);
            // Only the item matching the offering shrinks: with `drain` = 0.5 and `release` = 0 it
            // is drawn at 0.27 × 0.7 = 0.189 in a ring of several items.
            float scale = (n == 1 ? 0.34F : 0.27F) * (given ? (1F - 0.6F * drain) * (1F - release) : 1F);
            // Items shrunk to almost nothing are skipped instead of being rendered at near-zero
            // scale.
            if (scale <= 0.01F) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(CHAMBER.x + Math.cos(a) * radius, CHAMBER.y + bob, CHAMBER.z + Math.sin(a) * radius);
            poseStack.mulPose(Axis.YP.rotationDegrees(time * (1.4F + (given ? 6F * on : 0F)) + k * 70F));
            poseStack.scale(scale, scale, scale);
            // The offered item is drawn at full brightness (packed light 0xF000F0) once ignited;
            // the others use the boosted light. Adding `k` gives each item its own seed.
            itemRenderer.renderStatic(stack, ItemDisplayContext.FIXED, given && on > 0F ? 0xF000F0 : light,
                    OverlayTexture.NO_OVERLAY, poseStack, buffers, level, (int) base.getBlockPos().asLong() + k);
            poseStack.popPose();
        }
    }

    /**
     * The offering itself: rising from the chamber toward the head as the pylon ignites, spinning faster while the
     * forge channels, and shrinking as it drains and the ritual releases.
     */
    private void renderRising(PoseStack poseStack, MultiBufferSource buffers, Level level, ItemStack offering, float time, float on,
                              float channel, float drain, float release, int seed) {
        // `on` is passed through `ForgePhases.smooth` to get `rise`, which moves the item along
        // the chamber-to-head line and also scales its bob, so the item holds still until it
        // starts rising.
        double rise = ForgePhases.smooth(0F, 1F, on);
        Vec3 at = CHAMBER.add(HEAD.subtract(CHAMBER).scale(rise)).add(0D, 0.05D * Math.sin(time * 0.08D) * rise, 0D);
        // Size grows from 0.30 to 0.52 as it rises, then shrinks with drain and release; at full
        // rise with no drain or release the scale is 0.52.
        float scale = (float) ((0.30D + 0.22D * rise) * (1D - 0.55D * drain) * (1D - release));
        if (scale > 0.01F) {
            poseStack.pushPose();
            poseStack.translate(at.x, at.y, at.z);
            poseStack.mulPose(Axis.YP.rotationDegrees(time * (2F + 10F * channel)));
            poseStack.scale(scale, scale, scale);
            itemRenderer.renderStatic(offering, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY, poseStack, buffers,
                    level, seed);
            poseStack.popPose();
        }

        // Two faint copies sliding up the column while the forge channels.
        if (channel <= 0F) {
            return;
        }
        for (int trail = 0; trail < 2; trail++) {
            // The two trails start half a cycle apart and each climbs the column about every 33
            // ticks (1 / 0.03).
            double u = (time * 0.03D + trail * 0.5D) % 1D;
            // Positions below the release fraction are skipped, so as release grows the lower part
            // of the column empties first.
            if (u < release) {
                continue;
            }
            Vec3 p = CHAMBER.add(HEAD.subtract(CHAMBER).scale(u));
            // Ghosts peak at 0.20 × `channel` halfway up and shrink toward both ends via sin(πu).
            float ghost = (float) (0.20D * Math.sin(Math.PI * u) * channel);
            if (ghost <= 0.01F) {
                continue;
            }
            poseStack.pushPose();
            poseStack.translate(p.x, p.y, p.z);
            poseStack.mulPose(Axis.YP.rotationDegrees(time * 8F + trail * 90F));
            poseStack.scale(ghost, ghost, ghost);
            itemRenderer.renderStatic(offering, ItemDisplayContext.FIXED, 0xF000F0, OverlayTexture.NO_OVERLAY, poseStack, buffers,
                    level, seed + 1 + trail);
            poseStack.popPose();
        }
    }

    /** A spinning ring of six arc segments just below the head, turning faster as the pylon ignites. */
    private static void renderRunes(DivineFxGeo g, float time, float on, float live, DivineFxGeo.Rgba theme) {
        // Spin speed goes from 0.02 to 0.14 radians per tick as ignition rises.
        double spin = time * (0.02D + 0.12D * on);
        Vec3 c = HEAD.add(0D, -0.32D, 0D);
        // Rune colour is the theme mixed with white at 0.30; its alpha rises with ignition and is
        // multiplied by `live`, so runes fade out on release.
        DivineFxGeo.Rgba k = theme.mix(WHITE, 0.30F).alpha((0.25F + 0.50F * on) * live);
        // The six arcs start 60° apart, and each is built from six 0.11-radian quads (about 0.66
        // rad of arc) spanning radii 0.36 to 0.42.
        for (int d = 0; d < 6; d++) {
            double a0 = spin + d * Math.PI / 3D;
            for (int s = 0; s < 6; s++) {
                double u0 = a0 + s * 0.11D;
                double u1 = u0 + 0.11D;
                Vec3 p0 = c.add(Math.cos(u0) * 0.42D, 0D, Math.sin(u0) * 0.42D);
                Vec3 p1 = c.add(Math.cos(u1) * 0.42D, 0D, Math.sin(u1) * 0.42D);
                Vec3 q0 = c.add(Math.cos(u0) * 0.36D, 0D, Math.sin(u0) * 0.36D);
                Vec3 q1 = c.add(Math.cos(u1) * 0.36D, 0D, Math.sin(u1) * 0.36D);
                g.quad(q0, p0, p1, q1, k, k, k, k);
            }
        }
    }

    /**
     * Which socket of the forge this pylon sits in, found by comparing against each pylon position; falls back to 0.
     */
    private static int indexIn(CelestialForgeBlockEntity forge, BlockPos pylonPos) {
        // Checks the forge's four socket positions in order; if none matches, socket 0 is used.
        for (int i = 0; i < 4; i++) {
            if (CelestialForgeBlockEntity.pylonPos(forge.getBlockPos(), i).equals(pylonPos)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public AABB getRenderBoundingBox(CelestialPylonBlockEntity base) {
        // The box is the block widened by half a block on each horizontal side and stretched 1.9
        // blocks upward, enough to cover the head effects.
        return new AABB(base.getBlockPos()).inflate(0.5D, 0D, 0.5D).expandTowards(0D, 1.9D, 0D);
    }

    public int getViewDistance() {
        // Fixed distance of 96 blocks.
        return 96;
    }
}
