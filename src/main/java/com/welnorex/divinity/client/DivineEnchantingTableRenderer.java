package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.DivineEnchantingTableBlockEntity;
import com.welnorex.divinity.enchantment.DivineEnchanting;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.BookModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Renders the Divine Enchanting Table: the floating tome, the ambient glow around it,
 * and the work animation that lifts the input, flashes, and hands the result back.
 */
public final class DivineEnchantingTableRenderer implements BlockEntityRenderer<DivineEnchantingTableBlockEntity> {
    /**
     * Texture bound to the book model for the floating tome.
     */
    private static final ResourceLocation TOME =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/divine_tome.png");

    private static final DivineFxGeo.Rgba WHITE = new DivineFxGeo.Rgba(1f, 1f, 1f, 1f);
    /** Pale gold — the ambient glow, and the UPGRADE mode. */
    private static final DivineFxGeo.Rgba GOLD = DivineFxGeo.Rgba.rgb(0xFFD36B, 1f);
    /** Violet — the lattice and corner glints, and the CREATE mode. */
    private static final DivineFxGeo.Rgba VIOLET = DivineFxGeo.Rgba.rgb(0xB58CFF, 1f);
    /** Sky blue for the EXTRACT mode. */
    private static final DivineFxGeo.Rgba SKY = DivineFxGeo.Rgba.rgb(0x8FD8FF, 1f);
    /** Near-white for the PURIFY mode. */
    private static final DivineFxGeo.Rgba PURE = DivineFxGeo.Rgba.rgb(0xF4F6FF, 1f);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /**
     * The switch has to cover every mode, so a new Mode constant will not compile until it gets a
     * colour here.
     */
    private static DivineFxGeo.Rgba colour(DivineEnchanting.Mode mode) {
        return switch (mode) {
            case UPGRADE -> GOLD;
            case CREATE -> VIOLET;
            case EXTRACT -> SKY;
            case PURIFY -> PURE;
        };
    }

    /** Height of the table's top surface. */
    private static final double TOP = 0.77;

    /** Length of the work animation, in ticks. */
    private static final int WORK = 64;
    private static final int FLASH = 30;
    private static final int RETURN = 46;
    /**
     * The work runs on one timeline: input rises over ticks 0–30, the result hangs over 30–46, it
     * flies over 46–56 (DELIVER), and it is hidden from 56 on.
     */
    private static final int DELIVER = WORK - 8;

    private final BookModel book;
    private final ItemRenderer itemRenderer;

    public DivineEnchantingTableRenderer(BlockEntityRendererProvider.Context context) {
        this.book = new BookModel(context.bakeLayer(ModelLayers.BOOK));
        this.itemRenderer = Minecraft.getInstance().getItemRenderer();
    }

    /** Smoothstep over [0, 1]. */
    private static double smooth(double u) {
        u = Mth.clamp(u, 0, 1);
        return u * u * (3 - 2 * u);
    }

    @Override
    public void render(DivineEnchantingTableBlockEntity table, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        Level level = table.getLevel();
        // There is no game time to animate against until the block entity has a level.
        if (level == null) return;
        double time = level.getGameTime() + partialTick;
        float animTime = table.time + partialTick;
        // Ticks since the work began. A negative value or one of WORK or more means the table is
        // idle.
        double t = time - table.getWorkAt();
        boolean working = t >= 0 && t < WORK;
        DivineEnchanting.Mode mode = table.getWorkMode();
        DivineFxGeo.Rgba theme = colour(mode);

        // The tome rises and settles again once over the course of a work.
        double lift = working ? 0.12 * Math.sin(Math.PI * Mth.clamp(t / WORK, 0, 1)) : 0;
        // Idle bob of ±0.03 around 1.12, plus the work lift.
        double height = 1.12 + 0.03 * Mth.sin(animTime * 0.08f) + lift;
        Vec3 center = new Vec3(0.5, height + 0.05, 0.5);

        Vec3 here = Vec3.atLowerCornerOf(table.getBlockPos());
        // A negative id means no player. The entity may also be absent client-side, and both cases
        // fall back to keeping the result at the table.
        Entity payee = working && table.getWorkPlayer() >= 0
                ? level.getEntity(table.getWorkPlayer()) : null;
        // Roughly the chest of the working player, relative to this block.
        Vec3 payee_centre = payee == null ? null
                : payee.getPosition(partialTick).add(0, payee.getBbHeight() * 0.62, 0).subtract(here);

        // ==== The floating tome. ====
        pose.pushPose();
        pose.translate(0.5, height, 0.5);
        // The turn is wrapped into [-π, π) so the interpolation takes the short way round.
        // Unwrapped, a step across ±π would spin the tome almost a full turn in one frame.
        float turn = table.rot - table.oRot;
        while (turn >= (float) Math.PI) turn -= (float) (2 * Math.PI);
        while (turn < (float) -Math.PI) turn += (float) (2 * Math.PI);
        pose.mulPose(Axis.YP.rotation(-(table.oRot + turn * partialTick)));
        pose.mulPose(Axis.ZP.rotationDegrees(80));
        float page = Mth.lerp(partialTick, table.oFlip, table.flip);
        // Each value runs from -0.3 to 1.3 and is clamped to 0..1 below, so each page rests at
        // either end for part of its cycle. With page = 0, l0 = 0.25·1.6 − 0.3 = 0.1 and r0 = 0.9.
        float l0 = Mth.frac(page + 0.25f) * 1.6f - 0.3f;
        float r0 = Mth.frac(page + 0.75f) * 1.6f - 0.3f;
        float open = Mth.lerp(partialTick, table.oOpen, table.open);
        this.book.setupAnim(animTime, Mth.clamp(l0, 0, 1), Mth.clamp(r0, 0, 1), open);
        // Block light is forced to 15 and the incoming sky light is kept, so the tome always
        // glows.
        int full = LightTexture.pack(15, LightTexture.sky(light));
        this.book.renderToBuffer(pose, buffers.getBuffer(RenderType.entitySolid(TOME)), full,
                overlay, 0xFFFFFFFF);
        pose.popPose();

        // ==== The item being worked: lifted, transformed, then handed over. ====
        Vec3 item_pos = null;
        float item_scale = 0;
        ItemStack item_stack = ItemStack.EMPTY;
        Vec3 peerStart = null; // start of the flight to the player, for its trail.

        if (working) {
            double hold = height + 0.32;
            if (t < FLASH) {
                // The input rises above the tome.
                item_stack = table.getWorkInput();
                double rise = t / FLASH;
                item_pos = new Vec3(0.5, hold + 0.25 * smooth(rise), 0.5);
                // The fade holds at 1 until rise reaches 0.8 (tick 24), then eases to 0.75 by tick
                // 30, because smooth clamps the negative part to 0.
                double fade = 1 - 0.25 * smooth((rise - 0.8) / 0.2); // shrinks a little before the flash
                // The scale grows in over the first 6 ticks. It ends at 0.36·0.75 = 0.27, the
                // scale the result starts at after the flash, so the swap does not jump.
                item_scale = (float) (0.36 * smooth(t / 6) * fade);
            } else if (t < RETURN) {
                // The result hangs in the air after the flash.
                item_stack = table.getWorkResult();
                double hold_t = (t - FLASH) / (double) (RETURN - FLASH);
                // The ×1.5 lets the result settle at hold + 0.43 by about tick 41, the same point
                // the flight starts from.
                item_pos = new Vec3(0.5, hold + 0.25 + 0.18 * smooth(hold_t * 1.5), 0.5);
                // The scale reaches 0.42 by tick 34, matching the scale the flight starts with.
                item_scale = (float) (0.27 + 0.15 * smooth((t - FLASH) / 4));
            } else if (t < 60) {
                // The result flies to the player along an arc, or sinks back into the tome.
                item_stack = table.getWorkResult();
                // Goes from 0 to 1 over ticks 46–56. The division is in doubles because t is a
                // double.
                double arrive = smooth((t - RETURN) / (DELIVER - RETURN));
                Vec3 sigil = new Vec3(0.5, hold + 0.43, 0.5);
                if (!table.isWorkBack() && payee_centre != null) {
                    peerStart = sigil;
                    // Quadratic bezier with its control point raised above the midpoint.
                    Vec3 knee = sigil.add(payee_centre).scale(0.5).add(0, 0.6, 0);
                    double u = 1 - arrive;
                    // Bernstein form (1−a)²·P0 + 2a(1−a)·K + a²·P1. It equals sigil at a = 0 and
                    // the player at a = 1.
                    item_pos = sigil.scale(u * u).add(knee.scale(2 * u * arrive))
                            .add(payee_centre.scale(arrive * arrive));
                    // Shrink into arrival, so it never pops at near-zero scale.
                    item_scale = (float) (0.42 * (1.0 - 0.60 * arrive));
                } else {
                    // Kept at the table, or no player to hand it to.
                    item_pos = sigil.lerp(new Vec3(0.5, height - 0.05, 0.5), arrive);
                    // Shrinks further, to 0.063, so the result seems to sink into the tome.
                    item_scale = (float) (0.42 * (1.0 - 0.85 * arrive));
                }
                // From tick 56 to 60 the item stays positioned but invisible, and after tick 60
                // item_pos stays null.
                if (t >= DELIVER) item_scale = 0; // handed over
            }
            // An empty stack is never drawn, whichever phase it is in.
            if (item_stack.isEmpty()) item_scale = 0;

            // The suspended item, spun faster after the flash.
            if (item_scale > 0.01f && item_pos != null) {
                pose.pushPose();
                pose.translate(item_pos.x, item_pos.y, item_pos.z);
                // Spins at 4° a tick before the flash and 7° a tick after. The angle is taken
                // modulo 360 in double before the cast, so the float keeps its precision as game
                // time grows.
                pose.mulPose(Axis.YP.rotationDegrees((float) ((time * (t < FLASH ? 4 : 7)) % 360)));
                pose.scale(item_scale, item_scale, item_scale);
                // 0xF000F0 packs full block and sky light. The block position serves as the model
                // seed.
                this.itemRenderer.renderStatic(item_stack, ItemDisplayContext.FIXED, 0xF000F0,
                        OverlayTexture.NO_OVERLAY, pose, buffers, level, (int) table.getBlockPos().asLong());
                pose.popPose();
            }
        }

        // Where the drained levels come from: the player, or a point above the table.
        Vec3 endpoint = working ? (payee_centre != null ? payee_centre : new Vec3(0.5, 2.5, 0.5)) : Vec3.ZERO;

        // The endpoint is relative to the block, like every other position in this pose.
        if (working) {
            LevelDrainFx.renderOrbs(pose, buffers, t, table.getWorkLevels(), endpoint, center);
        }

        // ==== The translucent effects. ====
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        VertexConsumer glow = buffers.getBuffer(DivinityRenderTypes.rays());
        // The camera's left and up vectors let the flares face the viewer.
        DivineFxGeo g = DivineFxGeo.inPose(glow, pose.last().pose(),
                camera.getLeftVector(), camera.getUpVector());
        // Goes between 0.5 and 1.0.
        float breathe = 0.75f + 0.25f * Mth.sin(animTime * 0.09f);

        // ==== A gold column from the table top up to the tome. ====
        Vec3 eye = new Vec3(0.5, 0.78, 0.5);
        g.streak(eye, new Vec3(0.5, height - 0.05, 0.5), 0.16, 0.07,
                GOLD.alpha(0.28f * breathe), WHITE.alpha(0.10f));
        g.softRing(eye, UP, 0.28, 0.05, GOLD.alpha(0.35f * breathe), 48);
        g.flare(new Vec3(0.5, height + 0.02, 0.5), 0.38, GOLD.mix(VIOLET, 0.4f).alpha(0.16f * breathe));

        // ==== A ring of arcs circling the tome, faster while working. ====
        double spin = animTime * 0.025 * (working ? 3 : 1);
        for (int k = 0; k < 10; k++) {
            // Ten arcs spaced 36° apart, each spanning 0.32 rad.
            double a0 = spin + k * 2 * Math.PI / 10;
            double a1 = a0 + 0.32;
            double ring = 0.62;
            double y = height - 0.06 + 0.03 * Math.sin(animTime * 0.10 + k);
            Vec3 p0 = new Vec3(0.5 + Math.cos(a0) * ring, y, 0.5 + Math.sin(a0) * ring);
            Vec3 p1 = new Vec3(0.5 + Math.cos(a1) * ring, y, 0.5 + Math.sin(a1) * ring);
            // Each arc fades from violet to gold.
            g.streak(p0, p1, 0.022, 0.022, VIOLET.alpha(0.45f * breathe),
                    GOLD.alpha(0.45f * breathe));
        }
        // Glints over the four corners, each blinking on its own phase.
        for (int k = 0; k < 4; k++) {
            // k % 2 picks x and k < 2 picks z, so k = 0..3 visits each corner once: (2.1, 2.1),
            // (13.9, 2.1), (2.1, 13.9), (13.9, 13.9) sixteenths.
            double cx = (k % 2 == 0 ? 2.1 / 16f : 13.9 / 16f);
            double cz = (k < 2 ? 2.1 / 16f : 13.9 / 16f);
            float blink = 0.5f + 0.5f * Mth.sin(animTime * 0.13f + k * 1.7f);
            g.flare(new Vec3(cx, 1.05625, cz),
                    0.12 + 0.05 * blink, VIOLET.alpha(0.50f * blink));
        }

        // The quiet-state motes: seven tiny lights drifting up around the table.
        for (int k = 0; k < 7; k++) {
            // The k · 0.143 offset (about 1/7) spreads the seven motes evenly through the rise
            // cycle.
            double rise = (animTime * 0.006 + k * 0.143) % 1;
            double a = k * 2.4 + animTime * 0.004;
            double ring = 0.42 + 0.10 * Math.sin(k * 1.7);
            Vec3 mote = new Vec3(0.5 + Math.cos(a) * ring, 0.75 + rise * 0.9, 0.5 + Math.sin(a) * ring);
            // Life is 0 at the bottom and top, so a mote wrapping from 1 back to 0 does not pop.
            float life = (float) Math.sin(Math.PI * rise);
            g.flare(mote, 0.035, (k % 3 == 0 ? VIOLET : GOLD).mix(WHITE, 0.5f).alpha(0.75f * life));
        }

        if (working) {
            LevelDrainFx.renderTrails(g, t, table.getWorkLevels(), endpoint, center);

            if (t < FLASH) {
                // Gathering: runes stream from the endpoint to the tome, and a halo
                // grows around the item.
                float focus = (float) Mth.clamp(t / (double) FLASH, 0, 1);
                for (int k = 0; k < 9; k++) {
                    // Nine runes are spaced 1/9 apart along the path, and each loops about every
                    // 22 ticks.
                    double u = (t * 0.045 + k / 9.0) % 1;
                    Vec3 p = rune(k, u, endpoint, center);
                    // The runes dim to 40% as the flash nears.
                    float twinkle = (float) Math.sin(Math.PI * u) * (1 - 0.6f * focus * focus);
                    g.star(p, 0.07, 0.012, animTime * 0.2 + k, theme.mix(WHITE, 0.4f).alpha(0.9f * twinkle));
                    g.flare(p, 0.06, theme.alpha(0.35f * twinkle));
                }
                Vec3 sigil = item_pos != null ? item_pos : center;
                g.flare(sigil, 0.25 + 0.35 * focus, theme.alpha(0.35f * focus));
                g.fieldSphere(sigil, 0.55 - 0.20 * focus,
                        theme.alpha(0), theme.alpha(0.35f * focus), 8, 16, animTime * 0.2);
            } else {
                // Goes from 0 to 1 over ticks 30–64.
                double u = (t - FLASH) / (double) (WORK - FLASH);

                float fade = (float) (1 - u);
                // A cubic ease-out that reaches 1 at u = 0.4, around tick 43.6.
                double ease = 1 - Math.pow(1 - Math.min(1, u * 2.5), 3);

                // While the result hangs, the effects follow it. Once it flies off they stay fixed
                // above the tome.
                Vec3 sigil = (item_pos != null && t < RETURN) ? item_pos : center.add(0, 0.55, 0);

                // The flash itself: a bright flare that dies off quickly.
                float flash = (float) Math.pow(Math.max(0, 1 - (t - FLASH) / 10), 3);
                // The flash term reaches 0 ten ticks after the flash.
                g.flare(sigil, 0.30 + 1.0 * flash, WHITE.alpha(0.85f * flash));

                // A white star that shrinks and fades over the rest of the work.
                g.star(sigil, 0.35 + 0.75 * fade * fade, 0.035, animTime * 0.05,
                        WHITE.alpha(fade * fade));

                // A ring spreading out over the table and a beam rising into the sky.
                g.softRing(eye, UP, 0.2 + 1.6 * ease, 0.10 * fade + 0.02,
                        theme.mix(WHITE, 0.4f).alpha(0.7f * fade), 64);
                g.streak(eye, new Vec3(0.5, TOP + 2.6, 0.5), 0.2 * fade, 0.04,
                        theme.alpha(0.42f * fade), theme.alpha(0));

                // A brief burst of twelve rays outward from the heart.
                if (t - FLASH < 14) {
                    // The burst lasts 14 ticks.
                    float s = (float) (1 - (t - FLASH) / 14);
                    double f = 0.25 + 0.9 * smooth((t - FLASH) / 14);
                    for (int k = 0; k < 12; k++) {
                        double a = k * Math.PI / 6 + 0.26;
                        // (k·7) % 5 cycles through 0..4, giving five different ray heights.
                        double rise = 0.25 + 0.35 * ((k * 7) % 5) / 5.0;
                        Vec3 base = sigil.add(Math.cos(a) * f, rise * f, Math.sin(a) * f);
                        // The tip lies 60% of the way out, so each ray spans 0.6f to f and
                        // brightens outward.
                        Vec3 tip = sigil.add(base.subtract(sigil).scale(0.6));
                        g.streak(tip, base, 0.012, 0.028, theme.alpha(0), WHITE.mix(theme, 0.3f).alpha(0.9f * s));
                    }
                }

                // PURIFY: a ring of pale motes rising and widening above the tome.
                if (mode == DivineEnchanting.Mode.PURIFY && t < RETURN) {
                    for (int k = 0; k < 6; k++) {
                        double a = k * Math.PI / 3 + animTime * 0.05;
                        double ring = 0.25 + 0.5 * ease;
                        Vec3 mote = new Vec3(0.5 + Math.cos(a) * ring,
                                height + 0.2 + 0.8 * ease, 0.5 + Math.sin(a) * ring);
                        g.flare(mote, 0.12, PURE.alpha(0.6f * fade));
                    }
                }

                // The result in flight: a glow on it, plus a trail towards the player or
                // a shrinking ring over the tome when it sinks back in.
                if (item_pos != null && t >= RETURN && t < DELIVER) {
                    // Drops from 1 to 0.5 over the flight.
                    float property = (float) (1 - smooth((t - RETURN) / (DELIVER - RETURN)) * 0.5);
                    g.flare(item_pos, 0.18, theme.mix(WHITE, 0.3f).alpha(0.55f * property));
                    if (peerStart != null) {
                        g.streak(item_pos, item_pos.lerp(peerStart, 0.35), 0.05, 0,
                                theme.mix(WHITE, 0.4f).alpha(0.6f * property), theme.alpha(0));
                    } else {
                        g.softRing(new Vec3(0.5, height - 0.02, 0.5), UP,
                                0.35 - 0.25 * smooth((t - RETURN) / (DELIVER - RETURN)), 0.04,
                                theme.mix(WHITE, 0.4f).alpha(0.6f * property), 48);
                    }
                }

                // A short flare where the result was delivered.
                if (t >= DELIVER && t < DELIVER + 6) {
                    float beat = (float) (1 - (t - DELIVER) / 6);
                    // This uses the same test as the flight branch, so the flare lands where the
                    // item went.
                    Vec3 land = (table.isWorkBack() || payee_centre == null)
                            ? new Vec3(0.5, height, 0.5) : payee_centre;
                    g.flare(land, 0.3, theme.mix(WHITE, 0.5f).alpha(0.7f * beat));
                }
            }
        }
    }

    /** A point on a quadratic bezier from start to end, bowed up and sideways by index. */
    private static Vec3 rune(int index, double u, Vec3 start, Vec3 end) {
        Vec3 mid = start.add(end).scale(0.5);
        Vec3 chord = end.subtract(start);
        // A horizontal vector perpendicular to the chord. A vertical chord would normalise a zero
        // vector, so it falls back to no sideways bow.
        Vec3 side = new Vec3(-chord.z, 0, chord.x);
        side = side.lengthSqr() < 1e-6 ? Vec3.ZERO : side.normalize();
        // The sway is ±0.45 sideways, and index % 3 lifts the control point by 0.5, 0.7 or 0.9.
        double sway = Math.sin(index * 1.9) * 0.45;
        Vec3 control = mid.add(0, 0.5 + 0.2 * (index % 3), 0).add(side.scale(sway));
        double v = 1 - u;
        return start.scale(v * v).add(control.scale(2 * v * u)).add(end.scale(u * u));
    }

    @Override
    public AABB getRenderBoundingBox(DivineEnchantingTableBlockEntity table) {
        // The box is widened so effects reaching out to the player are not culled when the block
        // itself is off screen.
        return new AABB(table.getBlockPos()).inflate(8, 3, 8);
    }

    @Override
    public int getViewDistance() {
        return 64;
    }
}
