/*
 * Renders the client-side hazard effects once per frame, at the after-particles stage of level
 * rendering. onRenderLevel filters the hazards from PanoptesClient by age and refreshes per-frame
 * static state: the ground-height cache, boss centre, eclipse position, airborne players and
 * sunbeam burn records. It then emits geometry in a fixed order of batches: void shapes, dark
 * shade, additive light with scorch trails, a faint repeat of that light where the world occludes
 * it, and last the textured sun and moon billboards. Each hazard is dispatched by its integer kind
 * and reads its timing and shape from its float array p. Draw turns world points into
 * camera-relative vertices, and Fade scales each vertex's alpha by pass strength and distance from
 * the eye.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.PanoptesEntity;
import com.welnorex.divinity.entity.PanoptesGround;
import com.welnorex.divinity.entity.PanoptesHazard;
import com.welnorex.divinity.entity.PanoptesOculusEntity;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Draws the Panoptes fight's hazards: solid void shapes, dark shade on the
 * ground, additive light (plus a faint pass where the world hides it), and the
 * sun and moon billboards.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class PanoptesHazardRenderer {

    /**
     * Texture for the sunbeam's sun billboard and for the sun that slides in during the eclipse
     * moon mode.
     */
    private static final ResourceLocation SUN =
            ResourceLocation.withDefaultNamespace("textures/environment/sun.png");
    /**
     * Moon atlas; moonBody samples one quarter-width, half-height cell of it chosen by moonPhase.
     */
    private static final ResourceLocation MOON =
            ResourceLocation.withDefaultNamespace("textures/environment/moon_phases.png");

    /** Translucent dark triangles; colour only, no depth write. */
    static final RenderType SHADE = ShaderPackFx.effect(RenderType.create(
            "divinity_panoptes_shade",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES, 2048, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)));

    /** Additive light drawn only where the world is in front of it (greater depth test). */
    static final RenderType LIGHT_XRAY = ShaderPackFx.effect(RenderType.create(
            "divinity_panoptes_light_xray",
            DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.RENDERTYPE_LIGHTNING_SHADER)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .setTransparencyState(RenderStateShard.LIGHTNING_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setDepthTestState(RenderStateShard.GREATER_DEPTH_TEST)
                    .setOutputState(RenderStateShard.WEATHER_TARGET)
                    .createCompositeState(false)));

    /**
     * Pose matrix handed to PanoptesFx.quad and cone. Draw.rel already makes every position
     * camera-relative, so no further transform is wanted, and nothing here modifies it.
     */
    private static final Matrix4f IDENTITY = new Matrix4f();

    // Lead-in ticks a ring hazard is shown before it starts.
    private static final float WINDUP = 14f;
    /**
     * Lead-in for ring hazards whose p[6] flag is set. before() picks it over WINDUP, and
     * eclipseWave's progress k runs over the same 20 ticks.
     */
    private static final float FALL = 20f;
    /**
     * Alpha scale for the occluded light pass, passed to Fade through Draw.light.
     */
    private static final float XRAY = 0.3f;
    /**
     * Lifetime of a scorch trail point: forget drops points older than this, and heat reaches zero
     * at this age.
     */
    private static final float SCORCH_TICKS = 60f;
    /**
     * Radians per tick of slab rotation that remain before tick p[1]. At ten ticks before p[1] the
     * slab is turned 0.6 rad, and from p[1] on it stays at zero.
     */
    private static final double SLAB_SPIN = 0.06;
    private static final double VICE_THICK = 0.5;
    private static final double COL = 96.0;

    // ------------------------------------------------------------ per-frame

    private static ClientLevel groundLevel;
    /**
     * Viewer's feet height: the player's Y, or the camera height minus 1.62 without a player.
     * strikeGround starts its first search 1.5 above it.
     */
    private static double viewY;
    /** The boss's floor height, or just under the camera without a boss. */
    private static double floorNow;
    /** Boss core position at this frame, or null without a boss. */
    static Vec3 bossCore;
    /**
     * Half the boss's width, 4 without a boss. lighthouse uses it to choose how far from the
     * centre its beams start.
     */
    static double bossHalf = 4;
    /** Where the eclipsed moon hangs in the sky, or null in any other phase. */
    static Vec3 eclipse;
    /** Airborne players during the night phase. */
    static final List<Vec3> FLIERS = new ArrayList<>();

    /** Partial tick of this frame. */
    private static float partial;
    /** True while drawing the occluded light pass (see {@code LIGHT_XRAY}). */
    private static boolean xray;
    /** Ground heights cached for this frame. */
    private static final Map<Long, Double> GROUND = new HashMap<>();
    /** Sunbeam id → its burn on the ground. */
    private static final Map<Integer, Burn> BURNS = new HashMap<>();

    /**
     * Only static members are used; no instance is ever made.
     */
    private PanoptesHazardRenderer() {}

    /**
     * Runs for every level render stage but acts only at one. All per-frame statics below are
     * rewritten here before any pass reads them.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // Filtering to a single stage makes everything below run once per frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Without a level the burn records are dropped, so no scorch trails carry over to the next
        // world.
        if (level == null) { BURNS.clear(); return; }
        List<PanoptesHazard> hazards = PanoptesClient.hazards();
        // Keeps going while only burns remain, so scorch trails still fade out after their sunbeam
        // hazards are gone.
        if (hazards.isEmpty() && BURNS.isEmpty()) return;

        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        // Kept in a static so eyeFrom can interpolate entity positions with the same partial tick.
        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        partial = pt;
        long now = level.getGameTime();
        // Wrapping at 100000 keeps the float small enough that the added partial tick is not lost
        // to rounding. Every sine-driven animation reads this value.
        float time = (now % 100000L) + pt;

        PanoptesEntity boss = PanoptesClient.boss();
        groundLevel = level;
        viewY = mc.player != null ? mc.player.getY() : camera.y - 1.62;
        // Blocks can change between frames, so ground heights are only trusted within one frame.
        GROUND.clear();
        // Without a boss the floor is taken two blocks under the camera; slabGround and
        // eclipseWave fall back to it.
        floorNow = boss != null ? boss.floorY() : camera.y - 2.0;
        // Boss centre at mid-height, interpolated with the partial tick.
        bossCore = boss != null ? boss.getPosition(pt).add(0, boss.getBbHeight() * 0.5, 0) : null;
        bossHalf = boss != null ? boss.getBbWidth() * 0.5 : 4.0;
        eclipse = null;
        // Refilled below only while a night-mode moon hazard is live.
        FLIERS.clear();

        // Collect the hazards on screen, and note the eclipse, the night and the live sunbeams.
        List<PanoptesHazard> live = new ArrayList<>();
        // Ids of sunbeams that have started; forget keeps the burns of these even when their
        // trails are empty.
        Set<Integer> suns = new HashSet<>();
        boolean night = false;
        for (PanoptesHazard h : hazards) {
            float age = h.age(now, pt);
            // A hazard is drawn from before(h) ticks ahead of its start until two ticks past its
            // duration. For example, a ring with a windup is already live at age -14.
            if (age < -before(h) || age > h.duration + 2) continue;
            live.add(h);
            // Moon hazards in mode 3 (eclipse) publish their moon position for eclipseWave, and
            // mode 1 marks the night so airborne players are gathered.
            if (h.kind == 9 && (int) h.p[0] == 3) {
                eclipse = moonPosition(h, age);
            } else if (h.kind == 9 && (int) h.p[0] == 1) {
                night = true;
            } else if (h.kind == 8 && age >= 0) {
                // Burns are tracked only once the sunbeam has started, so a burn's first position
                // is the hazard's own.
                track(h, now, pt);
                suns.add(h.id);
            }
        }
        // Runs after every track call, so a burn refreshed this frame is never removed in the same
        // frame.
        forget(suns, now, pt);
        if (night) {
            for (Player p : level.players()) {
                Vec3 at = p.getPosition(pt);
                // A flier is a player off the ground with no ground found within three blocks
                // below their feet.
                if (!p.onGround() && Double.isNaN(groundAt(at.x, at.z, at.y, 3))) FLIERS.add(at);
            }
        }

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();
        // Captures the camera position and its left and up vectors, which the billboards and
        // flares use.
        Draw d = new Draw(camera, cam);
        // The portal's void first.
        d.raw(buffers.getBuffer(DivinityRenderTypes.endPortal()));
        for (PanoptesHazard h : live) voidPass(d, h, h.age(now, pt), time);
        // Each pass is flushed before the next begins, so the passes land in the order written
        // here.
        buffers.endBatch(DivinityRenderTypes.endPortal());
        // Then the dark shade, before any light.
        d.raw(buffers.getBuffer(SHADE));
        for (PanoptesHazard h : live) shadePass(d, h, h.age(now, pt), time);
        buffers.endBatch(SHADE);

        // Full-strength light through a Fade, so vertices near the eye fade out.
        d.light(buffers.getBuffer(PanoptesFx.LIGHT), 1f);
        for (PanoptesHazard h : live) lightPass(d, h, h.age(now, pt), time);
        // Scorch trails join the same additive batch as the hazards' light.
        scorch(d, now, pt, time);
        buffers.endBatch(PanoptesFx.LIGHT);

        // Through walls: the same light, redrawn faint where the world occludes it.
        d.light(buffers.getBuffer(LIGHT_XRAY), XRAY);
        // Effects read xray to leave out parts in this pass (ground pools, sparks, sun, moon,
        // summon). The finally resets it even if a draw throws.
        xray = true;
        try {
            for (PanoptesHazard h : live) lightPass(d, h, h.age(now, pt), time);
        } finally {
            xray = false;
        }
        buffers.endBatch(LIGHT_XRAY);

        // Billboards come last; each body call flushes its own textured batch.
        for (PanoptesHazard h : live) {
            float age = h.age(now, pt);
            // Kind 9 draws the moon at any age, while kind 8 draws the sun only once started. s[4]
            // is the brightness, and near-zero suns are skipped.
            if (h.kind == 9) moonBody(buffers, d, h, age);
            else if (h.kind == 8 && age >= 0) {
                float[] s = sunbeamBody(h, age);
                if (s[4] > 0.01f) body(buffers, d, SUN,
                        new Vec3(s[0], s[1], s[2]), s[3], 0, 0, 1, 1, s[4]);
            }
        }
        // Flushes whatever other buffers are still pending.
        buffers.endBatch();
    }

    /** Ticks before its start that a hazard is already drawn. */
    private static float before(PanoptesHazard h) {
        // Only ring hazards (kind 4) are drawn early. The p[6] flag gives the eclipse fall's
        // 20-tick lead-in, otherwise the 14-tick windup.
        if (h.kind != 4) return 0;
        return h.p[6] > 0.5f ? FALL : WINDUP;
    }

    // ------------------------------------------------ draw with depth fade

    /** Camera-relative emitter that fades vertices near the eye as it goes. */
    static final class Draw {

        /**
         * World position of the eye; rel subtracts it from every point.
         */
        final Vec3 camera;
        /**
         * Camera's left vector, used to lay billboards and flares across the view.
         */
        final Vec3 left;
        /**
         * Camera's up vector, paired with left for billboards.
         */
        final Vec3 up;
        /**
         * Current target: either a raw buffer or the Fade wrapping it. Helpers outside Draw (tri3,
         * column, facet) write to it directly.
         */
        VertexConsumer consumer;
        /**
         * Null in raw passes, which makes grounded a no-op and keeps line2 from cutting.
         */
        private Fade fade;

        /**
         * Converts the camera's float basis vectors to Vec3 once per frame.
         */
        Draw(Vec3 camera, Camera cam) {
            this.camera = camera;
            Vector3f l = cam.getLeftVector();
            Vector3f u = cam.getUpVector();
            this.left = new Vec3(l.x(), l.y(), l.z());
            this.up = new Vec3(u.x(), u.y(), u.z());
        }

        /**
         * Raw mode: vertices pass straight through with no alpha scaling or near-eye fade.
         */
        void raw(VertexConsumer out) { fade = null; consumer = out; }

        /**
         * A new Fade per pass, so its near flag starts on and its scale is the pass strength.
         */
        void light(VertexConsumer out, float scale) { fade = new Fade(out, scale); consumer = fade; }

        /** Ground paint: the near-eye fade is off until switched back. */
        void grounded(boolean on) { if (fade != null) fade.near = !on; }

        /**
         * Every emitted position goes through this; the identity pose depends on it.
         */
        Vec3 rel(Vec3 p) { return p.subtract(camera); }

        /**
         * Delegates to PanoptesFx.quad with two alphas, giving per-edge fades; line2, flare and
         * ring all emit through it.
         */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 e, float r, float g, float bl, float alphaA, float alphaB) {
            PanoptesFx.quad(consumer, IDENTITY, rel(a), rel(b), rel(c), rel(e), r, g, bl, alphaA, alphaB);
        }

        /**
         * Four explicit per-vertex alphas, used by drape's lit ground paint where each corner has
         * its own weight.
         */
        void quad4(Vec3 a, Vec3 b, Vec3 c, Vec3 e, float r, float g, float bl,
                   float a0, float a1, float a2, float a3) {
            vertex(rel(a), r, g, bl, a0);
            vertex(rel(b), r, g, bl, a1);
            vertex(rel(c), r, g, bl, a2);
            vertex(rel(e), r, g, bl, a3);
        }

        /**
         * Negative alphas, which the fade formulas can produce, are clamped to zero.
         */
        private void vertex(Vec3 p, float r, float g, float bl, float a) {
            consumer.addVertex((float) p.x, (float) p.y, (float) p.z)
                    .setColor(r, g, bl, Math.max(0f, a));
        }

        /** A void quad, emitted in both windings so both sides show. */
        void voidQuad(Vec3 a, Vec3 b, Vec3 c, Vec3 e) {
            // Points are made camera-relative once, then written forward and again in reverse.
            // Without the reversed copy, one side of the quad would be culled.
            Vec3[] p = { rel(a), rel(b), rel(c), rel(e) };
            for (Vec3 v : p) consumer.addVertex((float) v.x, (float) v.y, (float) v.z);
            for (int i = 3; i >= 0; i--)
                consumer.addVertex((float) p[i].x, (float) p[i].y, (float) p[i].z);
        }

        /** Axis-aligned box between two corners. */
        void voidBox(double x0, double y0, double z0, double x1, double y1, double z1) {
            // Converts two corners into a centre and three axis-aligned half-extent vectors for
            // voidObox.
            Vec3 c = new Vec3((x0 + x1) * 0.5, (y0 + y1) * 0.5, (z0 + z1) * 0.5);
            voidObox(c, new Vec3((x1 - x0) * 0.5, 0, 0), new Vec3(0, (y1 - y0) * 0.5, 0),
                    new Vec3(0, 0, (z1 - z0) * 0.5));
        }

        /**
         * Box from a centre and three half-axis vectors, which need not be axis-aligned, so it can
         * turn with the slab.
         */
        void voidObox(Vec3 c, Vec3 ha, Vec3 hb, Vec3 hc) {
            Vec3[] v = new Vec3[8];
            // Corner i takes the sign of ha from bit 0, hb from bit 1 and hc from bit 2, so corner
            // 5 is c + ha - hb + hc.
            for (int i = 0; i < 8; i++) {
                v[i] = c.add(ha.scale((i & 1) == 0 ? -1 : 1)).add(hb.scale((i & 2) == 0 ? -1 : 1))
                        .add(hc.scale((i & 4) == 0 ? -1 : 1));
            }
            // Six faces, each the four corners sharing one bit. The first pair fixes bit 2, the
            // next bit 1 and the last bit 0, each quad listed in order around its face.
            voidQuad(v[0], v[1], v[3], v[2]);
            voidQuad(v[4], v[5], v[7], v[6]);
            voidQuad(v[0], v[1], v[5], v[4]);
            voidQuad(v[2], v[3], v[7], v[6]);
            voidQuad(v[0], v[2], v[6], v[4]);
            voidQuad(v[1], v[3], v[7], v[5]);
        }

        /** A void bar from a to b of the given width, facing the camera. */
        void voidLine(Vec3 a, Vec3 b, double width) {
            // Builds the bar as a quad offset sideways from both ends; nothing is drawn when the
            // bar points at the camera.
            Vec3 side = side(a, b);
            if (side == null) return;
            // Half the width on each side gives the full width.
            side = side.scale(width * 0.5);
            voidQuad(a.subtract(side), a.add(side), b.add(side), b.subtract(side));
        }

        /** The bar's sideways direction facing the camera, or null when degenerate. */
        Vec3 side(Vec3 a, Vec3 b) {
            // The cross product of the bar's direction and the direction from its midpoint to the
            // eye is perpendicular to both, so a quad built along it faces the camera.
            Vec3 dir = b.subtract(a);
            Vec3 toCam = camera.subtract(a.add(b).scale(0.5));
            Vec3 side = dir.cross(toCam);
            // Null when the bar has no length or lies along the line of sight; callers skip such
            // bars.
            return side.lengthSqr() < 1e-10 ? null : side.normalize();
        }

        /** A bar of constant width and alpha. */
        void line(Vec3 a, Vec3 b, float width, float r, float g, float bl, float alpha) {
            // Same width and alpha at both ends.
            line2(a, b, width, width, r, g, bl, alpha, alpha);
        }

        /**
         * A camera-facing bar whose width and alpha run from a to b; cut into
         * pieces near the eye while the near fade is on.
         */
        void line2(Vec3 a, Vec3 b, float wa, float wb, float r, float g, float bl,
                   float alphaA, float alphaB) {
            // The side vector is computed once for the whole bar, so all pieces share one facing.
            Vec3 side = side(a, b);
            if (side == null) return;
            // Fade sets alpha per vertex, so a long bar passing the eye needs inner vertices for
            // the fade to dip. Without the near fade a single piece suffices.
            double[] t = fade != null && fade.near ? cuts(this, a, b) : new double[] { 0, 1 };
            // Each pair of neighbouring cut parameters forms one quad, with width and alpha
            // interpolated at both of its ends.
            for (int i = 0; i + 1 < t.length; i++) {
                Vec3 p0 = a.lerp(b, t[i]);
                Vec3 p1 = a.lerp(b, t[i + 1]);
                Vec3 s0 = side.scale(Mth.lerp(t[i], wa, wb) * 0.5);
                Vec3 s1 = side.scale(Mth.lerp(t[i + 1], wa, wb) * 0.5);
                quad(p0.subtract(s0), p0.add(s0), p1.add(s1), p1.subtract(s1), r, g, bl,
                        (float) Mth.lerp(t[i], alphaA, alphaB), (float) Mth.lerp(t[i + 1], alphaA, alphaB));
            }
        }

        /** A camera-facing glow disc, bright at the centre and fading to the rim. */
        void flare(Vec3 c, float radius, float r, float g, float bl, float alpha) {
            // Nothing is drawn for near-invisible or zero-size discs.
            if (alpha <= 0.002f || radius <= 0) return;
            // Fourteen wedges around the disc.
            int n = 14;
            for (int i = 0; i < n; i++) {
                double t0 = i * Math.PI * 2 / n;
                double t1 = (i + 1) * Math.PI * 2 / n;
                Vec3 p0 = c.add(left.scale(Math.cos(t0) * radius)).add(up.scale(Math.sin(t0) * radius));
                Vec3 p1 = c.add(left.scale(Math.cos(t1) * radius)).add(up.scale(Math.sin(t1) * radius));
                // Passing the centre twice turns each quad into a wedge, with the given alpha at
                // the centre edge and zero at the rim.
                quad(c, c, p1, p0, r, g, bl, alpha, 0);
            }
        }

        /** Like {@link #flare}, but no vertex dips below {@code floor}. */
        void flareOn(Vec3 c, double floor, float radius, float r, float g, float bl, float alpha) {
            if (alpha <= 0.002f || radius <= 0) return;
            int n = 14;
            // The centre is raised to 0.02 above the floor; for example, with floor 64 a centre at
            // 63.9 moves to 64.02.
            Vec3 cc = c.y < floor + 0.02 ? new Vec3(c.x, floor + 0.02, c.z) : c;
            for (int i = 0; i < n; i++) {
                double t0 = i * Math.PI * 2 / n;
                double t1 = (i + 1) * Math.PI * 2 / n;
                Vec3 p0 = cc.add(left.scale(Math.cos(t0) * radius)).add(up.scale(Math.sin(t0) * radius));
                Vec3 p1 = cc.add(left.scale(Math.cos(t1) * radius)).add(up.scale(Math.sin(t1) * radius));
                // Rim points below the floor are lifted to the same level, flattening the lower
                // half of the disc onto the ground.
                p0 = p0.y < floor + 0.02 ? new Vec3(p0.x, floor + 0.02, p0.z) : p0;
                p1 = p1.y < floor + 0.02 ? new Vec3(p1.x, floor + 0.02, p1.z) : p1;
                quad(cc, cc, p1, p0, r, g, bl, alpha, 0);
            }
        }

        /** A flat ring on a horizontal plane. */
        void ring(double cx, double y, double cz, double r0, double r1,
                  float r, float g, float bl, float alpha, int n) {
            // Angles run from -z toward +x (sin for x, minus cos for z), the same convention as
            // heading. Each segment is a quad from inner radius r0 to outer radius r1 at the same
            // alpha.
            for (int i = 0; i < n; i++) {
                double t0 = i * Math.PI * 2 / n;
                double t1 = (i + 1) * Math.PI * 2 / n;
                Vec3 a0 = new Vec3(cx + Math.sin(t0) * r0, y, cz - Math.cos(t0) * r0);
                Vec3 a1 = new Vec3(cx + Math.sin(t1) * r0, y, cz - Math.cos(t1) * r0);
                Vec3 b0 = new Vec3(cx + Math.sin(t0) * r1, y, cz - Math.cos(t0) * r1);
                Vec3 b1 = new Vec3(cx + Math.sin(t1) * r1, y, cz - Math.cos(t1) * r1);
                quad(a0, a1, b1, b0, r, g, bl, alpha, alpha);
            }
        }
    }

    /**
     * Scales each vertex's alpha by the pass's strength and, while {@code near}
     * is set, fades it out close to the eye.
     */
    static final class Fade implements VertexConsumer {

        /**
         * Real buffer that every call is forwarded to.
         */
        private final VertexConsumer out;
        private final float scale;
        /**
         * Turned off by Draw.grounded for ground paint, where the eye's distance should not dim
         * anything.
         */
        boolean near = true;
        /**
         * Multiplier worked out in addVertex and used by the next setColor, so a vertex's colour
         * has to follow its position.
         */
        private float k = 1f;

        Fade(VertexConsumer out, float scale) { this.out = out; this.scale = scale; }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Positions are camera-relative, so their length is the distance from the eye.
            float dist = (float) Math.sqrt(x * x + y * y + z * z);
            k = scale * (near ? nearEye(dist) : 1f);
            out.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // Alpha is scaled and rounded; for example, alpha 200 with k 0.3 becomes 60.
            out.setColor(r, g, b, Math.round(a * k));
            return this;
        }

        /**
         * The other vertex attributes pass through unchanged.
         */
        @Override public VertexConsumer setUv(float u, float v) { out.setUv(u, v); return this; }
        @Override public VertexConsumer setUv1(int u, int v) { out.setUv1(u, v); return this; }
        @Override public VertexConsumer setUv2(int u, int v) { out.setUv2(u, v); return this; }
        @Override public VertexConsumer setNormal(float x, float y, float z) { out.setNormal(x, y, z); return this; }
    }

    /** A weight sampled over the ground at (x, z). */
    private interface Soft { float at(double x, double z); }

    /** 0 at the eye, smoothly up to 1 by about three blocks away. */
    private static float nearEye(float dist) {
        // Zero within 0.4 blocks, one from 3.0 blocks, smoothstepped between; at 1.7 blocks t is
        // 0.5 and the result 0.5.
        float t = Mth.clamp((dist - 0.4f) / 2.6f, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /**
     * Top of the ground under (x, z), searching down from {@code fromY} at most
     * {@code depth} blocks; NaN when there is none. Cached for the frame.
     */
    private static double groundAt(double x, double z, double fromY, int depth) {
        // Block coordinates of the column and of the search start.
        int bx = Mth.floor(x), bz = Mth.floor(z), from = Mth.floor(fromY);
        // Packs column, start height and depth into one key, so the same column searched from
        // different heights or depths is cached separately.
        long key = ((long) (bx & 0x3FFFFFF) << 38) ^ ((long) (bz & 0x3FFFFFF) << 12)
                ^ (from & 0xFFF) ^ ((long) depth * 0x9E3779B97F4A7C15L);
        Double known = GROUND.get(key);
        // A cached NaN is a non-null Double too, so failed searches are also answered from the
        // cache.
        if (known != null) return known;
        // PanoptesGround.top reports no ground with Integer.MIN_VALUE; otherwise adding one gives
        // the top surface of the block it found.
        int top = PanoptesGround.top(groundLevel, x, fromY, z, depth);
        double out = top == Integer.MIN_VALUE ? Double.NaN : top + 1.0;
        GROUND.put(key, out);
        return out;
    }

    /**
     * Ground for a strike: first searched from just above the viewer's feet,
     * else from {@code fromY} far down.
     */
    private static double strikeGround(double x, double z, double fromY) {
        // The first search starts 1.5 above the viewer's feet and reaches 24 blocks down, so
        // strikes show at the level the viewer stands on.
        double start = viewY + 1.5;
        double g = groundAt(x, z, start, 24);
        // Started inside a solid: climb to the first open block above.
        if (!Double.isNaN(g) && g > start) g = climb(x, z, Mth.floor(start), 24);
        // Falls back to a 96-block search from the caller's height, such as h.y + 40 for rings and
        // crescents.
        return Double.isNaN(g) ? groundAt(x, z, fromY, 96) : g;
    }

    /** First non-solid block scanning up, or NaN within {@code height}. */
    private static double climb(double x, double z, int from, int height) {
        // One mutable position is reused for every block tested.
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        int bx = Mth.floor(x), bz = Mth.floor(z);
        for (int y = from; y <= from + height; y++) {
            c.set(bx, y, bz);
            BlockState st = groundLevel.getBlockState(c);
            // A block counts as open if it is air or has no collision shape. Its y is returned as
            // the surface, so solid at 70 and open at 71 gives 71.
            if (st.isAir() || st.getCollisionShape(groundLevel, c).isEmpty())
                return y;
        }
        // The loop is inclusive, so height + 1 blocks are tested before giving up with NaN.
        return Double.NaN;
    }

    // ------------------------------------------------------------- helpers

    private static float clamp01(float v) { return Mth.clamp(v, 0f, 1f); }

    /**
     * Clamped smoothstep: 0 below 0, 1 above 1, and 0.5 at 0.5.
     */
    private static float smooth(float t) {
        t = clamp01(t);
        return t * t * (3f - 2f * t);
    }

    /** Deterministic hash of (seed, i) to [0, 1). */
    private static float rand(int seed, int i) {
        // Pure integer hash, so the same seed and index give the same value every frame, and the
        // random layouts built on it stay put.
        int x = seed * -1640531535 + i * -2048144777 + 374761393;
        x ^= x >>> 15; x *= 739982445; x ^= x >>> 12; x *= 695872825; x ^= x >>> 15;
        // Takes the top 24 bits and divides by 2^24, giving a value below 1.
        return (x >>> 8) / (float) (1 << 24);
    }

    /**
     * Angle 0 points toward -z and π/2 toward +x.
     */
    private static Vec3 heading(double a) {
        return new Vec3(Math.sin(a), 0, -Math.cos(a));
    }

    /**
     * 0 gives x, 1 gives y, and any other value gives z.
     */
    private static Vec3 axis(int a) {
        return a == 0 ? new Vec3(1, 0, 0) : a == 1 ? new Vec3(0, 1, 0) : new Vec3(0, 0, 1);
    }

    /**
     * Returns two unit vectors perpendicular to n and to each other. The helper axis switches from
     * y to x when n is nearly vertical, so the cross product never vanishes.
     */
    private static Vec3[] across(Vec3 n) {
        Vec3 u = n.cross(Math.abs(n.y) < 0.9 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0)).normalize();
        return new Vec3[] { u, n.cross(u).normalize() };
    }

    /**
     * A triangle with the same alpha at all three corners.
     */
    private static void tri(VertexConsumer c, Vec3 a, Vec3 b, Vec3 e,
                            float r, float g, float bl, float alpha) {
        tri3(c, a, b, e, r, g, bl, alpha, alpha, alpha);
    }

    /** One camera-relative triangle with per-vertex alpha. */
    private static void tri3(VertexConsumer c, Vec3 a, Vec3 b, Vec3 e,
                             float r, float g, float bl, float aa, float ab, float ae) {
        // Positions are written as given, so callers pass points already made camera-relative with
        // Draw.rel.
        c.addVertex((float) a.x, (float) a.y, (float) a.z).setColor(r, g, bl, Math.max(0, aa));
        c.addVertex((float) b.x, (float) b.y, (float) b.z).setColor(r, g, bl, Math.max(0, ab));
        c.addVertex((float) e.x, (float) e.y, (float) e.z).setColor(r, g, bl, Math.max(0, ae));
    }

    /**
     * Lays a grid of cells over the ground around (cx, cz), each flat at the
     * ground height under its centre and weighted by {@code shape}. Cells
     * with no ground below, or too faint, are skipped.
     */
    private static void drape(Draw d, double cx, double cz, double fromY, int depth,
                              double extent, double cell, Soft shape,
                              float r, float g, float b, float alpha, boolean shade) {
        // The whole paint is skipped when its overall alpha is below 0.003.
        if (alpha <= 0.003f) return;
        // The grid is snapped to multiples of cell, so it stays fixed in the world as the centre
        // moves. With cx 10.3, extent 2 and cell 0.5, x0 is 8.0 and nx is 9.
        double x0 = Math.floor((cx - extent) / cell) * cell;
        double z0 = Math.floor((cz - extent) / cell) * cell;
        int nx = (int) Math.ceil((cx + extent - x0) / cell);
        int nz = (int) Math.ceil((cz + extent - z0) / cell);
        // Walking cells shares corners: sample each lattice point once.
        float[] row = new float[nx + 1];
        // Holds the weights of the lattice row at zb; the two arrays swap after each row.
        float[] next = new float[nx + 1];
        // First row of corner weights, at z0.
        for (int i = 0; i <= nx; i++) row[i] = shape.at(x0 + i * cell, z0) * alpha;
        // Turns off the near-eye fade for ground paint; in the raw shade pass there is no Fade and
        // this does nothing.
        d.grounded(true);
        for (int j = 0; j < nz; j++) {
            double za = z0 + j * cell;
            double zb = za + cell;
            for (int i = 0; i <= nx; i++) next[i] = shape.at(x0 + i * cell, zb) * alpha;
            for (int i = 0; i < nx; i++) {
                float a00 = row[i], a10 = row[i + 1], a11 = next[i + 1], a01 = next[i];
                // Cells whose four corners are all nearly zero are skipped before any ground
                // lookup.
                if (Math.max(Math.max(a00, a10), Math.max(a11, a01)) <= 0.004f) continue;
                double xa = x0 + i * cell;
                double xb = xa + cell;
                // Ground is sampled at the cell's centre and the whole cell lies flat at that
                // height, so the paint steps at block edges.
                double g0 = groundAt((xa + xb) * 0.5, (za + zb) * 0.5, fromY, depth);
                if (Double.isNaN(g0)) continue;
                // Shade sits 0.03 above the ground and light 0.05, keeping light over shade and
                // both clear of the surface.
                double y = g0 + (shade ? 0.03 : 0.05);
                Vec3 p00 = new Vec3(xa, y, za), p10 = new Vec3(xb, y, za);
                Vec3 p11 = new Vec3(xb, y, zb), p01 = new Vec3(xa, y, zb);
                // SHADE is a triangle-mode type, so its cells are split into two triangles; light
                // buffers are quad mode and take quad4.
                if (shade) {
                    tri3(d.consumer, d.rel(p00), d.rel(p10), d.rel(p11), r, g, b, a00, a10, a11);
                    tri3(d.consumer, d.rel(p00), d.rel(p11), d.rel(p01), r, g, b, a00, a11, a01);
                } else {
                    d.quad4(p00, p10, p11, p01, r, g, b, a00, a10, a11, a01);
                }
            }
            // Reuses both arrays instead of allocating a new row each time.
            float[] swap = row; row = next; next = swap;
        }
        // Turns the near fade back on for whatever is drawn next.
        d.grounded(false);
    }

    /**
     * One inside radius full and zero beyond edge, smoothstepped between. The band is at least
     * 0.05 to avoid dividing by zero. With full 2 and edge 3, a point at 2.5 gets 0.5.
     */
    private static Soft softDisc(double cx, double cz, double full, double edge) {
        return (x, z) -> {
            double dist = Math.sqrt((x - cx) * (x - cx) + (z - cz) * (z - cz));
            return 1f - smooth((float) ((dist - full) / Math.max(0.05, edge - full)));
        };
    }

    /** An elliptical pool stretched along (sx, sz), brightest at its centre. */
    private static Soft pool(double cx, double cz, double radius, double sx, double sz, double stretch) {
        // (sx, sz) is the unit direction of stretch. Distance along it is divided by stretch, and
        // the weight is (1 - t)^2. With radius 2 and stretch 1, a point 1 away gives t 0.25 and
        // weight 0.5625.
        return (x, z) -> {
            double dx = x - cx, dz = z - cz;
            double along = dx * sx + dz * sz;
            double side = -dx * sz + dz * sx;
            double q = along / stretch * (along / stretch) + side * side;
            float t = (float) (q / (radius * radius));
            return t >= 1f ? 0f : (1f - t) * (1f - t);
        };
    }

    // ---------------------------------------------------------- clip aware

    /**
     * Split parameters along {@code a → b}, dense around the point closest to
     * the camera, so the near-eye fade can vary along a long bar.
     */
    private static double[] cuts(Draw d, Vec3 a, Vec3 b) {
        // Works in parameter space of the segment from a to b.
        Vec3 ab = b.subtract(a);
        double len2 = ab.lengthSqr();
        // A bar shorter than about a thousandth of a block is not cut.
        if (len2 < 1e-6) return new double[] { 0, 1 };
        // Parameter of the point on the bar nearest the eye, clamped to the bar.
        double t = Mth.clamp(d.camera.subtract(a).dot(ab) / len2, 0.0, 1.0);
        // Far from the eye the bar needs no cuts.
        double dist = a.add(ab.scale(t)).distanceTo(d.camera);
        // Length is needed to turn block offsets into parameters.
        double len = Math.sqrt(len2);
        // A bar whose nearest point is more than eight blocks from the eye is left whole.
        if (dist > 8) return new double[] { 0, 1 };
        // Offsets in blocks around the nearest point, denser close to it. On a 24-block bar with
        // nearest point at 0.5 they give cuts at 0.25, 0.375, 0.4375, about 0.479, 0.5 and so on,
        // while ±12 fall on the ends and are dropped.
        double[] steps = { -12, -6, -3, -1.5, -0.5, 0, 0.5, 1.5, 3, 6, 12 };
        List<Double> out = new ArrayList<>();
        out.add(0.0);
        for (double s : steps) {
            double c = t + s / len;
            if (c > 0.001 && c < 0.999) out.add(c);
        }
        out.add(1.0);
        double[] r = new double[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        // The result is the two endpoints and the kept cuts in ascending order.
        Arrays.sort(r);
        return r;
    }

    /** A cone from a to b with radius and alpha varying along it, cut near the eye. */
    private static void column(Draw d, Vec3 a, Vec3 b, float ra, float rb,
                               float r, float g, float bl, float aa, float ab) {
        // Unlike line2, always cut near the eye, whatever the pass.
        double[] t = cuts(d, a, b);
        for (int i = 0; i + 1 < t.length; i++) {
            Vec3 p0 = a.lerp(b, t[i]);
            Vec3 p1 = a.lerp(b, t[i + 1]);
            // Each piece is one PanoptesFx cone, with radius and alpha interpolated at both of its
            // ends.
            PanoptesFx.cone(d.consumer, IDENTITY, d.rel(p0), d.rel(p1),
                    (float) Mth.lerp(t[i], ra, rb), (float) Mth.lerp(t[i + 1], ra, rb), r, g, bl,
                    (float) Mth.lerp(t[i], aa, ab), (float) Mth.lerp(t[i + 1], aa, ab));
        }
    }

    /** A flickering column with a hot white core inside a coloured sheath. */
    private static void beam(Draw d, Vec3 a, Vec3 b, float radius,
                             float sr, float sg, float sb, float fade, float time) {
        // Radius flickers by up to 12% around its value.
        float flicker = 0.88f + 0.12f * Mth.sin(time * 1.7f);
        // The core is 34% of the radius and near white; the coloured sheath is full radius and
        // fainter, and both fade along the beam.
        column(d, a, b, radius * 0.34f * flicker, radius * 0.34f * flicker,
                1f, 0.98f, 0.93f, 0.95f * fade, 0.9f * fade);
        column(d, a, b, radius * flicker, radius * flicker,
                sr, sg, sb, 0.42f * fade, 0.32f * fade);
    }

    /** Motes streaking in toward {@code c} from every direction. */
    private static void gather(Draw d, Vec3 c, int seed, int count, double far,
                               float size, float r, float g, float bl,
                               float alpha, float time, float speed) {
        // Each mote's phase advances with time × speed from a hashed offset; at speed 0.05 a mote
        // takes 20 ticks to arrive.
        for (int i = 0; i < count; i++) {
            float ph = (time * speed + rand(seed, i)) % 1f;
            // Elevation and azimuth are hashed per mote, so directions spread over the sphere but
            // stay fixed.
            double el = (rand(seed, i + 101) - 0.5) * Math.PI;
            double az = rand(seed, i + 202) * Math.PI * 2;
            Vec3 dir = new Vec3(Math.cos(el) * Math.sin(az), Math.sin(el), Math.cos(el) * Math.cos(az));
            // At phase 0 the mote is far + 0.3 from the centre, and at phase near 1 it is 0.3
            // away.
            double dist = far * (1 - ph) + 0.3;
            Vec3 p = c.add(dir.scale(dist));
            Vec3 q = c.add(dir.scale(dist + far * 0.18));
            // The tail points away from the centre, narrowing to 30% width, and the mote brightens
            // as it closes in.
            d.line2(p, q, size, size * 0.3f, r, g, bl, alpha * ph, 0f);
        }
    }

    // ---------------------------------------------------------------- void

    /** Solid void shapes: vice faces, the slab, a solid slice, the rewrite's cracks and box. */
    private static void voidPass(Draw d, PanoptesHazard h, float age, float time) {
        // Void shapes appear only once the hazard has started.
        if (age < 0) return;
        switch (h.kind) {
            // Each vice face is a thin plate: half-size p[0] × its scale across the face and 0.25
            // half-thickness along its axis.
            case 2 -> {
                for (int face = 0; face < 6; face++) {
                    double[] f = viceFace(h, age, face);
                    if (f == null) continue;
                    Vec3 c = new Vec3(f[0], f[1], f[2]);
                    int ax = (int) f[3];
                    double half = h.p[0] * f[5];
                    d.voidObox(c, axis((ax + 1) % 3).scale(half), axis((ax + 2) % 3).scale(half),
                            axis(ax).scale(0.25));
                }
            }
            // The slab: a turning square plate 0.6 thick.
            case 3 -> {
                // Drawn until six ticks after the strike at p[2]. The frame's u and v axes are
                // scaled by the half-size p[0], so the plate turns with the slab.
                if (age < h.p[2] + 6) {
                    Vec3[] f = slabFrame(h, age);
                    d.voidObox(f[0], f[1].scale(h.p[0]), new Vec3(0, 0.3, 0), f[2].scale(h.p[0]));
                }
            }
            // A cube of half-size p[3], drawn only while the slice is solid.
            case 5 -> {
                if (PanoptesHazard.sliceSolid(h, age)) {
                    Vec3 c = PanoptesHazard.sliceCentre(h, age);
                    double s = h.p[3];
                    d.voidBox(c.x - s, c.y - s, c.z - s, c.x + s, c.y + s, c.z + s);
                }
            }
            // Cracks grow as void bars until six ticks past p[1]. The box then grows over 6 ticks
            // and shrinks over the last 8 of p[2]; with p[0] 3, three ticks in its half-size is
            // 1.5.
            case 13 -> {
                float at = h.p[1];
                if (age < at + 6) {
                    for (var c : rewriteCracks(h, age))
                        for (int i = 0; i + 1 < c.points().length && i < c.shown(); i++)
                            d.voidLine(c.points()[i], c.points()[i + 1], c.width());
                }
                // The same window and half-size formula as rewrite uses for its glowing edges.
                if (age >= at && age < at + h.p[2]) {
                    double half = h.p[0] * Math.min(1.0, (age - at) / 6.0)
                            * Math.min(1.0, (at + h.p[2] - age) / 8.0);
                    d.voidBox(h.x - half, h.y - half, h.z - half, h.x + half, h.y + half, h.z + half);
                }
            }
            // Other kinds have no void shape.
            default -> {}
        }
    }

    /** Dark geometry: shadows on the ground, and the falling shard's body. */
    private static void shadePass(Draw d, PanoptesHazard h, float age, float time) {
        // Nothing before the hazard starts.
        if (age < 0) return;
        switch (h.kind) {
            // Slab shadows, until one tick after the strike.
            case 3 -> slabShadow(d, h, age);
            // Only a non-star shard (p[2] below 0.5) casts a shadow and shows a solid body, and
            // only until it lands at p[1].
            case 7 -> {
                if (h.p[2] < 0.5f && age < h.p[1]) {
                    shardShadow(d, h, age);
                    shardBody(d, h, age);
                }
            }
            default -> {}
        }
    }

    // --------------------------------------------------------------- light

    private static void lightPass(Draw d, PanoptesHazard h, float age, float time) {
        // Called twice per frame, once per light pass. Kinds not listed draw nothing.
        switch (h.kind) {
            case 1 -> lighthouse(d, h, age, time);
            case 2 -> vice(d, h, age, time);
            case 3 -> slab(d, h, age, time);
            case 4 -> ring(d, h, age, time);
            case 5 -> slice(d, h, age, time);
            case 6 -> beams(d, h, age, time);
            case 7 -> shard(d, h, age, time);
            // Sun, moon and summon light are not redrawn in the occluded pass.
            case 8 -> { if (!xray) sunbeam(d, h, age, time); }
            case 9 -> { if (!xray) moonLight(d, h, age, time); }
            case 10 -> crescent(d, h, age, time);
            case 11 -> gaze(d, h, age, time);
            case 12 -> charge(d, h, age, time);
            case 13 -> rewrite(d, h, age, time);
            case 15 -> fold(d, h, age, time);
            case 16 -> { if (!xray) summon(d, h, age, time); }
            case 17 -> eyeBeam(d, h, age, time);
            default -> {}
        }
    }

    /**
     * p[0] is the beam count, p[2] the fire tick, p[4] the time it burns, p[5] its reach and p[6]
     * its half-width.
     */
    private static void lighthouse(Draw d, PanoptesHazard h, float age, float time) {
        // At least one beam even when p[0] is below one.
        int n = Math.max(1, (int) h.p[0]);
        float fire = h.p[2];
        float lasts = h.p[4];
        Vec3 o = new Vec3(h.x, h.y, h.z);
        // Beams start outside the boss when it stands at the centre.
        double root = bossCore != null && bossCore.distanceToSqr(o) < 16
                ? (bossHalf >= 3.9 ? 9 : 11) : 3.5;

        // Before firing, each beam's root glows and gathers motes.
        if (age < fire) {
            // k runs from 0 to 1 over the fire ticks. With fire 40 at age 20, k is 0.5 and k²
            // 0.25, so the outer flare's radius is 1.15.
            float k = clamp01(age / Math.max(1, fire));
            float k2 = k * k;
            for (int b = 0; b < n; b++) {
                Vec3 r = o.add(heading(PanoptesHazard.lighthouseAngle(h, age, b)).scale(root));
                // The beat's rate rises as firing nears, offset per beam.
                float beat = 0.85f + 0.15f * Mth.sin(time * (0.3f + 0.6f * k) + b);
                d.flare(r, 0.6f + 2.2f * k2, 0.82f, 0.62f, 1f, (0.12f + 0.5f * k2) * beat);
                d.flare(r, 0.25f + 0.7f * k2, 1f, 0.97f, 0.9f, (0.2f + 0.7f * k2) * beat);
                // The seed differs per beam, so each root gets its own motes.
                gather(d, r, h.id * 7 + b, 8, 5.0, 0.12f, 0.9f, 0.8f, 1f, 0.55f * k, time, 0.05f);
            }
            return;
        }

        // Ticks since firing.
        float t = age - fire;
        // Nothing from eight ticks after the beam's time has run out.
        if (t > lasts + 8) return;
        // Ramps up over two ticks, then fades over eight once past p[4]; both t = 1 and t = p[4] +
        // 4 give 0.5.
        float k = Math.min(1, t / 2f) * (t > lasts ? 1f - (t - lasts) / 8f : 1f);
        // Reach starts at 15% of p[5] and hits full length by t = 3.4.
        double reach = h.p[5] * Math.min(1, 0.15 + t / 4.0);
        float half = h.p[6];
        for (int b = 0; b < n; b++) {
            // Current angle of beam b, from the hazard's shared angle helper.
            double a = PanoptesHazard.lighthouseAngle(h, age, b);
            Vec3 dir = heading(a);
            Vec3 from = o.add(dir.scale(root));
            Vec3 to = o.add(dir.scale(reach));
            beam(d, from, to, half, 0.62f, 0.36f, 1f, k, time);
            d.flare(from, half * 2.6f, 1f, 0.95f, 1f, 0.75f * k);
            // The sheet laid along each beam's wake: light where it swept.
            double wake = a - h.p[3] * 4.0;
            Vec3 back = heading(wake);
            // Two sheets, at 40% of the half-width above and below the beam's centre.
            for (double y : new double[] { -half * 0.4, half * 0.4 }) {
                d.quad(from.add(0, y, 0), to.add(0, y, 0), o.add(back.scale(reach)).add(0, y, 0),
                        o.add(back.scale(root)).add(0, y, 0),
                        0.62f, 0.4f, 1f, 0.16f * k, 0f);
            }
            // Sparks are left out of the occluded pass.
            if (!xray) sparks(d, h, o, dir, root, reach, half, time, b);
        }
    }

    /** Sparks where a beam enters or leaves the ground. */
    private static void sparks(Draw d, PanoptesHazard h, Vec3 o, Vec3 dir, double from, double to,
                               float half, float time, int b) {
        // Walks the beam one block at a time and flags where ground rises into or drops out of it,
        // stopping after eight changes.
        boolean inside = false;
        int found = 0;
        for (double s = from; s <= to && found < 8; s += 1) {
            double x = o.x + dir.x * s, z = o.z + dir.z * s;
            // Searches from the beam's top edge down through its whole height plus one block.
            double g = groundAt(x, z, h.y + half, (int) Math.ceil(half * 2) + 1);
            // The beam counts as inside where ground exists and its top is above the beam's bottom
            // edge.
            boolean in = !Double.isNaN(g) && g > h.y - half;
            if (in != inside) {
                inside = in;
                found++;
                // The spark sits at ground height, capped at the beam's centre height.
                Vec3 p = new Vec3(x, Math.min(h.y, Double.isNaN(g) ? h.y : g), z);
                float flick = 0.6f + 0.4f * Mth.sin(time * 2.3f + (float) s);
                d.flare(p, 1.1f * flick, 1f, 0.85f, 0.55f, 0.8f * flick);
                for (int i = 0; i < 5; i++) {
                    // Five sparks per crossing, each on a parabola: they move ph × 2.2 along v and
                    // drop ph² × 1.2.
                    float ph = (time * 0.2f + rand(b * 31 + found, i)) % 1f;
                    Vec3 v = new Vec3(rand(b, i * 3 + found) - 0.5, 0.6 + rand(b, i * 5 + found),
                            rand(b, i * 7 + found) - 0.5);
                    Vec3 q = p.add(v.scale(ph * 2.2)).add(0, -ph * ph * 1.2, 0);
                    d.line2(q, q.subtract(v.scale(0.4)), 0.07f, 0.02f, 1f, 0.8f, 0.45f, 0.9f * (1 - ph), 0f);
                }
            }
        }
    }

    /**
     * Start of each face's flight in viceFace.
     */
    private static Vec3 viceHeart(PanoptesHazard h) {
        // Where the faces fly out from: the boss, or high above the vice.
        return bossCore != null ? bossCore : new Vec3(h.x, h.y + 24, h.z);
    }

    /**
     * Where a face stands at {@code age}: {@code x,y,z,axis,sign,scale,glow}.
     * {@code null} before it appears and from the crush on.
     */
    private static double[] viceFace(PanoptesHazard h, float age, int face) {
        // Faces pair up per axis: 0 and 1 are x, 2 and 3 are y, 4 and 5 are z, with even faces on
        // the positive side.
        int ax = face >> 1;
        int side = (face & 1) == 0 ? 1 : -1;
        // p[4] names the open axis and p[5] its sign; the face there arrives last.
        int open = (int) h.p[4];
        int openSide = h.p[5] >= 0 ? 1 : -1;
        // True for the face matching the open axis and sign.
        boolean sixth = ax == open && side == openSide;
        double s = h.p[0];
        float stand = h.p[1], close = h.p[2], crush = h.p[3];
        // From the crush on, faces are gone; vice then draws the burst instead.
        if (age >= crush) return null;
        Vec3 c = new Vec3(h.x, h.y, h.z);
        Vec3 n = axis(ax).scale(side);
        // Faces stand just outside the box.
        double out = s + 0.25;
        // Resting place of this face on the box.
        Vec3 place = c.add(n.scale(out));
        Vec3 heart = viceHeart(h);
        Vec3 at;
        double size;
        float glow;
        // The open face follows its own closing curve from the hazard, while the other five arrive
        // in turn.
        if (sixth) {
            // The open face first waits at the heart, growing in.
            if (age < stand * 0.5f)
                return new double[] { heart.x, heart.y, heart.z, ax, side,
                        0.45 * smooth(age / 4f), 0 };
            // Progress of the closing from PanoptesHazard, smoothed.
            float e = smooth(PanoptesHazard.viceClosing(h, age));
            at = heart.lerp(place, e);
            size = 0.45 + 0.55 * e;
            // It glows as it lands at p[2].
            glow = thud(age, close);
        } else {
            // Shifts faces after the open one down by one, giving the five others orders 0–4. With
            // open 1 and sign -1 the open face is 3, so face 4 gets order 3.
            int order = face - (face > open * 2 + (openSide > 0 ? 0 : 1) ? 1 : 0);
            // Each face starts two ticks after the one before.
            float t0 = order * 2f;
            // Arrival at p[1] - 1, but never sooner than four ticks after its start.
            float t1 = Math.max(t0 + 4f, stand - 1f);
            if (age < t0) return null;
            float k = clamp01((age - t0) / (t1 - t0));
            float e = 1f - (1f - k) * (1f - k) * (1f - k); // ease-out: it arrives
            at = heart.lerp(place, e);
            size = 0.45 + 0.55 * e;
            // The glow thuds when the face arrives at t1.
            glow = thud(age, t1);
        }
        // Shiver while the jaws are held shut.
        if (age >= close && age < crush - 5) {
            // Strain grows from the closing until five ticks before the crush.
            float strain = clamp01((age - close) / Math.max(1f, crush - 5 - close));
            // Up to 0.05 blocks along the normal, phased per face.
            double j = 0.05 * strain * Mth.sin(age * 2.9f + face * 1.7f);
            at = at.add(n.scale(j));
            glow = Math.max(glow, 0.3f * strain);
        } else if (age >= crush - 5) {
            // The crush: faces slam inward.
            float u = clamp01((age - (crush - 5)) / 5f);
            // Eased by u² from out to 0.4. With s 3, out is 3.25, and halfway through the face
            // sits at about 2.54.
            at = c.add(n.scale(Mth.lerp(u * u, out, 0.4)));
            glow = Math.max(glow, u);
        }
        // Layout read by vice and voidPass: centre, axis, sign, scale and glow.
        return new double[] { at.x, at.y, at.z, ax, side, size, glow };
    }

    /** The landing glow: rises over the tick before {@code at}, decays over ten after. */
    private static float thud(float age, float at) {
        // For at 20, age 19.5 gives 0.5 and age 25 gives 0.5; outside 19 to 30 it is 0.
        if (age < at - 1 || age > at + 10) return 0;
        return age <  at ? age - (at - 1) : 1f - (age - at) / 10f;
    }

    /**
     * Draws each face's rims, eye and glow, then the crush burst.
     */
    private static void vice(Draw d, PanoptesHazard h, float age, float time) {
        if (age < 0) return;
        double s = h.p[0];
        for (int face = 0; face < 6; face++) {
            double[] f = viceFace(h, age, face);
            if (f == null) continue;
            Vec3 c = new Vec3(f[0], f[1], f[2]);
            int ax = (int) f[3];
            // Outward normal of the face, with its sign.
            Vec3 n = axis(ax).scale(f[4]);
            Vec3 u = axis((ax + 1) % 3), v = axis((ax + 2) % 3);
            double half = s * f[5];
            float glow = (float) f[6];
            // Rim alpha runs from 0.7 up to 1 with the glow.
            float rim = Math.min(1, 0.7f + 0.3f * glow);
            // Both sides of the face: a rim and an eye on each.
            for (double off : new double[] { -0.27, 0.27 }) {
                Vec3 o = c.add(n.scale(off));
                Vec3 p0 = o.add(u.scale(-half)).add(v.scale(-half));
                Vec3 p1 = o.add(u.scale(half)).add(v.scale(-half));
                Vec3 p2 = o.add(u.scale(half)).add(v.scale(half));
                Vec3 p3 = o.add(u.scale(-half)).add(v.scale(half));
                d.line(p0, p1, 0.16f, 1f, 0.82f, 0.42f, rim);
                d.line(p1, p2, 0.16f, 1f, 0.82f, 0.42f, rim);
                d.line(p2, p3, 0.16f, 1f, 0.82f, 0.42f, rim);
                d.line(p3, p0, 0.16f, 1f, 0.82f, 0.42f, rim);
                // Glyph axes lie in the face's plane: x and z for y faces, z and y for x faces, x
                // and y for z faces.
                Vec3 along = ax == 1 ? new Vec3(1, 0, 0)
                        : ax == 0 ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
                Vec3 up = ax == 1 ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
                // Nudged just off the plate, outward.
                eyeGlyph(d, o.add(n.scale(off > 0 ? 0.01 : -0.01)), along, up, half * 0.62, time,
                        0.75f + 0.25f * glow);
            }
            // Glow around the face only while it is glowing.
            if (glow > 0.01f) d.flare(c, (float) half * 1.1f, 1f, 0.85f, 0.55f, 0.4f * glow);
        }
        // The crush: a flash at the centre and a burst of bars flying out.
        float crush = h.p[3];
        // The burst lasts twelve ticks after the crush.
        if (age >= crush && age < crush + 12) {
            float u = (age - crush) / 12f;
            Vec3 c = new Vec3(h.x, h.y, h.z);
            d.flare(c, (float) s * (1.6f + 1.2f * u), 1f, 0.9f, 0.75f, 0.8f * (1 - u) * (1 - u));
            d.flare(c, (float) s * 0.6f, 1f, 1f, 1f, 0.9f * (1 - u));
            // Eighteen bars with hashed directions fly out to 2.5 × the size.
            for (int i = 0; i < 18; i++) {
                double el = (rand(h.id, i) - 0.5) * Math.PI;
                double az = rand(h.id, i + 40) * Math.PI * 2;
                Vec3 dir = new Vec3(Math.cos(el) * Math.sin(az), Math.sin(el), Math.cos(el) * Math.cos(az));
                Vec3 p = c.add(dir.scale(s * (0.3 + 2.2 * u)));
                d.line2(p, p.subtract(dir.scale(1.6)), 0.2f, 0.05f, 1f, 0.82f, 0.45f, 0.9f * (1 - u), 0f);
            }
        }
    }

    /**
     * Returns the plate's centre (0.3 above the slab's height) and its turned u and v axes.
     */
    private static Vec3[] slabFrame(PanoptesHazard h, float age) {
        // The spin unwinds to zero at p[1] and then stays there.
        double rot = SLAB_SPIN * Math.max(0, h.p[1] - age);
        Vec3 u = new Vec3(Math.cos(rot), 0, Math.sin(rot));
        Vec3 v = new Vec3(-Math.sin(rot), 0, Math.cos(rot));
        return new Vec3[] { new Vec3(h.x, slabY(h, age) + 0.3, h.z), u, v };
    }

    /**
     * Hovers at h.y until eight ticks before the strike, then falls with t² easing to 0.02 above
     * the ground, arriving at the strike.
     */
    private static double slabY(PanoptesHazard h, float age) {
        float strike = h.p[2];
        if (age < strike - 8) return h.y;
        float t = Mth.clamp((age - (strike - 8)) / 8f, 0f, 1f);
        return Mth.lerp(t * t, h.y, slabGround(h) + 0.02);
    }

    /**
     * Searches 96 blocks down from the slab's start height.
     */
    private static double slabGround(PanoptesHazard h) {
        double g = groundAt(h.x, h.z, h.y, 96);
        // No ground below: fall to the floor height instead.
        return Double.isNaN(g) ? Math.min(h.y - 1, floorNow) : g;
    }

    /**
     * Rims on both faces, an eye under the plate, and the impact glow.
     */
    private static void slab(Draw d, PanoptesHazard h, float age, float time) {
        if (age < 0) return;
        double half = h.p[0];
        float strike = h.p[2];
        // Nothing from six ticks after the strike.
        if (age >= strike + 6) return;
        Vec3[] f = slabFrame(h, age);
        // Fades in over six ticks to 0.9, then out over six ticks after the strike.
        float a = age < strike ? Math.min(1, age / 6f) * 0.9f
                : 0.9f * (1f - (age - strike) / 6f);
        Vec3 u = f[1].scale(half), v = f[2].scale(half);
        // Rims on the top and bottom faces.
        for (double dy : new double[] { -0.3, 0.3 }) {
            Vec3 o = f[0].add(0, dy, 0);
            Vec3 p0 = o.subtract(u).subtract(v);
            Vec3 p1 = o.add(u).subtract(v);
            Vec3 p2 = o.add(u).add(v);
            Vec3 p3 = o.subtract(u).add(v);
            d.line(p0, p1, 0.18f, 1f, 0.82f, 0.42f, a);
            d.line(p1, p2, 0.18f, 1f, 0.82f, 0.42f, a);
            d.line(p2, p3, 0.18f, 1f, 0.82f, 0.42f, a);
            d.line(p3, p0, 0.18f, 1f, 0.82f, 0.42f, a);
        }
        // Just under the bottom face, which lies at -0.3.
        eyeGlyph(d, f[0].add(0, -0.32, 0), f[1], f[2], half * 0.8, time, a);
        // Impact glow on the ground.
        if (age >= strike && !xray) {
            // The impact glow fades over the same six ticks.
            float k = 1f - (age - strike) / 6f;
            double g = slabGround(h);
            d.flareOn(new Vec3(h.x, g + 0.6, h.z), g, (float) half * 1.2f, 1f, 0.9f, 0.75f, 0.5f * k);
        }
    }

    /**
     * The slab's square shadow on the ground: darker as the slab gets lower,
     * softer at the edge the higher it is.
     */
    private static void slabShadow(Draw d, PanoptesHazard h, float age) {
        // Ends one tick after the strike.
        float strike = h.p[2];
        if (age >= strike + 1) return;
        double half = h.p[0];
        double g = slabGround(h);
        double y = slabY(h, age);
        double height = Math.max(0, y - g);
        // The soft edge widens 0.09 per block of height. At height 10, pen is 1.25 and dark about
        // 0.61.
        double pen = 0.35 + height * 0.09;
        float dark = (float) (0.42 + 0.42 * (1 - Math.min(1, height / 18)));
        // Fades in over the first ten ticks.
        float in = clamp01(age / 10f);
        Vec3[] f = slabFrame(h, age);
        // Cosine and sine of the slab's turn, taken from its u axis.
        double cu = f[1].x, su = f[1].z;
        Soft square = (x, z) -> {
            double dx = x - h.x, dz = z - h.z;
            // Distances along the turned axes; out is how far a point lies beyond the square's
            // edge.
            double lu = Math.abs(dx * cu + dz * su);
            double lv = Math.abs(-dx * su + dz * cu);
            double out = Math.max(lu, lv) - half;
            // The soft edge is centred on the slab's outline.
            return 1f - smooth((float) ((out + pen * 0.5) / pen));
        };
        // Search deep enough to reach the ground under the slab's centre.
        double under = groundAt(h.x, h.z, y, 96);
        if (Double.isNaN(under)) return; // no ground below
        // Distance to the ground plus eight, capped at 96, so cells on slightly lower ground are
        // still found.
        int depth = Math.min(96, (int) Math.ceil(y - under) + 8);
        // An extent of half × 1.42 covers the turned square's diagonal, plus the soft edge;
        // 0.5-block cells in a near-black violet.
        drape(d, h.x, h.z, y, depth, half * 1.42 + pen, 0.5, square,
                0.03f, 0, 0.06f, dark * in, true);
    }

    /** An eye drawn from bars: lens-shaped lids, a ring iris and a slit pupil. */
    private static void eyeGlyph(Draw d, Vec3 c, Vec3 along, Vec3 acrossDir, double size,
                                 float time, float alpha) {
        // The lids: two arcs meeting at the corners.
        int n = 16;
        // Each lid curves side × size × 0.45 × (1 - t²) off the axis, meeting the other at t = ±1.
        for (int side = -1; side <= 1; side += 2) {
            Vec3 prev = null;
            for (int i = 0; i <= n; i++) {
                double t = -1 + 2.0 * i / n;
                Vec3 p = c.add(along.scale(t * size)).add(acrossDir.scale(side * size * 0.45 * (1 - t * t)));
                if (prev != null) d.line(prev, p, 0.16f, 1f, 0.86f, 0.5f, alpha);
                prev = p;
            }
        }
        // The iris: a ring of quads.
        int m = 16;
        // Iris ring from 0.18 to 0.30 of the size.
        for (int i = 0; i < m; i++) {
            double t0 = i * Math.PI * 2 / m, t1 = (i + 1) * Math.PI * 2 / m;
            Vec3 a0 = c.add(along.scale(Math.cos(t0) * size * 0.18)).add(acrossDir.scale(Math.sin(t0) * size * 0.18));
            Vec3 a1 = c.add(along.scale(Math.cos(t1) * size * 0.18)).add(acrossDir.scale(Math.sin(t1) * size * 0.18));
            Vec3 b0 = c.add(along.scale(Math.cos(t0) * size * 0.30)).add(acrossDir.scale(Math.sin(t0) * size * 0.30));
            Vec3 b1 = c.add(along.scale(Math.cos(t1) * size * 0.30)).add(acrossDir.scale(Math.sin(t1) * size * 0.30));
            d.quad(a0, a1, b1, b0, 0.75f, 0.5f, 1f, alpha * 0.9f, alpha * 0.9f);
        }
        // The pupil: a narrow slit.
        Vec3 w = along.scale(size * 0.04);
        // Slit 0.08 of the size wide and 0.52 tall, fully white.
        Vec3 l = acrossDir.scale(size * 0.26);
        d.quad(c.subtract(w).subtract(l), c.add(w).subtract(l), c.add(w).add(l), c.subtract(w).add(l),
                1f, 1f, 1f, alpha, alpha);
    }

    /**
     * Named rings (p[7] set) and style 3 are pale; p[4] 2 gives blue, 1 orange, and anything else
     * gold.
     */
    private static float[] ringColour(PanoptesHazard h) {
        if (h.p[7] > 0 || (int) h.p[4] == 3) return new float[] { 1f, 0.95f, 0.8f };
        return switch ((int) h.p[4]) {
            case 2 -> new float[] { 0.75f, 0.85f, 1f };
            case 1 -> new float[] { 1f, 0.55f, 0.2f };
            default -> new float[] { 1f, 0.85f, 0.5f };
        };
    }

    /**
     * Before start it draws a lead-in, then a ring that grows until its radius passes p[3].
     */
    private static void ring(Draw d, PanoptesHazard h, float age, float time) {
        float[] col = ringColour(h);
        boolean name = h.p[7] > 0;
        if (age < 0) {
            // Rings with the p[6] flag fall from the eclipse instead of closing in.
            if (h.p[6] > 0.5f) {
                eclipseWave(d, h, age, col);
                return;
            }
            // Windup: a ring closing in on the centre.
            float k = 1f + age / 14f;
            // k goes from 0 at age -14 to 1 at the start, with radius 9 to 0.8 eased by k². At age
            // -7, k is 0.5 and the radius 6.95.
            double rr = Mth.lerp(k * k, 9.0, 0.8);
            d.ring(h.x, h.y + 0.1, h.z, rr - 0.25, rr, col[0], col[1], col[2], 0.3f + 0.6f * k, 40);
            d.flare(new Vec3(h.x, h.y + 1, h.z), 1f + 2.5f * k, col[0], col[1], col[2], 0.5f * k);
            return;
        }
        // Radius grows p[0] per tick; at p[0] 0.5 it is 5 after ten ticks.
        double r = age * h.p[0];
        if (r > h.p[3]) return;
        // p[5] picks a ring in the air at the hazard's height over one painted on the ground.
        if (h.p[5] > 0.5f) planeRing(d, h, r, col, name);
        else groundRing(d, h, r, col, name);
    }

    /**
     * Windup from the eclipse: rings falling from the moon (or high above) and
     * shrinking onto the hazard's centre.
     */
    private static void eclipseWave(Draw d, PanoptesHazard h, float age, float[] col) {
        // Starts at the eclipse moon if one is live, otherwise 70 above the higher of h.y and the
        // floor.
        Vec3 from = eclipse != null ? eclipse : new Vec3(h.x, Math.max(h.y, floorNow) + 70, h.z);
        Vec3 to = new Vec3(h.x, h.y, h.z);
        // Runs over the 20-tick lead-in FALL grants.
        float k = clamp01(1f + age / 20f);
        // Four rings, each lagging 0.035 behind the last; the trailing ones are drawn first.
        for (int j = 3; j >= 0; j--) {
            float kj = clamp01(k - j * 0.035f);
            Vec3 at = from.lerp(to, kj * kj);
            // Shrinks from 14 to 1.2 as it falls.
            double rr = Mth.lerp(kj, 14.0, 1.2);
            // The lead ring is 0.85 strong and trailing ring j is 0.35/j, all brightening as k
            // grows.
            float a = (j == 0 ? 0.85f : 0.35f / j) * (0.4f + 0.6f * k);
            d.ring(at.x, at.y, at.z, Math.max(0, rr - 0.5), rr + 0.5, col[0], col[1], col[2], a, 40);
        }
        Vec3 at = from.lerp(to, k * k);
        d.flare(at, 1.5f + 2.5f * k, 1f, 0.75f, 0.4f, 0.4f * k);
    }

    /** An expanding ring at the hazard's height, with a wall and white rims. */
    private static void planeRing(Draw d, PanoptesHazard h, double r, float[] col, boolean name) {
        // Fades linearly to zero as the radius reaches p[3].
        float fade = 1f - (float) (r / h.p[3]);
        float boost = name ? 1.25f : 1f;
        double half = h.p[2] * 0.5;
        double band = h.p[1];
        // At least 32 segments, two per block of radius; radius 40 gives 80.
        int n = Math.max(32, (int) (r * 2));
        // p[1] is the band's half-width, with the inner edge kept at zero or more.
        d.ring(h.x, h.y, h.z, Math.max(0, r - band), r + band, col[0], col[1], col[2],
                Math.min(1f, 0.55f * fade * boost), n);
        // Named rings get a wider faint halo.
        if (name) d.ring(h.x, h.y, h.z, Math.max(0, r - band * 2.6), r + band * 2.6,
                col[0], col[1], col[2], 0.18f * fade, n);
        for (int i = 0; i < n; i++) {
            double t0 = i * Math.PI * 2 / n;
            double t1 = (i + 1) * Math.PI * 2 / n;
            double x0 = h.x + Math.sin(t0) * r, z0 = h.z - Math.cos(t0) * r;
            double x1 = h.x + Math.sin(t1) * r, z1 = h.z - Math.cos(t1) * r;
            // The wall spans p[2] in height, centred on h.y.
            wall(d, x0, z0, x1, z1, h.y - half, h.y + half, col[0], col[1], col[2],
                    Math.min(1f, 0.55f * fade * boost), Math.min(1f, 0.55f * fade * boost));
            d.line(new Vec3(x0, h.y + half, z0), new Vec3(x1, h.y + half, z1),
                    name ? 0.2f : 0.12f, 1f, 1f, 1f, 0.7f * fade);
            d.line(new Vec3(x0, h.y - half, z0), new Vec3(x1, h.y - half, z1),
                    name ? 0.2f : 0.12f, 1f, 1f, 1f, 0.7f * fade);
        }
    }

    /** An expanding ring painted onto the ground, with a wall fading upward. */
    private static void groundRing(Draw d, PanoptesHazard h, double r, float[] col, boolean name) {
        // Same fade and boost as planeRing.
        float fade = 1f - (float) (r / h.p[3]);
        float boost = name ? 1.25f : 1f;
        double band = h.p[1];
        // At least 24 segments, two per block of radius.
        int n = Math.max(24, (int) (r * 2));
        for (int i = 0; i < n; i++) {
            double t0 = i * Math.PI * 2 / n;
            double t1 = (i + 1) * Math.PI * 2 / n;
            // Each segment sits on the ground under its middle.
            double tm = (t0 + t1) * 0.5;
            // Ground under each segment's midpoint, with h.y + 40 as the deep fallback start.
            double g = strikeGround(h.x + Math.sin(tm) * r,
                    h.z - Math.cos(tm) * r, h.y + 40);
            // Segments over no ground are skipped, leaving gaps.
            if (Double.isNaN(g)) continue;
            double y = g + 0.08;
            double r0 = Math.max(0, r - band), r1 = r + band;
            Vec3 a0 = new Vec3(h.x + Math.sin(t0) * r0, y, h.z - Math.cos(t0) * r0);
            Vec3 a1 = new Vec3(h.x + Math.sin(t1) * r0, y, h.z - Math.cos(t1) * r0);
            Vec3 b0 = new Vec3(h.x + Math.sin(t0) * r1, y, h.z - Math.cos(t0) * r1);
            Vec3 b1 = new Vec3(h.x + Math.sin(t1) * r1, y, h.z - Math.cos(t1) * r1);
            // Flat band 0.08 above the ground.
            d.quad(a0, a1, b1, b0, col[0], col[1], col[2],
                    Math.min(1f, 0.75f * fade * boost), Math.min(1f, 0.75f * fade * boost));
            Vec3 w0 = new Vec3(h.x + Math.sin(t0) * r, g, h.z - Math.cos(t0) * r);
            Vec3 w1 = new Vec3(h.x + Math.sin(t1) * r, g, h.z - Math.cos(t1) * r);
            // The wall rises p[2] from the ground, with the second alpha 0 so it fades upward.
            d.quad(w0, w1, w1.add(0, h.p[2], 0), w0.add(0, h.p[2], 0), col[0], col[1], col[2],
                    Math.min(1f, 0.85f * fade * boost), 0f);
            // Named rings add a white line a third of the way up the wall and a band outside.
            if (name) {
                d.line(w0.add(0, h.p[2] * 0.35, 0), w1.add(0, h.p[2] * 0.35, 0),
                        0.22f, 1f, 1f, 1f, 0.75f * fade);
                // Named rings also get a fading outer band.
                Vec3 c0 = new Vec3(h.x + Math.sin(t0) * (r + band * 2.8), y, h.z - Math.cos(t0) * (r + band * 2.8));
                Vec3 c1 = new Vec3(h.x + Math.sin(t1) * (r + band * 2.8), y, h.z - Math.cos(t1) * (r + band * 2.8));
                d.quad(b0, b1, c1, c0, col[0], col[1], col[2], 0.3f * fade, 0f);
            }
        }
    }

    /** A vertical quad from y0 to y1 along (x0, z0) → (x1, z1). */
    private static void wall(Draw d, double x0, double z0, double x1, double z1,
                             double y0, double y1, float r, float g, float b, float alphaLow, float alphaHigh) {
        // Corners go bottom-start, bottom-end, top-end, top-start, so the two alphas land low and
        // high.
        d.quad(new Vec3(x0, y0, z0), new Vec3(x1, y0, z1), new Vec3(x1, y1, z1), new Vec3(x0, y1, z0),
                r, g, b, alphaLow, alphaHigh);
    }

    // ---------------------------------------------------------------- slice

    private static void slice(Draw d, PanoptesHazard h, float age, float time) {
        // Cube edges whose look tracks the slice's state: idle, warming or solid.
        if (age < 0) return;
        // Centre from the hazard's helper; p[3] is the half-size.
        Vec3 c = PanoptesHazard.sliceCentre(h, age);
        double s = h.p[3];
        boolean solid = PanoptesHazard.sliceSolid(h, age);
        float until = PanoptesHazard.sliceUntilSolid(h, age);
        // Fades in over ten ticks and out over the last ten.
        float vis = clamp01(age / 10f) * clamp01((h.duration - age) / 10f);
        // Warms up over the last twelve ticks before turning solid.
        float k = solid ? 1f : clamp01(1f - until / 12f);

        Vec3[] v = new Vec3[8];
        for (int i = 0; i < 8; i++) {
            // Corner bits pick the sign on x, y and z, as in voidObox.
            Vec3 corner = c.add((i & 1) == 0 ? -s : s, (i & 2) == 0 ? -s : s, (i & 4) == 0 ? -s : s);
            // While warming, corners jitter by up to 0.22 × k on each axis.
            if (!solid && k > 0) {
                double amp = 0.22 * k;
                corner = corner.add(amp * Mth.sin(time * 2.3f + i * 1.7f),
                        amp * Mth.sin(time * 2.9f + i * 2.3f), amp * Mth.sin(time * 3.1f + i * 0.9f));
            }
            v[i] = corner;
        }

        // Ticks since the last pulse, with pulses every p[5] from p[4]; 99 when not solid means no
        // flash. With p[4] 20 and p[5] 10, age 31.5 gives 1.5 and flash 0.5.
        float since = solid ? (age - h.p[4]) % h.p[5] : 99;
        float flash = since < 3 ? 1 - since / 3f : 0;
        int e = 0;
        // Pairs of corners differing in one bit, each counted once, give the twelve edges.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                int j = i ^ bit;
                if (j <= i) continue;
                // Edge counter from 1 to 12, used to offset each edge's flicker.
                e++;
                if (solid) {
                    d.line(v[i], v[j], 0.32f + 0.2f * flash, 1f, 0.88f, 0.62f,
                            Math.min(1f, 0.85f + 0.15f * flash) * vis);
                } else if (k > 0) {
                    // Warming violet→white, jittered each frame.
                    float flick = 0.75f + 0.25f * Mth.sin(time * 1.9f + e);
                    d.line(v[i], v[j], 0.1f + 0.14f * k,
                            Mth.lerp(k, 0.7f, 1f), Mth.lerp(k, 0.5f, 0.92f), 1f,
                            (0.12f + 0.68f * k * k) * flick * vis);
                } else {
                    // Idle: faint, slowly shimmering edges.
                    float shimmer = 0.55f + 0.45f * Mth.sin(time * 0.37f + e * 1.3f);
                    d.line(v[i], v[j], 0.08f, 0.62f, 0.42f, 1f, 0.15f * shimmer * vis);
                }
            }
        }
        // A flash at each pulse while solid.
        if (solid && flash > 0 && !xray) {
            d.flare(c, (float) s * 1.3f, 1f, 0.9f, 0.7f, 0.25f * flash);
        }
    }

    // ---------------------------------------------------------------- beams

    private static void beams(Draw d, PanoptesHazard h, float age, float time) {
        // p[0] is the lock tick, p[1] the fire tick, p[2] how long it fires and p[3] the impact
        // flare's size.
        if (age < 0) return;
        float lock = h.p[0];
        float fire = h.p[1];
        float fireTicks = h.p[2];
        Vec3 point = new Vec3(h.x, h.y, h.z);
        Vec3[] sources = PanoptesHazard.beamSources(h);

        if (age < fire) {
            // k ramps up to the lock; w ramps from the lock to the fire.
            float k = clamp01(age / Math.max(1, lock));
            float k2 = k * k;
            float w = age < lock ? 0 : clamp01((age - lock) / Math.max(1, fire - lock));
            for (int i = 0; i < sources.length; i++) {
                Vec3 s = sources[i];
                float beat = 0.88f + 0.12f * Mth.sin(time * (0.5f + 0.8f * k) + i);
                d.flare(s, (0.35f + 1.25f * k2 + 0.4f * w) * beat, 1f, 0.84f, 0.55f, 0.25f + 0.55f * k);
                d.flare(s, 0.18f + 0.4f * k + 0.2f * w, 1f, 1f, 1f, 0.5f + 0.5f * k);
                // A thin aiming line appears after the lock and thickens until firing.
                if (w > 0) d.line(s, point, 0.05f + 0.12f * w, Mth.lerp(w, 0.72f, 1f),
                        Mth.lerp(w, 0.5f, 0.92f), 1f, 0.12f + 0.3f * w);
            }
            return;
        }
        // Fires for p[2] ticks, then fades over six.
        if (age < fire + fireTicks + 6) {
            float k = age < fire + fireTicks ? 1f : 1f - (age - fire - fireTicks) / 6f;
            for (Vec3 s : sources) {
                // Each source's beam has radius 0.55.
                beam(d, s, point, 0.55f, 0.62f, 0.36f, 1f, k, time);
                d.flare(s, 1.2f, 1f, 0.95f, 0.85f, 0.8f * k);
            }
            d.flare(point, h.p[3] * 1.6f, 1f, 0.97f, 0.92f, k);
        }
    }

    // ---------------------------------------------------------------- shard

    private static void shard(Draw d, PanoptesHazard h, float age, float time) {
        // p[1] is the landing tick, p[2] the star flag, p[3] to p[5] the start point and p[0] the
        // size.
        if (age < 0) return;
        float land = h.p[1];
        boolean star = h.p[2] > 0.5f;
        Vec3 impact = new Vec3(h.x, h.y, h.z);
        Vec3 from = new Vec3(h.p[3], h.p[4], h.p[5]);
        // Direction of fall.
        Vec3 dir = impact.subtract(from).normalize();

        if (age < land) {
            float t = clamp01(age / Math.max(1, land));
            Vec3 p = PanoptesHazard.shardPosition(h, age);
            float in = clamp01(age / 6f);
            // Grows linearly with t to twice the average speed. With 60 blocks, land 30 and t 0.5,
            // it is 2.
            double speed = 2 * t * from.distanceTo(impact) / Math.max(1, land);
            if (star) {
                float beat = 0.9f + 0.1f * Mth.sin(time * 1.3f);
                d.flare(p, 7f * beat, 1f, 0.72f, 0.32f, 0.3f * in);
                d.flare(p, 2.8f * beat, 1f, 0.92f, 0.7f, 0.75f * in);
                d.flare(p, 1f, 1f, 1f, 1f, in);
                // Six slowly turning rays.
                for (int i = 0; i < 6; i++) {
                    double a = i * Math.PI / 3 + time * 0.02;
                    Vec3 ray = d.left.scale(Math.cos(a)).add(d.up.scale(Math.sin(a)));
                    d.line2(p, p.add(ray.scale(4.5)), 0.35f, 0f, 1f, 0.9f, 0.65f, 0.6f * in, 0f);
                }
                // The tail, longer the faster it falls.
                double len = Math.min(48, 8 + speed * 6);
                // Outer tail from radius 1.1 to 0.15; the inner core is 60% as long.
                column(d, p, p.subtract(dir.scale(len)), 1.1f, 0.15f, 1f, 0.75f, 0.35f, 0.55f * in, 0f);
                column(d, p, p.subtract(dir.scale(len * 0.6)), 0.35f, 0.05f, 1f, 0.97f, 0.9f, 0.8f * in, 0f);
                // A glowing pool growing on the ground under it.
                if (!xray) {
                    // Radius grows from 35% to 110% of p[0]; cells are at least 0.5 and about an
                    // eighth of the radius.
                    double rad = h.p[0] * (0.35 + 0.75 * t);
                    drape(d, h.x, h.z, h.y + 1.5, 8, rad * 1.1, Math.max(0.5, rad / 8),
                            pool(h.x, h.z, rad, 1, 0, 1),
                            1f, 0.85f, 0.55f, 0.12f + 0.6f * t * t, false);
                }
            } else {
                // A plain shard has a shorter tail capped at 16, and a cool colour.
                double len = Math.min(16, 3 + speed * 2.5);
                column(d, p, p.subtract(dir.scale(len)), 1f, 0.15f, 0.72f, 0.78f, 1f, 0.22f * in, 0f);
                d.flare(p, 2.6f, 0.78f, 0.84f, 1f, 0.22f * in);
            }
            return;
        }

        // The impact: a flash, a ring on the ground, and debris thrown up.
        float u = (age - land) / 14f;
        // The impact lasts fourteen ticks.
        if (u >= 1) return;
        float[] col = star ? new float[] { 1f, 0.86f, 0.55f } : new float[] { 0.78f, 0.84f, 1f };
        Vec3 c = impact.add(0, 0.6, 0);
        // flareOn keeps the flash from sinking below the impact height.
        d.flareOn(c, h.y, h.p[0] * (1.5f + 1.2f * u), col[0], col[1], col[2], 0.85f * (1 - u) * (1 - u));
        if (!xray) d.ring(h.x, h.y + 0.08, h.z, h.p[0] * (0.4 + 1.6 * u), h.p[0] * (0.7 + 1.9 * u),
                col[0], col[1], col[2], 0.45f * (1 - u), 32);
        // Fourteen debris bars on hashed parabolas, sinking by u² × 2.5.
        for (int i = 0; i < 14; i++) {
            double az = rand(h.id, i) * Math.PI * 2;
            double upv = 0.3 + rand(h.id, i + 30) * 0.9;
            Vec3 v = new Vec3(Math.sin(az), upv, Math.cos(az)).scale(h.p[0] * (0.8 + rand(h.id, i + 60)));
            Vec3 q = impact.add(v.scale(u * 1.6)).add(0, -u * u * 2.5, 0);
            d.line2(q, q.subtract(v.scale(0.25)), star ? 0.12f : 0.18f, 0.02f, col[0], col[1], col[2], 0.85f * (1 - u), 0f);
        }
    }

    /** The shard's shadow: a soft disc that grows and sharpens as it lands. */
    private static void shardShadow(Draw d, PanoptesHazard h, float age) {
        // Grows from 45% to full radius while the edge tightens from 2.2 to 0.4 and darkness rises
        // from 0.12 to 0.7. Halfway, the radius is 0.725 × p[0], pen 1.3 and dark about 0.27.
        float t = clamp01(age / Math.max(1, h.p[1]));
        double rad = h.p[0] * (0.45 + 0.55 * t);
        double pen = 0.4 + 1.8 * (1 - t);
        float dark = 0.12f + 0.58f * t * t;
        // The soft band is centred on rad, from rad - pen/2 to rad + pen/2.
        drape(d, h.x, h.z, h.y + 1.5, 8, rad + pen, 0.5,
                softDisc(h.x, h.z, rad - pen * 0.5, rad + pen * 0.5),
                0.03f, 0, 0.06f, dark, true);
    }

    // The falling shard: a tumbling, jagged double pyramid over a six-point
    // ring, each facet shaded by a fixed light direction.
    private static void shardBody(Draw d, PanoptesHazard h, float age) {
        // Shape and spin are hashed from the hazard id, so the same shard looks the same every
        // frame.
        Vec3 c = PanoptesHazard.shardPosition(h, age);
        int seed = h.id * 13 + 5;
        // Size between 1.1 and 1.5.
        double size = 1.1 + 0.4 * rand(seed, 99);
        // Tumble rate between 0.12 and 0.22 rad per tick.
        double ta = age * (0.12 + 0.1 * rand(seed, 98)); // tumble
        // Spin axis: arbitrary, fixed.
        Vec3 spin = new Vec3(rand(seed, 97) - 0.5, rand(seed, 96) - 0.5, rand(seed, 95) - 0.5).normalize();
        // Six points around the middle, each jittered in angle, radius and height.
        Vec3[] ring = new Vec3[6];
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3 + (rand(seed, i) - 0.5) * 0.6;
            double r = size * (0.75 + 0.45 * rand(seed, i + 10));
            ring[i] = new Vec3(Math.cos(a) * r, (rand(seed, i + 20) - 0.5) * size * 0.45, Math.sin(a) * r);
        }
        Vec3 top = new Vec3((rand(seed, 30) - 0.5) * size * 0.4, size * (0.9 + 0.5 * rand(seed, 31)),
                (rand(seed, 32) - 0.5) * size * 0.4);
        Vec3 bottom = new Vec3((rand(seed, 33) - 0.5) * size * 0.4, -size * (0.8 + 0.5 * rand(seed, 34)),
                (rand(seed, 35) - 0.5) * size * 0.4);
        Vec3 sun = new Vec3(0.3, 1.0, 0.2).normalize();
        for (int i = 0; i < 6; i++) {
            Vec3 a = turn(ring[i], spin, ta);
            Vec3 b = turn(ring[(i + 1) % 6], spin, ta);
            // Each ring edge forms one facet with the top point and one with the bottom; facet
            // rights the winding either way.
            facet(d, c, turn(top, spin, ta), b, a, sun);
            facet(d, c, turn(bottom, spin, ta), a, b, sun);
        }
    }

    /**
     * Normal from the cross product, pointed away from the centre and dropped if it faces away
     * from the eye.
     */
    private static void facet(Draw d, Vec3 c, Vec3 a, Vec3 b, Vec3 e, Vec3 sun) {
        Vec3 n = b.subtract(a).cross(e.subtract(a));
        if (n.lengthSqr() < 1e-9) return;
        n = n.normalize();
        // Vertices are relative to the centre, so their sum points outward on this roughly convex
        // shape, which sets the normal's direction.
        if (n.dot(a.add(b).add(e)) < 0) n = n.scale(-1);
        Vec3 pa = c.add(a);
        // Skip faces turned away from the camera.
        if (n.dot(pa.subtract(d.camera)) > 0) return;
        // 0.28 ambient plus diffuse; a normal at 0.5 to the light gives 0.64.
        float lit = (float) (0.28 + 0.72 * Math.max(0, n.dot(sun)));
        // Bluish grey, nearly opaque, written into the SHADE triangles.
        tri(d.consumer, d.rel(pa), d.rel(c.add(b)), d.rel(c.add(e)), 0.72f * lit + 0.1f, 0.75f * lit + 0.1f, 0.86f * lit + 0.16f, 0.97f);
    }

    /** Rotates {@code v} about unit axis {@code k} by angle {@code a}. */
    private static Vec3 turn(Vec3 v, Vec3 k, double a) {
        // Rodrigues' rotation formula.
        double cs = Math.cos(a), sn = Math.sin(a);
        return v.scale(cs).add(k.cross(v).scale(sn)).add(k.scale(k.dot(v) * (1 - cs)));
    }

    // --------------------------------------------------------------- sunbeam

    /** Where a sunbeam is burning, smoothed per frame, and the trail it left. */
    private static final class Burn {
        /**
         * Smoothed point where the ray meets the ground.
         */
        double x, y, z;
        /**
         * Time of the last update; NaN until first tracked.
         */
        double frame = Double.NaN;
        /**
         * Ray radius copied from p[3], sizing the scorch strip.
         */
        float radius = 2.5f;
        /** (x, y, z, tick) of each point the ray burned. */
        final ArrayDeque<double[]> trail = new ArrayDeque<>();
    }

    /** Record where the ray is burning; called once per frame per live beam. */
    static void track(PanoptesHazard h, long now, float pt) {
        // One record per sunbeam id, made on first sight.
        Burn b = BURNS.computeIfAbsent(h.id, id -> new Burn());
        double t = (double) now + pt;
        // Ease toward the hazard's position; snap after a gap or a rewind.
        if (Double.isNaN(b.frame) || t - b.frame > 10 || t < b.frame) {
            b.x = h.x; b.y = h.y; b.z = h.z;
        } else {
            // Exponential easing with a 1.6-tick time constant, so the result does not depend on
            // frame rate; a one-tick gap closes about 46% of the distance.
            double k = 1 - Math.exp(-(t - b.frame) / 1.6);
            b.x += (h.x - b.x) * k;
            b.y += (h.y - b.y) * k;
            b.z += (h.z - b.z) * k;
        }
        // Stamped before the early return, so the next frame eases from here.
        b.frame = t;
        b.radius = h.p[3];
        // Until shortly after firing, follow the hazard exactly.
        float age = h.age(now, pt);
        // Until two ticks after firing at p[4], it follows the hazard exactly and leaves no trail.
        if (age < h.p[4] + 2) { b.x = h.x; b.y = h.y; b.z = h.z; return; }

        // Leave a trail only while firing onto a top surface.
        double under = groundAt(b.x, b.z, b.y + 0.5, 1);
        // On top when a surface within 0.2 of the burn's height is found.
        boolean onTop = !Double.isNaN(under) && Math.abs(under - b.y) < 0.2;
        if (PanoptesHazard.sunbeamFiring(h, age) && onTop) {
            double[] last = b.trail.peekLast();
            // An empty trail gives 99, forcing a first point; the || below then skips the lookup
            // of the missing last point.
            double moved = last == null ? 99
                    : Math.sqrt((last[0] - b.x) * (last[0] - b.x)
                    + (last[1] - b.y) * (last[1] - b.y) + (last[2] - b.z) * (last[2] - b.z));
            // A new point once the burn has moved or some ticks have passed.
            if (moved > 0.4 || t - last[3] > 4) b.trail.addLast(new double[] { b.x, b.y, b.z, t });
        }
    }

    /** Drops expired trail points, and burns whose beam is gone once their trail is empty. */
    private static void forget(Set<Integer> live, long now, float pt) {
        // Current time, to match the tick stamps.
        double t = (double) now + pt;
        // Every burn is checked each frame, including those whose beam has gone.
        BURNS.entrySet().removeIf(e -> {
            Burn b = e.getValue();
            // Points are in time order, so expired ones sit at the front. Points stamped ahead of
            // now, after time went back, are dropped too.
            while (!b.trail.isEmpty()
                    && (t - b.trail.peekFirst()[3] > SCORCH_TICKS || t < b.trail.peekFirst()[3]))
                b.trail.removeFirst();
            // A burn is dropped only when its beam is not live this frame and its trail is empty.
            return !live.contains(e.getKey()) && b.trail.isEmpty();
        });
    }

    /**
     * The smoothed burn point if it has been tracked, otherwise the hazard's own position.
     */
    private static Vec3 sunEnd(PanoptesHazard h) {
        Burn b = BURNS.get(h.id);
        return b != null && !Double.isNaN(b.frame) ? new Vec3(b.x, b.y, b.z) : new Vec3(h.x, h.y, h.z);
    }

    /** The sun billboard at this age: {@code x,y,z,size,brightness}. */
    static float[] sunbeamBody(PanoptesHazard h, float age) {
        // Shared by the billboard and by nothing else here.
        Vec3 s = PanoptesHazard.sunbeamSun(h, age);
        float fire = h.p[4];
        float end = h.p[5];
        // Runs from 60% to 100% of the fire tick: with fire 40, 0 at age 24 and 0.5 at 32.
        float gather = clamp01((age - fire * 0.6f) / (fire * 0.4f));
        // Shrinks from 80 to 50 as it gathers.
        float size = Mth.lerp(smooth(gather), 80f, 50f);
        float bright = 0.75f + 0.25f * gather;

        // While firing it pulses between 48.5 and 51.5 at full brightness.
        if (age >= fire) {
            size = 50f + 1.5f * Mth.sin(age * 0.9f);
            bright = 1f;
        }
        // After the end it shrinks to 60% and fades over fourteen ticks.
        if (age > end) {
            float k = clamp01(1f - (age - end) / 14f);
            size *= 0.6f + 0.4f * k;
            bright *= k;
        }
        // Brightness also fades in over the first six ticks.
        return new float[] { (float) s.x, (float) s.y, (float) s.z, size, bright * clamp01(age / 6f) };
    }

    private static void sunbeam(Draw d, PanoptesHazard h, float age, float time) {
        if (age < 0) return;
        Vec3 sun = PanoptesHazard.sunbeamSun(h, age);
        float fire = h.p[4];
        float end = h.p[5];
        float gather = clamp01((age - fire * 0.6f) / (fire * 0.4f));
        // Fades over fourteen ticks after p[5], like the billboard.
        float gone = age > end ? clamp01(1f - (age - end) / 14f) : 1f;
        float in = clamp01(age / 6f) * gone;

        // Glow around the sun, tightening as it gathers.
        d.flare(sun, 40f - 12f * gather, 1f, 0.7f, 0.32f, (0.16f + 0.14f * gather) * in);
        d.flare(sun, 18f - 5f * gather, 1f, 0.9f, 0.65f, (0.25f + 0.35f * gather) * in);
        // Motes stop four ticks after firing.
        if (age < fire + 4) {
            // Pull builds over the first 60% of the windup, then more as it gathers.
            float pull = clamp01(age / (fire * 0.6f)) * 0.4f + 0.6f * gather;
            for (int i = 0; i < 30; i++) {
                float ph = (time * (0.03f + 0.03f * gather) + rand(h.id, i)) % 1f;
                // Elevation biased downward: from -0.65π to 0.35π.
                double el = (rand(h.id, i + 50) - 0.65) * Math.PI;
                double az = rand(h.id, i + 90) * Math.PI * 2;
                Vec3 dir = new Vec3(Math.cos(el) * Math.sin(az), Math.sin(el), Math.cos(el) * Math.cos(az));
                // Motes fall in from 80 to 9 blocks from the sun.
                double r0 = Mth.lerp(ph, 80.0, 9.0);
                Vec3 p = sun.add(dir.scale(r0));
                Vec3 q = sun.add(dir.scale(r0 + 14.0 * (1.0 - ph) + 3.0));
                d.line2(p, q, 1.1f, 0.3f, 1f, 0.88f, 0.6f, 0.55f * ph * pull * in, 0f);
            }
        }

        // The ray, from firing until shortly after the end.
        if (age < fire || age >= end + 8) return;
        // Ramps up over three ticks from firing and fades over eight after the end.
        float k = age < end ? Math.min(1, (age - fire) / 3f) : 1f - (age - end) / 8f;
        Vec3 to = sunEnd(h);
        float r = h.p[3];
        float flicker = 0.92f + 0.08f * Mth.sin(time * 2.1f);
        // Four nested columns, the widest faintest, all narrowing toward the ground.
        column(d, sun, to, r * 3f, r * 1.8f, 1f, 0.7f, 0.3f, 0.03f * k, 0.045f * k);
        column(d, sun, to, r * 1.4f * flicker, r * flicker, 1f, 0.72f, 0.3f, 0.16f * k, 0.22f * k);
        column(d, sun, to, r * 0.75f, r * 0.55f, 1f, 0.88f, 0.58f, 0.16f * k, 0.24f * k);
        column(d, sun, to, r * 0.3f, r * 0.22f, 1f, 0.99f, 0.95f, 0.6f * k, 0.7f * k);
        // Glow where the ray lands.
        Vec3 at = to.add(0, 0.3, 0);
        d.flareOn(at, to.y, r * 2.4f * flicker, 1f, 0.85f, 0.5f, 0.5f * k);
        d.flareOn(at, to.y, r * 0.9f, 1f, 1f, 0.95f, 0.7f * k);
        // A bright disc painted on the ground under it.
        d.grounded(true);
        // A filled disc, inner radius zero, 1.3 × the ray radius.
        d.ring(to.x, to.y + 0.06, to.z, 0, r * 1.3, 1f, 0.9f, 0.65f, 0.55f * k, 20);
        // Near fade back on after the ground disc.
        d.grounded(false);
        // Sparks thrown up from the burn.
        for (int i = 0; i < 12; i++) {
            float ph = (time * 0.12f + rand(h.id, i + 200)) % 1f;
            double az = rand(h.id, i + 300) * Math.PI * 2 + time * 0.01;
            Vec3 v = new Vec3(Math.sin(az) * 1.3, 1.2 + rand(h.id, i + 400) * 1.6, Math.cos(az) * 1.3).scale(r);
            Vec3 q = to.add(v.scale(ph)).add(0, -ph * ph * r * 1.8, 0);
            // Sparks that have sunk below the burn are skipped.
            if (q.y < to.y + 0.05) continue;
            d.line2(q, q.subtract(v.scale(0.2)), 0.14f, 0.02f, 1f, 0.8f, 0.4f, 0.9f * (1 - ph) * k, 0f);
        }
    }

    // ----------------------------------------------------------------- burn

    /** Strength of a scorch mark {@code ago} ticks old, fading out over its lifetime. */
    private static float heat(double ago) {
        // 30 ticks old gives k 0.5 and heat about 0.35.
        float k = clamp01(1f - (float) (ago / SCORCH_TICKS));
        return (float) Math.pow(k, 1.5);
    }

    /**
     * Joins each burn's trail points into glowing strips on the ground.
     */
    private static void scorch(Draw d, long now, float pt, float time) {
        double t = (double) now + pt;
        // Ground paint: no near-eye fade.
        d.grounded(true);
        // Includes burns whose beam has ended, so their trails fade out.
        for (var e : BURNS.entrySet()) {
            Burn b = e.getValue();
            double[] prev = null;
            int i = 0;
            for (double[] p : b.trail) {
                i++;
                // Skip points no longer resting on a top surface.
                double under = groundAt(p[0], p[2], p[1] + 0.5, 1);
                // Resets prev so no strip bridges a point that is no longer on a surface.
                if (Double.isNaN(under) || Math.abs(under - p[1]) > 0.2) { prev = null; continue; }
                if (prev != null) {
                    double dx = p[0] - prev[0], dz = p[2] - prev[2];
                    double len = Math.sqrt(dx * dx + dz * dz);
                    // Joins only points between 0.001 and 6 blocks apart horizontally and within
                    // 0.6 vertically.
                    if (len > 0.001 && len < 6 && Math.abs(p[1] - prev[1]) <= 0.6) {
                        float ka = heat(t - prev[3]), kb = heat(t - p[3]);
                        float flick = 0.85f + 0.15f * Mth.sin(time * 0.7f + i * 1.3f + e.getKey());
                        // Unit vector perpendicular to the segment in the horizontal plane.
                        double sx = -dz / len, sz = dx / len;
                        // A wide orange layer at 0.55 × radius and a narrow yellow core at 0.2;
                        // the core uses squared heat, so it dies first.
                        for (int layer = 0; layer < 2; layer++) {
                            double w = b.radius * (layer == 0 ? 0.55 : 0.2);
                            float rr = 1f, gg = layer == 0 ? 0.42f : 0.78f,
                                    bb = layer == 0 ? 0.12f : 0.38f,
                                    a = layer == 0 ? 0.55f : 0.5f;
                            Vec3 a0 = new Vec3(prev[0] - sx * w, prev[1] + 0.06, prev[2] - sz * w);
                            Vec3 a1 = new Vec3(prev[0] + sx * w, prev[1] + 0.06, prev[2] + sz * w);
                            Vec3 b1 = new Vec3(p[0] + sx * w, p[1] + 0.06, p[2] + sz * w);
                            Vec3 b0 = new Vec3(p[0] - sx * w, p[1] + 0.06, p[2] - sz * w);
                            float pa = layer == 0 ? ka : ka * ka;
                            float pb = layer == 0 ? kb : kb * kb;
                            d.quad(a0, a1, b1, b0, rr, gg, bb, a * pa * flick, a * pb * flick);
                        }
                    }
                }
                prev = p;
            }
        }
        d.grounded(false);
    }

    // ---------------------------------------------------------------- moon

    /** The moon's centre in the sky for this hazard at {@code age}. */
    static Vec3 moonPosition(PanoptesHazard h, float age) {
        // p[0] is the mode, p[1] the height above the hazard and p[3] the crush tick for mode 0.
        int mode = (int) h.p[0];
        if (mode == 0) { // descends, then drops onto the hazard at the crush
            float crush = h.p[3];
            // Mode 0 descends from 140 above to p[1] until six ticks before the crush.
            if (age < crush - 6) {
                float t = clamp01(age / Math.max(1, crush - 6));
                return new Vec3(h.x, h.y + Mth.lerp(t, 140.0, h.p[1]), h.z);
            }
            // The last six ticks: falling low, then slowly rising after the crush.
            float u = clamp01((age - (crush - 6)) / 6f);
            // Low point is 0.32 × size; at size 34, about 10.9 blocks.
            double low = moonSize(h, age) * 0.32;
            // Falls with u² easing to the low point, then rises 0.4 per tick after the crush.
            double y = age <= crush ? Mth.lerp(u * u, h.p[1], low)
                    : low + (age - crush) * 0.4;
            return new Vec3(h.x, h.y + y, h.z);
        }
        // Other modes ease down to their height over forty ticks.
        float t = Mth.clamp(age / 40f, 0f, 1f);
        // Smoothstep over forty ticks from 140 to p[1].
        return new Vec3(h.x, h.y + Mth.lerp(t * t * (3f - 2f * t), 140.0, h.p[1]), h.z);
    }

    static float moonSize(PanoptesHazard h, float age) {
        int mode = (int) h.p[0];
        // Mode 0 grows from 18 to 34 until the crush; mode 1 is 18 and others 24.
        if (mode == 0) return Mth.lerp(clamp01(age / Math.max(1, h.p[3])), 18f, 34f);
        return mode == 1 ? 18f : 24f;
    }

    // Index into the moon_phases.png atlas (4 columns × 2 rows): fixed for
    // modes 1 and 2, otherwise taken from the hazard.
    static int moonPhase(PanoptesHazard h) {
        // p[4] is clamped to the eight cells 0–7.
        int mode = (int) h.p[0];
        return mode == 1 ? 4 : mode == 2 ? 2 : Mth.clamp((int) h.p[4], 0, 7);
    }

    /** Billboard brightness: fading in and out, or dying after a mode 0 crush. */
    static float moonBright(PanoptesHazard h, float age) {
        // Mode 0 dies over sixteen ticks after the crush.
        if ((int) h.p[0] == 0 && age > h.p[3])
            return clamp01(1f - (age - h.p[3]) / 16f);
        // Fades in over six ticks; the tail reaches 1 at eight ticks before the end and 0 at two
        // past it, where the hazard leaves the live list.
        return clamp01(age / 6f) * clamp01((h.duration - age) / 10f + 0.2f);
    }

    /**
     * Additive glows around the moon, by mode.
     */
    private static void moonLight(Draw d, PanoptesHazard h, float age, float time) {
        if (age < 0) return;
        int mode = (int) h.p[0];
        Vec3 moon = moonPosition(h, age);
        // Fades out over the last ten ticks.
        float fade = Mth.clamp((h.duration - age) / 10f, 0f, 1f);

        if (mode == 1) { // night: a faint glow and streaks around fliers
            // Faint wide glow.
            d.flare(moon, 20f, 0.75f, 0.8f, 1f, 0.12f * fade);
            nightStreaks(d, h, age, time);
            return;
        }

        if (mode == 0) {
            float size = moonSize(h, age);
            float crush = h.p[3];
            // Falls to zero over sixteen ticks after the crush.
            float after = age > crush ? clamp01(1f - (age - crush) / 16f) : 1f;
            d.flare(moon, size * 1.35f, 0.6f, 0.7f, 1f, 0.22f * fade * after);
            Vec3 under = new Vec3(h.x, h.y, h.z);
            // Before the crush, only the glow and the cone.
            if (age < crush) {
                // A faint cone of light from the moon down to the target.
                column(d, moon, under, size * 0.4f, size * 0.5f, 0.72f, 0.8f, 1f, 0.03f, 0.006f);
                return;
            }
            // After the crush: a flash on the ground and an expanding ring.
            if (after <= 0) return;
            // u runs 0 to 1 over those sixteen ticks, scaling the flash and ring by p[2].
            float u = 1f - after;
            d.flareOn(under.add(0, 1, 0), h.y, h.p[2] * (1.5f + 1.5f * u),
                    0.9f, 0.93f, 1f, 0.85f * after * after);
            d.ring(h.x, h.y + 0.1, h.z, h.p[2] * (0.6 + 2.2 * u), h.p[2] * (1.0 + 2.6 * u),
                    0.8f, 0.86f, 1f, 0.5f * after, 40);
            return;
        }

        // Other modes: a wide diffuse glow.
        d.flare(moon, 34f, 0.6f, 0.7f, 1f, 0.22f * fade);
        if (mode == 3) {
            // Eclipse: an orange ring widening around the disc, and a growing flare.
            float t = Mth.clamp(age / 34f, 0f, 1f);
            // t runs over 34 ticks; the ring widens to radii 13–15.
            d.ring(moon.x, moon.y, moon.z, 13.0 * t, 15.0 * t, 1f, 0.6f, 0.25f, 0.8f * fade, 48);
            d.flare(moon, 40f * t, 1f, 0.5f, 0.2f, 0.3f * fade);
        }
    }

    /** Falling streaks around every airborne player. */
    private static void nightStreaks(Draw d, PanoptesHazard h, float age, float time) {
        // Fades in and out over twenty ticks.
        float fade = clamp01(age / 20f) * clamp01((h.duration - age) / 20f);
        for (int f = 0; f < FLIERS.size(); f++) {
            Vec3 p = FLIERS.get(f);
            for (int i = 0; i < 16; i++) {
                // Seeded by the flier's place in FLIERS.
                float ph = (time * 0.04f + rand(f * 31 + 7, i)) % 1f;
                double ax = (rand(f * 17 + 3, i * 3 + 1) - 0.5) * 16;
                double az = (rand(f * 17 + 3, i * 3 + 2) - 0.5) * 16;
                // Each streak falls 26 blocks, from 16 above to 10 below, within ±8 horizontally.
                Vec3 a = new Vec3(p.x + ax, p.y + 16.0 - ph * 26.0, p.z + az);
                // sin(ph × π) is brightest mid-fall and zero at both ends.
                float alpha = 0.42f * fade * Mth.sin(ph * (float) Math.PI);
                // 3 blocks tall, widening downward, with the top end at alpha 0.
                d.line2(a.add(0, 3, 0), a, 0.02f, 0.07f, 0.78f, 0.84f, 1f, 0f, alpha);
            }
        }
    }

    // -------------------------------------------------------------- crescent

    /**
     * A blade growing out from the centre while it rises, then sweeping round
     * with a fading wake, and fading out after the sweep.
     */
    private static void crescent(Draw d, PanoptesHazard h, float age, float time) {
        // p[0] is the start angle, p[1] the rise, p[2] the sweep, p[3] the band and p[4] the
        // reach.
        if (age < 0) return;
        float rise = h.p[1];
        float sweep = h.p[2];
        // Gone six ticks after the sweep ends.
        if (age > rise + sweep + 6) return;
        int band = (int) h.p[3];
        boolean name = h.p[7] > 0;
        // Pale when named, blue for the high band, orange otherwise.
        float[] col = name ? new float[] { 1f, 0.95f, 0.8f }
                : band == 1 ? new float[] { 0.62f, 0.85f, 1f } : new float[] { 1f, 0.68f, 0.32f };
        double reach = h.p[4];

        // During the rise the blade spans an inner radius shrinking from reach to 0, out to reach.
        // grown is 1 by 80% of the rise.
        if (age <= rise) {
            float k = clamp01(age / Math.max(1, rise));
            double inner = reach * (1 - smooth(k));
            float shimmer = 0.85f + 0.15f * Mth.sin(time * (0.4f + k));
            blade(d, h, h.p[0], inner, reach, smooth(Math.min(1f, k * 1.25f)),
                    (0.3f + 0.4f * k) * shimmer, band, col, true);
            return;
        }
        // The angle holds at the sweep's end while fading.
        double theta = PanoptesHazard.crescentAngle(h, Math.min(age, rise + sweep));
        // Fades over six ticks after the sweep.
        float out = age > rise + sweep ? 1f - (age - rise - sweep) / 6f : 1f;
        // Fainter copies trailing behind the blade.
        float[] wake = { 0.22f, 0.1f, 0.05f };
        // The farthest copy (0.15 rad behind) is drawn first, then 0.1 and 0.05.
        for (int trail = wake.length; trail >= 1; trail--)
            blade(d, h, theta - trail * 0.05, 0, reach, 1, wake[trail - 1] * out, band, col, false);
        // The leading blade is brighter.
        float[] lead = { Mth.lerp(0.35f, col[0], 1f), Mth.lerp(0.35f, col[1], 1f), Mth.lerp(0.35f, col[2], 1f) };
        // The leading blade is lifted 35% toward white.
        blade(d, h, theta, 0, reach, 1, 0.62f * out, band, lead, true);
    }

    /**
     * One crescent blade at angle {@code th} from radius r0 to r1, curving
     * back 0.25 rad at full reach; {@code grown} is how far it has risen.
     * Band 2 is a tall wall with a gap, the others a strip over the ground.
     */
    private static void blade(Draw d, PanoptesHazard h, double th, double r0, double r1,
                              float grown, float alpha, int band, float[] c, boolean lead) {
        // Twelve segments, each bent back 0.25 × r/reach rad.
        double reach = h.p[4];
        int seg = 12;
        if (band == 2) {
            // A wall rising from far below to far above, leaving the gap open.
            double bottom = h.y - 56, top = h.y + 96;
            // Top edge of the wall, from 56 below to 96 above as grown goes 0 to 1.
            double rise = Mth.lerp(grown, bottom, top);
            // p[5] and p[6] bound the gap's heights.
            double gap0 = h.p[5], gap1 = h.p[6];
            for (int s = 0; s < seg; s++) {
                double ra = Mth.lerp(s / (double) seg, r0, r1);
                double rb = Mth.lerp((s + 1) / (double) seg, r0, r1);
                double ta = th - 0.25 * (ra / reach), tb = th - 0.25 * (rb / reach);
                double ax = h.x + Math.sin(ta) * ra, az = h.z - Math.cos(ta) * ra;
                double bx = h.x + Math.sin(tb) * rb, bz = h.z - Math.cos(tb) * rb;
                // The lower piece reaches up to the gap or the top edge; the upper piece exists
                // only once the edge passes p[6].
                wallPiece(d, ax, az, bx, bz, bottom, Math.min(gap0, rise), bottom, top, c, alpha);
                if (rise > gap1) wallPiece(d, ax, az, bx, bz, gap1, rise, bottom, top, c, alpha);
                // A bright top edge while the wall is still rising outside the gap.
                if (lead && grown < 1f && (rise < gap0 || rise > gap1))
                    d.line(new Vec3(ax, rise, az), new Vec3(bx, rise, bz), 0.5f, 1f, 0.95f, 0.85f, alpha);
            }
            return;
        }
        boolean high = band == 1;
        // High band 1.62–7.8 above ground; low band 0–0.9.
        double lo = high ? 1.62 : 0.0, hi = high ? 7.8 : 0.9;
        double mid = (lo + hi) * 0.5;
        // Height scales with grown.
        double half = (hi - lo) * 0.5 * grown;
        // The low band grows up from the ground.
        if (!high) mid = lo + half;
        // Ground height at each vertex, once.
        double[] ground = new double[seg + 1];
        // Ground at the thirteen vertices, each found once and shared by neighbouring segments.
        for (int s = 0; s <= seg; s++) {
            double rs = Mth.lerp(s / (double) seg, r0, r1);
            double ts = th - 0.25 * (rs / reach);
            ground[s] = strikeGround(h.x + Math.sin(ts) * rs,
                    h.z - Math.cos(ts) * rs, h.y + 40);
        }
        for (int s = 0; s < seg; s++) {
            // A segment is skipped only if both ends lack ground; a missing end borrows the
            // other's height.
            if (Double.isNaN(ground[s]) && Double.isNaN(ground[s + 1])) continue;
            double ga = Double.isNaN(ground[s]) ? ground[s + 1] : ground[s];
            double gb = Double.isNaN(ground[s + 1]) ? ground[s] : ground[s + 1];
            double ra = Mth.lerp(s / (double) seg, r0, r1);
            double rb = Mth.lerp((s + 1) / (double) seg, r0, r1);
            double ta = th - 0.25 * (ra / reach), tb = th - 0.25 * (rb / reach);
            double ax = h.x + Math.sin(ta) * ra, az = h.z - Math.cos(ta) * ra;
            double bx = h.x + Math.sin(tb) * rb, bz = h.z - Math.cos(tb) * rb;
            Vec3 a0 = new Vec3(ax, ga + mid - half, az), b0 = new Vec3(bx, gb + mid - half, bz);
            Vec3 a1 = new Vec3(ax, ga + mid + half, az), b1 = new Vec3(bx, gb + mid + half, bz);
            // The high band's first alpha is cut to 70%.
            d.quad(a0, b0, b1, a1, c[0], c[1], c[2], alpha * (high ? 0.7f : 1f), alpha);
            if (lead) {
                // The lead blade gets a white top edge, and the high band a bottom edge too.
                d.line(a1, b1, 0.14f, 1f, 1f, 1f, alpha * 0.9f);
                if (high) d.line(a0, b0, 0.14f, 1f, 1f, 1f, alpha * 0.9f);
            }
        }
    }

    /** A wall from y0 to y1 in pieces at most 16 tall, fading toward the top. */
    private static void wallPiece(Draw d, double ax, double az, double bx, double bz,
                                  double y0, double y1, double bottom, double top, float[] c, float alpha) {
        // Empty or upside-down ranges draw nothing.
        if (y1 <= y0) return;
        // Pieces at most 16 tall; a 56-block span gives four.
        int n = Math.max(1, (int) Math.ceil((y1 - y0) / 16.0));
        for (int i = 0; i < n; i++) {
            double ya = Mth.lerp(i / (double) n, y0, y1);
            double yb = Mth.lerp((i + 1) / (double) n, y0, y1);
            // Alpha falls linearly to 40% at the wall's top, then everything is scaled by 0.62.
            float fa = alpha * (float) (1 - 0.6 * (ya - bottom) / (top - bottom));
            float fb = alpha * (float) (1 - 0.6 * (yb - bottom) / (top - bottom));
            wall(d, ax, az, bx, bz, ya, yb, c[0], c[1], c[2], fa * 0.62f, fb * 0.62f);
        }
    }

    // ----------------------------------------------------------------- gaze

    private static void gaze(Draw d, PanoptesHazard h, float age, float time) {
        // p[0] is the lethal radius, p[1] the lock, p[2] the strike and p[3] to p[5] the sky
        // point.
        if (age < 0) return;
        float lock = h.p[1];
        float strike = h.p[2];
        float r0 = h.p[0];
        Vec3 c = new Vec3(h.x, h.y, h.z);
        Vec3 sky = new Vec3(h.p[3], h.p[4], h.p[5]);

        if (age < strike) {
            // Windup: a cone from the sky, wide at first and narrowing to the
            // lethal radius after the lock.
            float in = clamp01(age / 10f);
            // After the lock the cone narrows over twelve ticks from 2 × r0 to r0.
            float narrow = age < lock ? 0f : smooth((age - lock) / 12f);
            // hold ramps from the lock to the strike, brightening the cone.
            float hold = age < lock ? 0f : clamp01((age - lock) / Math.max(1, strike - lock));
            float rad = Mth.lerp(narrow, 2f * r0, r0);
            float bright = (0.1f + 0.12f * narrow + 0.18f * hold * hold) * in;
            // Both columns start thin at the sky and widen toward the target.
            column(d, sky, c, 1.5f, rad * 1.15f, 0.85f, 0.75f, 1f, 0.02f * in, bright * 0.55f);
            column(d, sky, c, 0.6f, rad * 0.55f, 0.95f, 0.9f, 1f, 0.03f * in, bright * 0.7f);
            d.flare(sky, 7f + 3f * hold, 0.9f, 0.85f, 1f, (0.3f + 0.3f * hold) * in);
            // A glowing pool on the ground where it will strike.
            if (!xray) drape(d, c.x, c.z, c.y + 2, 10, rad * 1.25, Math.max(0.5, rad / 9),
                    pool(c.x, c.z, rad * 1.2, 1, 0, 1),
                    0.9f, 0.85f, 1f, bright * 1.5f, false);
            return;
        }
        // After the strike, a beam fading over twelve ticks, ending one block below the target.
        if (age < strike + 12) {
            float k = 1f - (age - strike) / 12f;
            beam(d, sky, c.add(0, -1, 0), r0 * 0.9f, 0.75f, 0.6f, 1f, k, time);
            if (!xray) drape(d, c.x, c.z, c.y + 2, 10, r0 * 1.4, Math.max(0.5, r0 / 8),
                    pool(c.x, c.z, r0 * 1.3, 1, 0, 1),
                    1f, 0.97f, 1f, 0.9f * k, false);
        }
    }

    // --------------------------------------------------------------- charge

    private static void charge(Draw d, PanoptesHazard h, float age, float time) {
        // p[4] is the rush tick, p[5] its length (at least 1), p[0] to p[2] the start and p[6] the
        // size.
        float rush = h.p[4];
        float lasts = Math.max(1, h.p[5]);
        if (age < rush) return;
        float t = age - rush;
        if (t > lasts + 14) return;

        Vec3 from = new Vec3(h.p[0], h.p[1], h.p[2]);
        Vec3 to = new Vec3(h.x, h.y, h.z);
        Vec3 path = to.subtract(from);
        // A zero-length path has no direction.
        if (path.lengthSqr() < 1e-4) return;
        Vec3 dir = path.normalize();
        Vec3[] b = across(dir);
        // Half-size of the body: p[6] - 1.2, at least 1.
        double body = Math.max(1, h.p[6] - 1.2);
        Vec3 core = PanoptesHazard.chargeCore(h, age);

        // Full while it runs, then fading over six ticks.
        float moving = t <= lasts ? 1f : clamp01(1f - (t - lasts) / 6f);
        if (moving > 0) {
            // How far the body has gone, capping streaks so they never reach back past the start.
            double run = core.distanceTo(from);
            // Speed streaks trailing behind the body.
            for (int i = 0; i < 16; i++) {
                double a = i * Math.PI * 2 / 16 + rand(h.id, i) * 0.3;
                double rr = body * (0.55 + 0.55 * rand(h.id, i + 20));
                Vec3 off = b[0].scale(Math.cos(a) * rr).add(b[1].scale(Math.sin(a) * rr));
                double len = Math.min(run, 7.0 + 12.0 * rand(h.id, i + 40));
                // Streaks begin 0.4 × body behind the centre.
                Vec3 p = core.add(off).subtract(dir.scale(body * 0.4));
                d.line2(p, p.subtract(dir.scale(len)), 0.2f, 0.04f,
                        i % 3 == 0 ? 1f : 0.75f, i % 3 == 0 ? 0.85f : 0.55f, 1f, 0.6f * moving, 0f);
            }
            // Fading cube outlines where the body was a few ticks ago.
            for (int j = 1; j <= 4; j++) {
                // Where the body was 2, 4, 6 and 8 ticks ago; copies within 0.5 blocks of now are
                // skipped.
                Vec3 was = PanoptesHazard.chargeCore(h, age - j * 2f);
                if (was.distanceToSqr(core) < 0.25) continue;
                // Alpha from about 0.34 for the nearest copy to about 0.08 for the oldest.
                cubeEdges(d, was.x, was.y, was.z, body, 0.8f, 0.6f, 1f, 0.42f * (1 - j / 5f) * moving, 0.16f);
            }
        }

        // From one tick before arrival, a ring spreads 12 blocks over fourteen ticks.
        if (t >= lasts - 1) {
            // Arrival: a ring spreading out around the end point and a flash.
            float u = clamp01((t - lasts + 1) / 14f);
            ringAround(d, to, dir, body * 1.1 + 12.0 * u, body * 1.1 + 12.0 * u + 1.2,
                    1f, 0.9f, 0.7f, 0.75f * (1 - u));
            d.flare(to, (float) body * (2f - u), 1f, 0.9f, 0.75f, 0.5f * (1 - u) * (1 - u));
        }
    }

    /** A flat ring around {@code c} in the plane normal to {@code n}, fading outward. */
    private static void ringAround(Draw d, Vec3 c, Vec3 n, double r0, double r1,
                                   float r, float g, float b, float alpha) {
        // Thirty-six segments, with the outer edge at 20% alpha.
        Vec3[] uv = across(n);
        int m = 36;
        for (int i = 0; i < m; i++) {
            double t0 = i * Math.PI * 2 / m, t1 = (i + 1) * Math.PI * 2 / m;
            Vec3 e0 = uv[0].scale(Math.cos(t0)).add(uv[1].scale(Math.sin(t0)));
            Vec3 e1 = uv[0].scale(Math.cos(t1)).add(uv[1].scale(Math.sin(t1)));
            d.quad(c.add(e0.scale(r0)), c.add(e1.scale(r0)), c.add(e1.scale(r1)), c.add(e0.scale(r1)),
                    r, g, b, alpha, alpha * 0.2f);
        }
    }

    // -------------------------------------------------------------- rewrite

    /** Deterministic crack network, grown with {@code age}: (points, shown, width). */
    private record Crack(Vec3[] points, int shown, double width) {}

    /**
     * Rebuilt from hashes on every call, so voidPass and rewrite get identical cracks each frame.
     */
    private static List<Crack> rewriteCracks(PanoptesHazard h, float age) {
        List<Crack> out = new ArrayList<>();
        float at = h.p[1];
        double s = h.p[0];
        Vec3 c = new Vec3(h.x, h.y, h.z);
        int count = 20;
        // Overall progress toward p[1]; it widens every crack.
        float open = clamp01(age / Math.max(1, at));
        for (int i = 0; i < count; i++) {
            // Births run up to 85% of p[1]; with p[1] 40, crack 10 is born near 15.3.
            float born = at * 0.85f * (float) Math.pow(i / (double) count, 1.15);
            // Birth times grow with i, so the first unborn crack ends the loop.
            if (age < born) break;
            int seed = h.id * 41 + i * 7;
            // Six to nine steps.
            int steps = 6 + (int) (rand(seed, 0) * 4);
            Vec3[] pts = new Vec3[steps + 1];
            boolean inner = i % 4 == 3; // every fourth crack runs through the inside
            int face = (int) (rand(seed, 1) * 6) % 6;
            int ax = face >> 1;
            double sideSign = (face & 1) == 0 ? 1 : -1;
            Vec3 n = axis(ax);
            Vec3 u = axis((ax + 1) % 3), v = axis((ax + 2) % 3);
            // Starts within ±0.8 × s across the face.
            double pu = (rand(seed, 2) - 0.5) * 1.6 * s;
            double pv = (rand(seed, 3) - 0.5) * 1.6 * s;
            // Inner cracks start at a depth within ±0.6 × s; the others on the face plane.
            double depth = inner ? (rand(seed, 4) - 0.5) * 1.2 * s : sideSign * s;
            double heading = rand(seed, 5) * Math.PI * 2;
            pts[0] = c.add(n.scale(depth)).add(u.scale(pu)).add(v.scale(pv));
            for (int k = 1; k <= steps; k++) {
                // The heading zigzags, turning 0.5 to 1.2 rad and alternating direction each step.
                heading += ((k % 2 == 0 ? 1 : -1) * (0.5 + rand(seed, 10 + k) * 0.7));
                double len = s * (0.16 + 0.16 * rand(seed, 30 + k));
                // Clamped so points stay within the box.
                pu = Mth.clamp(pu + Math.cos(heading) * len, -s, s);
                pv = Mth.clamp(pv + Math.sin(heading) * len, -s, s);
                if (inner) depth = Mth.clamp(depth + (rand(seed, 50 + k) - 0.5) * len, -s, s);
                pts[k] = c.add(n.scale(depth)).add(u.scale(pu)).add(v.scale(pv));
            }
            // Each crack grows over eight ticks from its birth, always showing at least one
            // segment.
            float grow = clamp01((age - born) / 8f);
            int shown = Math.max(1, Math.round(grow * steps));
            // Width rises with overall progress and varies per crack.
            double width = (0.06 + 0.22 * open) * (0.6 + 0.8 * rand(seed, 6));
            out.add(new Crack(pts, shown, width));
        }
        return out;
    }

    private static void rewrite(Draw d, PanoptesHazard h, float age, float time) {
        if (age < 0) return;
        float at = h.p[1];
        double half = h.p[0];

        if (age < at + 6) {
            // Fades over six ticks after p[1].
            float after = age < at ? 1f : 1f - (age - at) / 6f;
            for (var c : rewriteCracks(h, age)) {
                for (int i = 0; i + 1 < c.points().length && i < c.shown(); i++) {
                    Vec3 a = c.points()[i], b = c.points()[i + 1];
                    // Bright flickering edges either side of each void crack.
                    Vec3 side = d.side(a, b);
                    if (side == null) continue;
                    float flick = 0.75f + 0.25f * Mth.sin(time * 1.3f + i + c.points().length);
                    // Edges sit 0.03 outside the void crack's half-width.
                    Vec3 o = side.scale(c.width() * 0.5 + 0.03);
                    d.line(a.add(o), b.add(o), 0.05f, 0.92f, 0.82f, 1f, 0.85f * flick * after);
                    d.line(a.subtract(o), b.subtract(o), 0.05f, 0.92f, 0.82f, 1f, 0.85f * flick * after);
                    // Soft violet margins outside the edges.
                    Vec3 far = side.scale(c.width() * 0.5 + 0.45);
                    d.quad(a.add(o), b.add(o), b.add(far), a.add(far), 0.6f, 0.4f, 1f, 0.3f * after, 0f);
                    d.quad(a.subtract(o), b.subtract(o), b.subtract(far), a.subtract(far), 0.6f, 0.4f, 1f, 0.3f * after, 0f);
                }
            }
        }

        if (age >= at && age < at + h.p[2]) {
            // Same half-size as the void box, so the edges fit it.
            double s = half * Math.min(1, (age - at) / 6.0) * Math.min(1, (at + h.p[2] - age) / 8.0);
            Vec3 c = new Vec3(h.x, h.y, h.z);
            float pulse = 0.7f + 0.3f * Mth.sin(time * 0.4f);
            int e = 0;
            // Twelve box edges, each in six jagged pieces.
            for (int i = 0; i < 8; i++) {
                for (int bit = 1; bit < 8; bit <<= 1) {
                    int j = i ^ bit;
                    if (j <= i) continue;
                    e++;
                    Vec3 a = c.add((i & 1) == 0 ? -s : s, (i & 2) == 0 ? -s : s, (i & 4) == 0 ? -s : s);
                    Vec3 b = c.add((j & 1) == 0 ? -s : s, (j & 2) == 0 ? -s : s, (j & 4) == 0 ? -s : s);
                    // Each box edge drawn jagged, in six pieces.
                    Vec3 prev = a;
                    for (int k = 1; k <= 6; k++) {
                        Vec3 p = a.lerp(b, k / 6.0);
                        if (k < 6) {
                            // Jag scales with the box, up to 1; only inner points move, so corners
                            // still meet.
                            double jag = 0.35 * (rand(h.id * 3 + e, k) - 0.5) * Math.min(1, s);
                            p = p.add(new Vec3(rand(h.id + e, k * 3) - 0.5, rand(h.id + e, k * 3 + 1) - 0.5,
                                    rand(h.id + e, k * 3 + 2) - 0.5).scale(jag * 2));
                        }
                        d.line(prev, p, 0.14f, 0.88f, 0.66f, 1f, 0.8f * pulse);
                        prev = p;
                    }
                }
            }
        }
    }

    /**
     * Outline of an axis-aligned cube: its twelve edges.
     */
    private static void cubeEdges(Draw d, double cx, double cy, double cz, double half,
                                  float r, float g, float b, float alpha, float width) {
        Vec3[] v = new Vec3[8];
        for (int i = 0; i < 8; i++)
            v[i] = new Vec3(cx + ((i & 1) == 0 ? -half : half), cy + ((i & 2) == 0 ? -half : half),
                    cz + ((i & 4) == 0 ? -half : half));
        for (int i = 0; i < 8; i++)
            for (int bit = 1; bit < 8; bit <<= 1) {
                int j = i ^ bit;
                if (j > i) d.line(v[i], v[j], width, r, g, b, alpha);
            }
    }

    // ----------------------------------------------------------------- fold

    private static void fold(Draw d, PanoptesHazard h, float age, float time) {
        // p[2] is the final radius, p[4] the window fraction and p[5] the yaw of the axes.
        if (age < 0) return;
        // Negative before the shell unfolds.
        double r = PanoptesHazard.unfoldRadius(h, age);
        double c = Math.cos(h.p[5]);
        double s = Math.sin(h.p[5]);
        Vec3 core = new Vec3(h.x, h.y, h.z);
        Vec3[] axes = { new Vec3(c, 0, s), new Vec3(0, 1, 0), new Vec3(-s, 0, c) };
        boolean name = h.p[7] > 0;
        float[] col = name ? new float[] { 1f, 0.86f, 0.6f } : new float[] { 0.84f, 0.72f, 1f };
        if (r < 0) {
            // Before it unfolds: a small shell pulsing at the core.
            float k = Mth.clamp(1f + (float) r / (h.p[3] * h.p[0]), 0f, 1f);
            // Beats faster as k grows.
            float beat = 0.8f + 0.2f * Mth.sin(age * (0.3f + k));
            // Shell half-size from 1.5 to 3.5.
            cubeShell(d, core, axes, 1.5 + 2.0 * k, h.p[4], col, 0.3f * k * beat);
            return;
        }
        // Nothing once past p[2].
        if (r > h.p[2]) return;
        float fade = 1f - (float) (r / h.p[2]);
        // At least 0.5 in size; alpha never drops below 0.08.
        cubeShell(d, core, axes, Math.max(0.5, r), h.p[4], col, 0.3f * fade + 0.08f);
    }

    /** A cube shell of half-size r with a square window of {@code r * window} in each face. */
    private static void cubeShell(Draw d, Vec3 c, Vec3[] axes, double r, double window, float[] col, float alpha) {
        // Half-width of each face's window.
        double w = r * window;
        // 1–4 cells per side, one per eight blocks of radius; r 20 gives 2.
        int cells = Math.max(1, Math.min(4, (int) (r / 8.0)));
        for (int f = 0; f < 3; f++) {
            Vec3 n = axes[f];
            Vec3 u = axes[(f + 1) % 3];
            Vec3 v = axes[(f + 2) % 3];
            for (int side = -1; side <= 1; side += 2) {
                Vec3 o = c.add(n.scale(side * r));
                // Four panes frame the window: full-height strips on the left and right, then the
                // middle strips below and above.
                pane(d, o, u, v, -r, -w, -r, r, col, alpha, cells);
                pane(d, o, u, v, w, r, -r, r, col, alpha, cells);
                pane(d, o, u, v, -w, w, -r, -w, col, alpha, cells);
                pane(d, o, u, v, -w, w, w, r, col, alpha, cells);
            }
        }
        // Edges drawn brighter than the panes.
        for (int i = 0; i < 8; i++) {
            for (int bit = 1; bit < 8; bit <<= 1) {
                int j = i ^ bit;
                if (j > i) {
                    d.line(shellCorner(c, axes, r, i), shellCorner(c, axes, r, j), 0.22f, 1f, 0.95f, 0.85f,
                            Math.min(1f, alpha * 1.8f));
                }
            }
        }
    }

    private static Vec3 shellCorner(Vec3 c, Vec3[] axes, double r, int i) {
        // Same corner bits as voidObox, on the turned axes.
        return c.add(axes[0].scale((i & 1) == 0 ? -r : r)).add(axes[1].scale((i & 2) == 0 ? -r : r))
                .add(axes[2].scale((i & 4) == 0 ? -r : r));
    }

    /** A rectangle on a face, split into cells × cells quads. */
    private static void pane(Draw d, Vec3 o, Vec3 u, Vec3 v, double u0, double u1, double v0, double v1,
                             float[] col, float alpha, int cells) {
        // Splitting into cells gives big faces more vertices, so the per-vertex near fade can vary
        // across them.
        for (int i = 0; i < cells; i++) {
            double ua = Mth.lerp(i / (double) cells, u0, u1);
            double ub = Mth.lerp((i + 1) / (double) cells, u0, u1);
            for (int j = 0; j < cells; j++) {
                double va = Mth.lerp(j / (double) cells, v0, v1);
                double vb = Mth.lerp((j + 1) / (double) cells, v0, v1);
                d.quad(o.add(u.scale(ua)).add(v.scale(va)), o.add(u.scale(ub)).add(v.scale(va)),
                        o.add(u.scale(ub)).add(v.scale(vb)), o.add(u.scale(ua)).add(v.scale(vb)),
                        col[0], col[1], col[2], alpha, alpha);
            }
        }
    }

    // ------------------------------------------------------------- summon

    private static void summon(Draw d, PanoptesHazard h, float age, float time) {
        // p[0] is the radius and p[1] the summon tick.
        if (age < 0) return;
        float at = h.p[1];
        Vec3 c = new Vec3(h.x, h.y, h.z);
        if (age < at) {
            // A circle filling in, with rising bars, while the summon winds up.
            float k = Mth.clamp(age / at, 0f, 1f);
            // Rim at the full radius, brightening as it winds up.
            d.ring(c.x, c.y + 0.07, c.z, h.p[0] - 0.15, h.p[0], 1f, 0.82f, 0.4f, 0.4f + 0.5f * k, 24);
            // Filled disc growing to full radius.
            d.ring(c.x, c.y + 0.06, c.z, 0, h.p[0] * k, 1f, 0.8f, 0.4f, 0.25f, 24);
            // Six bars turning at 70% radius, rising to 3 blocks.
            for (int i = 0; i < 6; i++) {
                double a = i * Math.PI / 3 + time * 0.05;
                Vec3 p = c.add(Math.sin(a) * h.p[0] * 0.7, 0, Math.cos(a) * h.p[0] * 0.7);
                d.line(p, p.add(0, 3.0 * k, 0), 0.12f, 1f, 0.85f, 0.5f, 0.6f * k);
            }
        } else if (age < at + 6) {
            // A six-tick flash after the summon.
            float f = 1f - (age - at) / 6f;
            d.flare(c.add(0, 1.2, 0), 3f, 1f, 0.9f, 0.6f, f);
        }
    }

    // ---------------------------------------------------------------- eyes

    /** Beam origin: the eye entity's centre if it is loaded, else the position in the hazard. */
    private static Vec3 eyeFrom(PanoptesHazard h) {
        // h.m0 is the eye's entity id; the centre is interpolated with this frame's partial tick.
        if (groundLevel != null && groundLevel.getEntity((int) h.m0) instanceof PanoptesOculusEntity eye)
            return eye.getPosition(partial).add(0, eye.getBbHeight() * 0.5, 0);
        return new Vec3(h.p[4], h.p[5], h.p[6]);
    }

    /**
     * p[0] is the lock, p[1] the fire tick, p[2] how long it fires and p[3] the beam radius.
     */
    private static void eyeBeam(Draw d, PanoptesHazard h, float age, float time) {
        if (age < 0) return;
        Vec3 from = eyeFrom(h);
        Vec3 point = new Vec3(h.x, h.y, h.z);
        Vec3 dir = point.subtract(from);
        // No direction when the eye sits on the target.
        if (dir.lengthSqr() < 1e-6) return;
        // The beam runs on 72 blocks past the target point.
        Vec3 end = from.add(dir.normalize().scale(dir.length() + PanoptesHazard.EYE_BEAM_REACH));
        float lock = h.p[0];
        float fire = h.p[1];
        float fireTicks = h.p[2];
        if (age < fire) {
            // Windup: the eye glows and gathers motes, and the target point glows.
            float k = clamp01(age / Math.max(1, lock));
            // held ramps from the lock to firing.
            float held = age < lock ? 0f : clamp01((age - lock) / Math.max(1, fire - lock));
            d.flare(from, 0.7f + 1.1f * k + 0.6f * held, 0.85f, 0.62f, 1f, 0.25f + 0.35f * k);
            gather(d, from, h.id * 5 + 1, 10, 4.0, 0.1f, 0.85f, 0.7f, 1f, 0.6f * k, time, 0.06f);
            // The target glow shrinks slightly while held.
            d.flare(point, 1.2f + 0.8f * k - 0.4f * held, 0.75f, 0.5f, 1f, 0.08f + 0.2f * k + 0.15f * held);
            // A pool on the ground at the target, stretched along the beam.
            if (!xray) {
                // Ground within sixteen blocks under the target.
                double g = groundAt(point.x, point.z, point.y + 0.5, 16);
                if (!Double.isNaN(g)) {
                    Vec3 flat = new Vec3(dir.x, 0, dir.z);
                    double run = flat.length();
                    // Horizontal direction of the beam; +x when the beam is vertical.
                    double sx = run > 1e-3 ? flat.x / run : 1, sz = run > 1e-3 ? flat.z / run : 0;
                    // Horizontal run over the eye's height above ground, clamped 1–2.2; 30 across
                    // and 20 down gives 1.5.
                    double stretch = Mth.clamp(run / Math.max(1, from.y - g), 1.0, 2.2);
                    // Radius grows from 1.5 to 2.8 over the lock, then shrinks by up to 0.5 while
                    // held.
                    double rad = 1.5 + 1.3 * k - 0.5 * held;
                    // Dimmer the higher the target is above the ground.
                    double far = Mth.clamp(point.y - g, 0.0, 8.0) / 8;
                    // Extent covers the stretched radius plus half a block.
                    drape(d, point.x, point.z, point.y + 0.5, 16, rad * stretch + 0.5, 0.5,
                            pool(point.x, point.z, rad, sx, sz, stretch),
                            0.72f, 0.48f, 1f, (0.12f + 0.33f * k + 0.2f * held) * (float) (1 - 0.6 * far), false);
                }
            }
            return;
        }
        // Fires for p[2] ticks, then fades over six.
        if (age < fire + fireTicks + 6) {
            float k = age < fire + fireTicks ? 1f : 1f - (age - fire - fireTicks) / 6f;
            beam(d, from, end, h.p[3], 0.62f, 0.36f, 1f, k, time);
            d.flare(from, 2.5f, 1f, 0.97f, 0.92f, k);
        }
    }

    // ----------------------------------------------------------------- body

    /** One camera-facing textured quad, fullbright, drawn and flushed at once. */
    private static void body(MultiBufferSource.BufferSource buffers, Draw d, ResourceLocation texture,
                             Vec3 at, float size, float u0, float v0, float u1, float v1, float bright) {
        // Render type per texture; the batch is flushed at the end, so each billboard draws alone.
        VertexConsumer c = buffers.getBuffer(DivinityRenderTypes.eyes(texture));
        Vec3 l = d.left.scale(size * 0.5);
        Vec3 u = d.up.scale(size * 0.5);
        // Corners in order bottom-left, bottom-right, top-right, top-left as seen; u0 maps to the
        // left edge.
        Vec3 p0 = d.rel(at.add(l).subtract(u));
        Vec3 p1 = d.rel(at.subtract(l).subtract(u));
        Vec3 p2 = d.rel(at.subtract(l).add(u));
        Vec3 p3 = d.rel(at.add(l).add(u));
        // Brightness goes in the vertex colour, with a fixed packed light value and an upward
        // normal.
        vertexTex(c, p0, u0, v1, bright);
        vertexTex(c, p1, u1, v1, bright);
        vertexTex(c, p2, u1, v0, bright);
        vertexTex(c, p3, u0, v0, bright);
        buffers.endBatch(DivinityRenderTypes.eyes(texture));
    }

    private static void vertexTex(VertexConsumer c, Vec3 p, float u, float v, float bright) {
        c.addVertex((float) p.x, (float) p.y, (float) p.z)
                .setColor(bright, bright, bright, 1f).setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(0, 1, 0);
    }

    /** The moon billboard, and in mode 3 the sun sliding in behind it. */
    private static void moonBody(MultiBufferSource.BufferSource buffers, Draw d, PanoptesHazard h, float age) {
        if (age < 0) return;
        int mode = (int) h.p[0];
        int phase = moonPhase(h);
        Vec3 moon = moonPosition(h, age);
        float size = moonSize(h, age);
        // Cell column is phase mod 4 and row phase / 4; phase 6 gives u0 0.5 and v0 0.5.
        float u0 = (phase % 4) / 4f, v0 = (phase / 4) / 2f;

        float bright = moonBright(h, age);
        if (bright > 0.01f) {
            body(buffers, d, MOON, moon, size, u0, v0, u0 + 0.25f, v0 + 0.5f, bright);
        }

        // Eclipse: the sun slides in behind the moon.
        if (mode == 3) {
            float t = Mth.clamp(age / 34f, 0f, 1f);
            // The sun starts 30 blocks to the camera's left and 6 up, reaching the moon's centre
            // after 34 ticks.
            Vec3 sun = moon.add(d.left.scale(30.0 * (1 - t))).add(d.up.scale(6.0 * (1 - t)));
            // Fixed size 26 at full brightness.
            body(buffers, d, SUN, sun, 26f, 0f, 0f, 1f, 1f, 1f);
        }
    }
}
