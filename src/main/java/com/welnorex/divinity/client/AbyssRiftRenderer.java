package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.DivineAltarBlockEntity;
import com.welnorex.divinity.client.DivineFxGeo.Rgba;
import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.ritual.altar.AbyssRift;
import com.welnorex.divinity.ritual.altar.AltarPhases;
import com.welnorex.divinity.ritual.altar.AltarSanctuary;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Vector3f;

/**
 * Client renderer for the Divine Altar's abyss rift. Each frame it draws, per visible rift, four
 * passes: the void (end-portal layer), a darkening shade around the horizon, real blocks pulled
 * into the rift as debris, and an additive light pass for everything that glows.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class AbyssRiftRenderer {

    /** Translucent position-colour triangles, no culling, colour writes only. */
    private static final RenderType SHADE = ShaderPackFx.effect(RenderType.create(
            "divinity_abyss_rift_shade", DefaultVertexFormat.POSITION_COLOR,
            VertexFormat.Mode.TRIANGLES, 4096, false, false,
            RenderType.CompositeState.builder()
                    .setShaderState(RenderStateShard.POSITION_COLOR_SHADER)
                    .setTransparencyState(RenderStateShard.TRANSLUCENT_TRANSPARENCY)
                    .setCullState(RenderStateShard.NO_CULL)
                    .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                    .createCompositeState(false)));

    private static final Rgba WHITE = new Rgba(1f, 1f, 1f, 1f);
    private static final Rgba HOT = Rgba.rgb(0xF6F0FF, 1f);
    private static final Rgba PINK = Rgba.rgb(0xFF7AD9, 1f);
    private static final Rgba ICE = Rgba.rgb(0xBFD9FF, 1f);
    private static final Rgba DEEP = Rgba.rgb(0x3A0E7A, 1f);
    private static final Rgba BLACK = new Rgba(0f, 0f, 0f, 1f);
    private static final Vec3 UP = new Vec3(0, 1, 0);

    /** Rifts farther than this from the camera are not drawn at all. */
    private static final double FX_DISTANCE = 480.0;
    /** Segments along the slit outline. */
    private static final int SLIT_SEGMENTS = 18;
    /** Motes spiralling into the rift. */
    private static final int MOTES = 150;
    /** Star arcs orbiting behind the hole. */
    private static final int STAR_ARCS = 48;

    /**
     * The most surface blocks kept as debris; the area may yield fewer.
     */
    private static final int DEBRIS = 30;
    /** Polygon shards falling into the horizon. */
    private static final int SHARDS = 40;

    /** Structure is rolled once per (altar, sighting): it must not re-roll every frame, but a fresh
     *  anomaly must not inherit the last one's cracks. */
    private static final Map<Long, Shape> SHAPES = new HashMap<>();

    /** Per-frame snapshot of one rift: its timeline values, colours and a camera-facing basis
     *  (u, w in the face plane, n toward the camera). */
    private record View(DivineAltarBlockEntity altar, Vec3 eye, Vec3 origin, double e, int d,
            double turn, double horizon, float presence, float pull, float disk,
            double diskScale, float collapse, float slit, float cracks, double implosion,
            Rgba theme, Vec3 u, Vec3 w, Vec3 n, Vec3 camera, double s) {
        /**
         * Maps face coordinates to the world plane through the eye, along u and w.
         */
        Vec3 face(double x, double y) {
            return eye.add(u.scale(x)).add(w.scale(y));
        }
    }

    /** A fixed-seed fracture path, in face coordinates. */
    private record Crack(double[] x, double[] y, double birth, double width) {}

    /** A falling pane, in face coordinates: a polygon around its own centre plus how it flies and
     *  when it formed. Animation is a pure function of these and the clock, so nothing about a
     *  shard is ever rolled per frame. */
    private record Shard(double angle, double r0, double depth, double[] x, double[] y,
            double spin, double phase, double cycle, double birth) {}

    /** Frame-independent structure for one rift. */
    private record Shape(double slitAngle, double slitHalf, double[] jag, List<Crack> cracks,
            BlockState[] debris, List<Crack> web, List<Shard> shards) {}

    // ── Entry ──

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage; without this check the rift would be drawn several times
        // each frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) { return; }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        if (level == null) { return; }

        float pt = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        Camera cam = mc.gameRenderer.getMainCamera();
        Vec3 camera = cam.getPosition();
        // Time is in fractional ticks, so e and everything derived from it moves smoothly between
        // ticks.
        double now = level.getGameTime() + pt;

        // Collect the visible rifts in this level within range.
        List<View> views = new ArrayList<>();
        for (DivineAltarBlockEntity a : AltarSky.altars()) {
            if (a.getLevel() != level || !a.hasRift()) { continue; }
            double e = now - a.getRiftAt();
            if (!AbyssRift.visible(e, a.getRiftTicks())) { continue; }

            // Where the rift is drawn in the world, interpolated for the partial tick.
            Vec3 eye = SableCompat.toWorldDrawn(level,
                    AbyssRift.center(a.getBlockPos(), a.getRiftHeight()), pt);
            // The distance is compared squared to avoid a square root: 480 squared is 230400.
            if (eye.distanceToSqr(camera) > FX_DISTANCE * FX_DISTANCE) { continue; }

            views.add(view(a, eye, e, camera));
        }
        if (views.isEmpty()) { return; }

        Vector3f leftF = cam.getLeftVector();
        Vector3f upF = cam.getUpVector();
        Vec3 left = new Vec3(leftF.x(), leftF.y(), leftF.z());
        Vec3 up = new Vec3(upF.x(), upF.y(), upF.z());

        MultiBufferSource.BufferSource buffers = mc.renderBuffers().bufferSource();

        // ── Pass 1 · VOID.  Shards, slit and horizon disc on the end-portal layer ──

        VoidGeo vg = new VoidGeo(buffers.getBuffer(DivinityRenderTypes.endPortal()), camera);
        for (View v : views) { renderVoid(vg, v, shape(v.altar(), level)); }
        // Each pass is flushed before the next starts. The void is down before the shade darkens
        // over it, and the glow is composited last, over the debris.
        buffers.endBatch(DivinityRenderTypes.endPortal());

        // ── Pass 2 · SHADE.  Dark falloff around the horizon ──

        DivineFxGeo shade = new DivineFxGeo(buffers.getBuffer(SHADE), camera, left, up);
        for (View v : views) { renderShadow(shade, v); }
        buffers.endBatch(SHADE);

        // ── Pass 3 · DEBRIS.  The one layer that submits block models rather than quads ──

        PoseStack poseStack = new PoseStack();

        boolean any = false;
        // A plain |= on booleans does not short-circuit, so every view still renders. Rewriting
        // this as any || renderDebris(...) would skip all rifts after the first one that draws.
        for (View v : views) { any |= renderDebris(poseStack, buffers, v, shape(v.altar(), level), camera); }
        // Block models go to whatever render types their blocks use, so the no-argument endBatch
        // flushes them all. It is skipped when nothing was submitted.
        if (any) { buffers.endBatch(); }

        // ── Pass 4 · LIGHT ──

        DivineFxGeo g = new DivineFxGeo(buffers.getBuffer(DivinityRenderTypes.rays()), camera, left, up);
        for (View v : views) { renderLight(g, v, shape(v.altar(), level)); }
        buffers.endBatch(DivinityRenderTypes.rays());
    }

    private static View view(DivineAltarBlockEntity a, Vec3 eye, double e, Vec3 camera) {
        int d = a.getRiftTicks();
        // Orthonormal basis in the plane facing the camera.
        Vec3 n = camera.subtract(eye);
        // With the camera on the eye the direction is undefined, so a fixed downward normal is
        // used instead of normalizing a zero vector.
        n = n.lengthSqr() < 1.0e-6 ? new Vec3(0, -1, 0) : n.normalize();
        // The reference axis is chosen away from n, so the projection below cannot shrink toward
        // zero length.
        Vec3 ref = Math.abs(n.x) < 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1);
        // u is ref with its n component removed, so it is perpendicular to n. w = n × u then
        // completes the basis.
        Vec3 u = ref.subtract(n.scale(ref.dot(n))).normalize();
        Vec3 w = n.cross(u).normalize();

        // Overall size factor from the rift height.
        double s = AbyssRift.scale(a.getRiftHeight());

        // Corner of the altar block below the rift.
        Vec3 corner = eye.subtract(0.5, a.getRiftHeight() + 0.5, 0.5);

        return new View(a, eye, corner, e, d,
                AbyssRift.turn(e, d),
                AbyssRift.horizon(e, d) * s,
                AbyssRift.presence(e, d),
                AbyssRift.pull(e, d),
                AbyssRift.disk(e, d),
                AbyssRift.diskScale(e, d) * s,
                AbyssRift.collapse(e, d),
                AbyssRift.slit(e, d),
                AbyssRift.cracks(e),
                AbyssRift.implosion(e, d),
                Rgba.rgb(a.getCompletedColor(), 1f),
                u, w, n, camera, s);
    }

    private static Shape shape(DivineAltarBlockEntity a, ClientLevel level) {
        // Seeded by this sighting, so the cracks hold still while you watch them and differ the
        // next time the rift opens.
        long key = a.getBlockPos().asLong() * 31L + a.getRiftAt();
        Shape s = SHAPES.get(key);
        if (s == null) {
            // Clearing does not disturb a live rift. Its shape is rebuilt from the same seed, so
            // slit, cracks, web and shards come back identical; only the debris can differ, since
            // it reads the blocks as they stand now. The cap keeps old sightings from piling up.
            if (SHAPES.size() > 16) { SHAPES.clear(); }
            s = build(key, a, level);
            SHAPES.put(key, s);
        }
        return s;
    }

    private static Shape build(long key, DivineAltarBlockEntity altar, ClientLevel level) {
        RandomSource r = RandomSource.create(key ^ 0x5deece66dL);
        double sc = AbyssRift.scale(altar.getRiftHeight());

        // Slit: a roughly straight gash with a jagged outline from a damped random walk.
        double slitAngle = r.nextDouble() * Math.PI;
        double slitHalf = (16.0 + r.nextDouble() * 5.0) * sc;
        double[] jag = new double[SLIT_SEGMENTS + 1];
        double walk = 0;
        for (int i = 1; i < SLIT_SEGMENTS; i++) {
            // Halving each step keeps the walk bounded. Each step adds at most 1.2 either way, so
            // |walk| never exceeds 2.4.
            walk = walk * 0.5 + (r.nextDouble() - 0.5) * 2.4;
            // jag[0] and jag[SLIT_SEGMENTS] stay at zero, and the sine is zero there too, so both
            // ends of the slit sit on its axis.
            jag[i] = walk * Math.sin(Math.PI * i / SLIT_SEGMENTS) * sc;
        }

        // Cracks: every third starts on a circle around the eye and runs roughly outward, the rest
        // start along the slit and run across it. Each forks once partway along.
        List<Crack> cracks = new ArrayList<>();
        double ca = Math.cos(slitAngle);
        double sa = Math.sin(slitAngle);
        // There are 13 primary cracks, each with one fork, for 26 in all. k = 0, 3, 6, 9 and 12
        // give the five radial ones.
        int n = 13;
        for (int k = 0; k < n; k++) {
            double x0, y0, ang;
            if (k % 3 == 0) {
                double a = r.nextDouble() * Math.PI * 2;
                x0 = Math.cos(a) * 5.6 * sc;
                y0 = Math.sin(a) * 5.6 * sc;
                ang = a + (r.nextDouble() - 0.5) * 0.5;
            } else {
                // Starts fall within ±0.8 of the half-length, so cracks leave from inside the slit
                // rather than from its tips.
                double span = (r.nextDouble() * 1.6 - 0.8) * slitHalf;
                x0 = ca * span;
                y0 = sa * span;
                ang = slitAngle + Math.PI / 2 * (r.nextBoolean() ? 1 : -1) + (r.nextDouble() - 0.5) * 1.1;
            }
            double len = (10.0 + r.nextDouble() * 26.0) * sc;
            // Births stagger with k. The first appears around 6 to 12 ticks, the last (k = 12)
            // around 32.4 to 38.4, so the cracks open in sequence.
            double born = 6.0 + k * 2.2 + r.nextDouble() * 6.0;
            Crack c = crack(r, x0, y0, ang, len, 7, born, (0.12 + r.nextDouble() * 0.10) * sc);
            cracks.add(c);
            // Fork off a point partway along.
            int ft = 2 + r.nextInt(3);
            double fa = ang + (r.nextBoolean() ? 1 : -1) * (0.5 + r.nextDouble() * 0.6);
            cracks.add(crack(r, c.x()[ft], c.y()[ft], fa, len * (0.3 + r.nextDouble() * 0.3),
                    4, born + 5.0 + r.nextDouble() * 5.0, c.width() * 0.6));
        }

        // Debris: the surface blocks around the altar, so the shrapnel is made of the surroundings.
        List<BlockState> found = new ArrayList<>();
        BlockPos ap = BlockPos.containing(SableCompat.toWorld(level, Vec3.atCenterOf(altar.getBlockPos())));
        int radius = altar.getRiftRadius();
        // At most 90 columns are probed, and the search stops at DEBRIS hits. The array can
        // therefore be shorter than DEBRIS or empty; renderDebris handles the empty case.
        for (int i = 0; i < 90 && found.size() < DEBRIS; i++) {
            // Sunflower spiral: columns spread evenly over the disc.
            double fr = Math.sqrt((i + 0.5) / 90.0) * radius * 0.85;
            double gt = i * 2.39996323;
            int bx = Mth.floor(ap.getX() + 0.5 + Math.cos(gt) * fr);
            int bz = Mth.floor(ap.getZ() + 0.5 + Math.sin(gt) * fr);
            // Columns in unloaded chunks are skipped rather than read.
            if (!level.hasChunkAt(new BlockPos(bx, ap.getY(), bz))) { continue; }
            // WORLD_SURFACE gives the height just above the top non-air block, so minus one is
            // that block itself.
            BlockPos p = new BlockPos(bx, level.getHeight(Heightmap.Types.WORLD_SURFACE, bx, bz) - 1, bz);
            BlockState bs = level.getBlockState(p);
            // Only full, opaque model blocks qualify. Anything holding fluid, waterlogged blocks
            // included, is skipped.
            if (bs.isAir() || !bs.getFluidState().isEmpty()
                    || bs.getRenderShape() != RenderShape.MODEL || !bs.isSolidRender(level, p)) {
                continue;
            }
            found.add(bs);
        }

        // Web: broken concentric rings around the eye, split into arcs at random points.
        List<Crack> web = new ArrayList<>();
        double[] webRings = {2.2, 3.4, 4.9, 6.6};
        for (int wr = 0; wr < webRings.length; wr++) {
            // Rings get 22, 28, 34 and 40 steps. The loop runs to cnt inclusive, so the last point
            // returns to the starting angle and closes the ring.
            int cnt = 22 + wr * 6;
            double rad = webRings[wr] * 5.6 * sc;
            double offset = r.nextDouble() * Math.PI * 2;
            int runLen = 0;
            List<double[]> pts = new ArrayList<>();
            for (int i = 0; i <= cnt; i++) {
                double ang = offset + Math.PI * 2 * i / cnt;
                double rr2 = rad * (0.9 + 0.2 * r.nextDouble());
                pts.add(new double[]{Math.cos(ang) * rr2, Math.sin(ang) * rr2});
                // runLen is incremented before the test, so the first three points of an arc
                // always continue. From the fourth on, each point ends the arc with a 22% chance,
                // and the last point always ends it.
                if ((++runLen <= 3 || r.nextFloat() >= 0.22f) && i != cnt) { continue; }
                // A run holding a single point makes no line, so it is dropped.
                if (pts.size() > 1) {
                    double[] x = new double[pts.size()];
                    double[] y = new double[pts.size()];
                    for (int j = 0; j < pts.size(); j++) { x[j] = pts.get(j)[0]; y[j] = pts.get(j)[1]; }
                    web.add(new Crack(x, y, 24.0 + wr * 9.0 + r.nextDouble() * 8.0,
                            (0.16 + 0.08 * r.nextDouble()) * sc));
                }
                pts = new ArrayList<>();
                // The next arc starts on the point that closed this one, so neighbouring arcs join
                // unless the gap below fires.
                pts.add(new double[]{Math.cos(ang) * rr2, Math.sin(ang) * rr2});
                runLen = 0;
                // Probabilistic gap: skip a point before the next arc starts.
                if (r.nextFloat() < 0.5f && i < cnt) {
                    // Advancing i here consumes the next angle, leaving one step of the ring
                    // empty. The new arc starts at exactly rad, without the radial jitter.
                    double ang2 = offset + Math.PI * 2 * (++i) / cnt;
                    pts.clear();
                    pts.add(new double[]{Math.cos(ang2) * rad, Math.sin(ang2) * rad});
                }
            }
        }

        // Shards: small irregular polygons (3 to 5 corners) scattered around the eye.
        List<Shard> shards = new ArrayList<>();
        for (int k = 0; k < SHARDS; k++) {
            int vn = 3 + r.nextInt(3);
            // Sizes span 0.8 to 3.2 times the scale, and the power 1.6 biases the roll toward
            // small shards.
            double sz = (0.8 + 2.4 * Math.pow(r.nextDouble(), 1.6)) * sc;
            double[] vx = new double[vn];
            double[] vy = new double[vn];
            double s0 = r.nextDouble() * Math.PI * 2;
            for (int i = 0; i < vn; i++) {
                double ang = s0 + Math.PI * 2 * (i + 0.35 * r.nextDouble()) / vn;
                double rr = sz * (0.55 + 0.45 * r.nextDouble());
                vx[i] = Math.cos(ang) * rr;
                vy[i] = Math.sin(ang) * rr;
            }
            // The square root spreads starting distances evenly by area, between 1.9 and 6.5 times
            // 5.6 times the scale.
            double dist = (1.9 + 4.6 * Math.sqrt(r.nextDouble())) * 5.6 * sc;
            // The remaining rolls: vertical offset within ±4 scaled blocks, spin within ±0.03 per
            // turn unit, a cycle of 160 to 380, and a birth of 30 to 100 ticks.
            shards.add(new Shard(r.nextDouble() * Math.PI * 2, dist,
                    (r.nextDouble() - 0.5) * 8.0 * sc, vx, vy,
                    (r.nextDouble() - 0.5) * 0.06, r.nextDouble(),
                    160.0 + r.nextDouble() * 220.0,
                    30.0 + r.nextDouble() * 70.0));
        }

        return new Shape(slitAngle, slitHalf, jag, cracks, found.toArray(new BlockState[0]), web, shards);
    }

    private static Crack crack(RandomSource r, double x0, double y0, double ang,
                               double len, int segs, double born, double width) {
        double[] x = new double[segs + 1];
        double[] y = new double[segs + 1];
        x[0] = x0;
        y[0] = y0;
        double step = len / segs;
        double a = ang;
        for (int i = 1; i <= segs; i++) {
            a += (r.nextDouble() - 0.5) * 0.9; // meander
            double st = step * (0.7 + r.nextDouble() * 0.6);
            x[i] = x[i - 1] + Math.cos(a) * st;
            y[i] = y[i - 1] + Math.sin(a) * st;
            a = a * 0.7 + ang * 0.3; // ...but pull back toward the original heading
        }
        return new Crack(x, y, born, width);
    }

    // ── VOID stage ──

    /** Writes position-only vertices, camera-relative, into the {@link DivinityRenderTypes#endPortal}
     *  buffer. */
    private static final class VoidGeo {
        private final VertexConsumer c;
        private final Vec3 camera;

        VoidGeo(VertexConsumer consumer, Vec3 camera) {
            this.c = consumer;
            this.camera = camera;
        }

        private void v(Vec3 p) {
            // The camera is subtracted in double precision before the float cast, so vertices stay
            // precise far from the world origin.
            c.addVertex((float) (p.x - camera.x), (float) (p.y - camera.y), (float) (p.z - camera.z));
        }

        /** Double-sided: each quad is written in both windings. */
        void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d) {
            v(a); v(b); v(c); v(d);
            // The reversed copy makes every face visible from both sides, whatever culling the
            // layer applies.
            v(d); v(c); v(b); v(a);
        }
    }

    /** Receives each live shard with its world-space corners and its alpha. */
    private interface ShardVisitor { void visit(Shard s, Vec3[] p, float k); }

    /** The void: shard polygons, the open slit and the horizon disc. */
    private static void renderVoid(VoidGeo vg, View v, Shape s) {
        forEachShard(v, s, (shard, p, k) -> {
            // Repeating the last corner folds each quad into a triangle, so the polygon is drawn
            // as a fan from corner 0.
            for (int i = 1; i + 1 < p.length; i++) { vg.quad(p[0], p[i], p[i + 1], p[i + 1]); }
        });
        if (v.slit() > 0f) {
            // One quad per segment between the two slit edges.
            Vec3[][] edges = slitEdges(v, s);
            for (int i = 0; i < SLIT_SEGMENTS; i++) {
                vg.quad(edges[0][i], edges[0][i + 1], edges[1][i + 1], edges[1][i]);
            }
        }
        // The horizon disc, breathing slightly.
        double r = v.horizon() * (1.0 + 0.025 * Math.sin(v.e() * 0.45));
        if (r > 0.02) {
            int segs = 48;
            for (int i = 0; i < segs; i++) {
                double a0 = Math.PI * 2 * i / segs;
                double a1 = Math.PI * 2 * (i + 1) / segs;
                Vec3 p0 = v.face(Math.cos(a0) * r, Math.sin(a0) * r);
                Vec3 p1 = v.face(Math.cos(a1) * r, Math.sin(a1) * r);
                // As with the shards, the repeated p1 makes each quad a triangle of the fan.
                vg.quad(v.eye(), p0, p1, p1); // fan from the eye
            }
        }
    }

    /** Both edges of the slit in world space: [0] one side, [1] the other, one point per segment
     *  boundary. The opening tapers shut at both ends. */
    private static Vec3[][] slitEdges(View v, Shape s) {
        Vec3[][] edges = new Vec3[2][SLIT_SEGMENTS + 1];
        double ca = Math.cos(s.slitAngle());
        double sa = Math.sin(s.slitAngle());
        double maxW = 2.8 * v.slit() * v.s(); // half-opening at full breath
        for (int i = 0; i <= SLIT_SEGMENTS; i++) {
            double t = -1.0 + 2.0 * i / SLIT_SEGMENTS;      // along-axis parameter
            double along = t * s.slitHalf();
            double perp = s.jag()[i];
            // The exponent 0.7 keeps the opening fuller toward the ends than a plain sine would.
            // The second factor makes it flutter between 85% and 100% over time.
            double half = maxW * Math.pow(Math.sin(Math.PI * i / SLIT_SEGMENTS), 0.7)
                    * (0.85 + 0.15 * Math.sin(v.e() * 0.3 + i * 1.7)); // half-opening: ends taper shut
            // Rotate from slit-local into face coordinates.
            double cxp = ca * along - sa * perp;
            double cyp = sa * along + ca * perp;
            // Both edges are offset along the slit's normal (-sa, ca), one each way, so the gap
            // between them is twice half.
            edges[0][i] = v.face(cxp - sa * half, cyp + ca * half);
            edges[1][i] = v.face(cxp + sa * half, cyp - ca * half);
        }
        return edges;
    }

    // ── SHADE stage: dense at the core, fading outward ──

    private static void renderShadow(DivineFxGeo g, View v) {
        double R = v.horizon();
        if (R <= 0.02) { return; }
        // The core sits just in front of the face plane, toward the camera.
        Vec3 core = v.eye().add(v.n().scale(0.02));
        int segs = 48;
        // Band radii as multiples of the horizon radius, with the alpha at each.
        double[] prof = {0.0, 0.55, 0.82, 1.0, 1.25, 1.9};
        // These alphas pair with prof. The shade is nearly opaque inside, thins to 0.12 at the
        // horizon, rises to 0.42 at 1.25 R and is gone by 1.9 R, leaving a dark collar around the
        // hole. Each band blends linearly between its inner and outer value.
        float[] aMul = {0.97f, 0.90f, 0.55f, 0.12f, 0.42f, 0.00f};
        for (int bnd = 0; bnd + 1 < prof.length; bnd++) {
            double rIn = prof[bnd] * R;
            double rOut = prof[bnd + 1] * R;
            Rgba kIn = BLACK.alpha(aMul[bnd] * v.presence());
            Rgba kOut = BLACK.alpha(aMul[bnd + 1] * v.presence());
            for (int i = 0; i < segs; i++) {
                double a0 = Math.PI * 2 * i / segs;
                double a1 = Math.PI * 2 * (i + 1) / segs;
                Vec3 d0 = v.u().scale(Math.cos(a0)).add(v.w().scale(Math.sin(a0)));
                Vec3 d1 = v.u().scale(Math.cos(a1)).add(v.w().scale(Math.sin(a1)));
                g.quad(core.add(d0.scale(rIn)), core.add(d0.scale(rOut)),
                        core.add(d1.scale(rOut)), core.add(d1.scale(rIn)),
                        kIn, kOut, kOut, kIn);
            }
        }

        // A wide, faint dark disc set back behind the eye.
        g.disc(v.eye().add(v.n().scale(-6.0 * v.s())), v.n(), 48.0 * v.s() * v.presence(),
                DEEP.mix(BLACK, 0.6f).alpha(0.35f * v.presence()), BLACK.alpha(0f), 48);
    }

    // ── DEBRIS stage ──

    /**
     * Real block models from the surroundings, tumbling as they spiral into the rift. Returns
     * whether anything was submitted.
     */
    private static boolean renderDebris(PoseStack poseStack, MultiBufferSource buffers, View v,
                                        Shape s, Vec3 camera) {
        // The fade-in below starts at pull 0.05, so at or under that value every block would have
        // zero size anyway.
        if (v.pull() <= 0.05f || s.debris().length == 0) { return false; }

        BlockRenderDispatcher disp = Minecraft.getInstance().getBlockRenderer();
        // Block light is 13 and sky light 15 for every block, so debris stays lit whatever the
        // surroundings.
        int light = LightTexture.pack(13, 15); // fixed bright light

        boolean drawn = false;
        double floor = v.origin().y + 0.4;
        float on = AbyssRift.smooth(0.05, 0.4, v.pull());
        for (int i = 0; i < s.debris().length; i++) {
            // Rates of 0.0032 to 0.0066 per tick give each block one fall every 150 to 310 ticks
            // or so. The hashed offset staggers the falls.
            double cycle = 0.0032 + 0.0034 * hash(i, 31);
            double u = frac(hash(i, 32) + v.e() * cycle);

            double depth = 5.0 + (v.altar().getRiftRadius() * 0.8 - 5.0) * Math.sqrt(hash(i, 33));
            double a0 = hash(i, 34) * Math.PI * 2;
            Vec3 p = spiral(v, floor, depth, a0, 2.2, u);

            double size = (0.28 + 0.42 * hash(i, 35)) * on
                    * AbyssRift.smooth(0.0, 0.06, u) * (1.0 - AbyssRift.smooth(0.8, 1.0, u));
            if (size <= 0.01) { continue; }

            poseStack.pushPose();
            poseStack.translate(p.x - camera.x, p.y - camera.y, p.z - camera.z);
            Vector3f axis = new Vector3f((float) (hash(i, 36) - 0.5), (float) (hash(i, 37) - 0.5),
                    (float) (hash(i, 38) - 0.5));
            // A near-zero axis cannot be normalized, so it falls back to straight up.
            if (axis.lengthSquared() < 1.0e-4f) { axis.set(0f, 1f, 0f); }
            axis.normalize();
            // The angle is taken modulo 360 so the float stays small as e grows.
            float spin = (float) (v.e() * (4.0 + 9.0 * hash(i, 39)) * (0.5 + u) % 360.0); // tumbles faster as it falls
            poseStack.mulPose(Axis.of(axis).rotationDegrees(spin));
            poseStack.scale((float) size, (float) size, (float) size);
            // Block models span 0 to 1, so this shift puts the block's centre on the pivot and it
            // tumbles about itself.
            poseStack.translate(-0.5f, -0.5f, -0.5f);
            disp.renderSingleBlock(s.debris()[i], poseStack, buffers, light, OverlayTexture.NO_OVERLAY);
            // Each block pops its own pose, so the stack is back at identity for the next one.
            poseStack.popPose();
            drawn = true;
        }
        return drawn;
    }

    // ── LIGHT stage ──

    /**
     * Spiral trajectory for motes and debris: u 0→1 runs from the ground far out to just outside
     * the horizon, winding faster toward the end.
     */
    private static Vec3 spiral(View v, double floor, double depth0, double a0, double turns, double u) {
        // The floor of 0.6 keeps paths from converging on a point while the horizon is tiny.
        double horizon = Math.max(0.6, v.horizon());
        // At u = 0 the radius is depth0, and at u = 1 it is 1.05 horizons. Halfway it is about
        // 0.39 depth0 plus 0.53 horizon.
        double depth = depth0 * Math.pow(1.0 - u, 1.35) + horizon * 1.05 * u;
        // The power 1.6 makes the winding speed up toward the end.
        double angle = a0 + Math.PI * 2 * turns * Math.pow(u, 1.6) + v.turn() * 0.006;
        double y = floor + (v.eye().y - floor) * Math.pow(u, 0.85);
        return new Vec3(v.eye().x + Math.cos(angle) * depth, y, v.eye().z + Math.sin(angle) * depth);
    }

    private static void renderLight(DivineFxGeo g, View v, Shape s) {
        // The implosion runs outside `open`, on its own window.
        if (AbyssRift.open(v.e(), v.d())) {
            renderTear(g, v);
            renderCracks(g, v, s);
            renderWeb(g, v, s);
            renderShards(g, v, s);
            renderSlitEdges(g, v, s);
            renderVortex(g, v);
            renderMotes(g, v);
            renderStarArcs(g, v);
            renderDisk(g, v);
            renderRings(g, v);
            renderJets(g, v);
            renderBolts(g, v);
            renderChains(g, v);
            renderWaves(g, v);
        }
        // This is checked separately from open, so the closing burst still draws after the rift
        // stops being open.
        if (v.implosion() >= 0.0) { renderImplosion(g, v); }
    }

    // ── The tear ──

    /** The opening: a beam from the altar up to the eye, then a flash and a ring at the eye. */
    private static void renderTear(DivineFxGeo g, View v) {
        double e = v.e();
        if (e > 40.0) { return; }

        // This is the same point the filament in renderJets starts from: centred on the altar
        // block, 4.1 above its corner.
        Vec3 from = v.origin().add(0.5, 4.1, 0.5);
        double grow = AbyssRift.smooth(0.0, 9.0, e);
        Vec3 to = from.add(v.eye().subtract(from).scale(grow));
        float a = 1.0f - AbyssRift.smooth(12.0, 34.0, e);
        Rgba glow = v.theme().mix(WHITE, 0.55f);

        g.streak(from, to, 0.9 * a, 0.6 * a, glow.alpha(0.6f * a), glow.alpha(0.8f * a));
        g.streak(from, to, 0.22 * a, 0.16 * a, WHITE.alpha(0.95f * a), WHITE.alpha(0.95f * a));
        g.flare(to, 1.6 * a, WHITE.alpha(0.9f * a));

        // The flash once the beam arrives: bloom, then fade.
        float burst = AbyssRift.smooth(7.0, 10.0, e)
                * (1.0f - AbyssRift.smooth(10.0, 40.0, e));
        if (burst <= 0f) { return; }
        double b = AbyssRift.smooth(8.0, 40.0, e);
        double sc = v.s();
        g.flare(v.eye(), (3.0 + 26.0 * b) * sc, WHITE.alpha(0.85f * burst * burst));
        g.flare(v.eye(), (6.0 + 40.0 * b) * sc, v.theme().alpha(0.4f * burst));
        g.star(v.eye(), (8.0 + 34.0 * burst) * sc, 0.3 * sc, 0.6, WHITE.alpha(1.0f * burst));
        g.softRing(v.eye(), UP, (2.0 + 50.0 * b) * sc, (1.5 * burst + 0.2) * sc,
                glow.alpha(0.6f * burst), 96);
    }

    /**
     * Glowing cracks growing across the face, flaring early in the collapse and then retracting.
     */
    private static void renderCracks(DivineFxGeo g, View v, Shape s) {
        float collapse = v.collapse();
        // Base brightness eases down over time; the collapse briefly flares it.
        float base = 1.0f - 0.62f * AbyssRift.smooth(40.0, 90.0, v.e());
        float flare = AbyssRift.smooth(0.0, 0.35, collapse)
                * (1.0f - AbyssRift.smooth(0.45, 0.75, collapse));
        // ...and they retract as the collapse proceeds.
        float tear = 1.0f - AbyssRift.smooth(0.35, 0.75, collapse);
        Rgba glow = v.theme().mix(WHITE, 0.45f);

        for (int k = 0; k < s.cracks().size(); k++) {
            Crack c = s.cracks().get(k);
            // Each crack reaches full length 12 ticks after its birth, then shortens again as tear
            // drops.
            double built = Mth.clamp((v.e() - c.birth()) / 12.0, 0.0, 1.0) * tear;
            if (built <= 0) { continue; }
            float tw = 0.85f + 0.15f * Mth.sin((float) (v.e() * 0.7 + k * 1.9));
            float a = (base + 0.9f * flare) * tw * v.presence();
            int n = c.x().length;
            // drawn counts segments. With 8 points and built at 0.5 it is 3.5: three whole
            // segments plus half of the fourth.
            double drawn = built * (n - 1);
            for (int i = 0; i + 1 < n && i < drawn; i++) {
                double f = Math.min(1.0, drawn - i);
                Vec3 p0 = v.face(c.x()[i], c.y()[i]);
                Vec3 p1raw = v.face(c.x()[i + 1], c.y()[i + 1]);
                Vec3 p1 = p0.add(p1raw.subtract(p0).scale(f)); // the crack grows, it doesn't pop
                // Thicker at the root, tapering toward the tip.
                double tw0 = 1.0 - 0.6 * i / (n - 1);
                double tw1 = 1.0 - 0.6 * (i + 1) / (n - 1);
                double w = c.width();
                g.streak(p0, p1, w * 6.0 * tw0, w * 6.0 * tw1, glow.alpha(0.22f * a), glow.alpha(0.22f * a));
                g.streak(p0, p1, w * tw0, w * tw1, WHITE.alpha(0.85f * a), WHITE.alpha(0.85f * a));
            }
            if (built < 1.0) { // growing tip
                // The tip index is clamped so it never runs past the last point.
                int i = Math.min(n - 1, (int) Math.ceil(drawn));
                g.flare(v.face(c.x()[i], c.y()[i]), 0.8 * v.s(), WHITE.alpha(0.8f * v.presence()));
            }
        }
    }

    /**
     * The ring web around the eye. Each strand draws a glow, a white core and two coloured copies
     * offset radially to either side.
     */
    private static void renderWeb(DivineFxGeo g, View v, Shape s) {
        float c = v.collapse();
        float burst = AbyssRift.smooth(0.0, 0.35, c) * (1.0f - AbyssRift.smooth(0.45, 0.8, c));
        // Same retraction as the cracks, slightly later.
        float tear = 1.0f - AbyssRift.smooth(0.4, 0.8, c);
        // Radial offset of the coloured copies: widens with the burst and wobbles over time.
        double jitter = (0.25 + 0.35 * burst + 0.12 * Math.sin(v.e() * 0.37)) * v.s();
        Rgba glow = v.theme().mix(WHITE, 0.5f);
        for (int k = 0; k < s.web().size(); k++) {
            Crack c2 = s.web().get(k);
            double built = Mth.clamp((v.e() - c2.birth()) / 16.0, 0.0, 1.0) * tear;
            if (built <= 0) { continue; }
            // A sparse set of strands dims intermittently.
            float tw = hash(k, 71) > 0.8 && Mth.sin((float) (v.e() * 1.7 + k)) > 0.6f ? 0.35f : 1f;
            float a = (0.75f + 0.9f * burst) * tw * v.presence();
            int n = c2.x().length;
            double drawn = built * (n - 1);
            for (int i = 0; i + 1 < n && i < drawn; i++) {
                double f = Math.min(1.0, drawn - i);
                double ax = c2.x()[i];
                double ay = c2.y()[i];
                double bx = ax + (c2.x()[i + 1] - ax) * f;
                double by = ay + (c2.y()[i + 1] - ay) * f;
                // The length is clamped away from zero so a point at the eye cannot divide by
                // zero. The coloured copies are offset along the radius.
                double jl = Math.max(0.001, Math.sqrt(ax * ax + ay * ay));
                double jx = ax / jl * jitter;
                double jy = ay / jl * jitter;
                double w = c2.width();
                g.streak(v.face(ax, ay), v.face(bx, by), w * 6.0, w * 6.0, glow.alpha(0.24f * a), glow.alpha(0.24f * a));
                g.streak(v.face(ax, ay), v.face(bx, by), w, w, WHITE.alpha(0.9f * a), WHITE.alpha(0.9f * a));
                g.streak(v.face(ax + jx, ay + jy), v.face(bx + jx, by + jy), w * 0.8, w * 0.8, v.theme().alpha(0.65f * a), v.theme().alpha(0.65f * a));
                g.streak(v.face(ax - jx, ay - jy), v.face(bx - jx, by - jy), w * 0.8, w * 0.8, ICE.alpha(0.55f * a), ICE.alpha(0.55f * a));
            }
        }
    }

    /** Streams every live shard to the visitor, with its corners already placed in world space.
     *  Shared by the void and the light pass so both agree on where each shard is. */
    private static void forEachShard(View v, Shape s, ShardVisitor cb) {
        // Shards exist only while the rift is open and the horizon exceeds 0.3.
        if (!AbyssRift.open(v.e(), v.d()) || v.horizon() <= 0.3) { return; }
        float k = AbyssRift.smooth(28.0, 60.0, v.e()) * v.presence();
        if (k <= 0f) { return; }
        for (Shard sh : s.shards()) {
            if (v.e() < sh.birth()) { continue; }
            // This is the shard's phase within its own cycle, counted from its birth. frac wraps
            // it, so the shard repeats its fall.
            double u = frac((v.turn() - sh.birth()) / sh.cycle());
            // Raising u to 1.7 gives a slow start and a fast finish.
            double age = Math.pow(u, 1.7);
            // The radius moves from r0 to 0.9 horizons, so a shard ends just inside the hole.
            double depth = sh.r0() + (v.horizon() * 0.9 - sh.r0()) * age;
            double ang = sh.angle() + 2.2 * age + v.turn() * 0.002;
            // The lift shrinks to zero, so shards settle into the face plane as they fall.
            double lift = sh.depth() * (1.0 - age);
            double keep = AbyssRift.smooth(0.0, 0.06, u) * (1.0 - AbyssRift.smooth(0.82, 1.0, u));
            if (keep <= 0.02) { continue; }
            double spin = sh.spin() * v.turn() + 3.0 * age;
            double cs = Math.cos(spin);
            double sn = Math.sin(spin);
            // Tumbling: squash the shard along its local y axis.
            double squash = 0.35 + 0.65 * Math.abs(Math.cos(spin * 0.7 + sh.phase() * 6.0));
            double cx = Math.cos(ang) * depth;
            double cy = Math.sin(ang) * depth;
            // A fresh array is built for every shard, so a visitor may move the corners without
            // affecting the other pass.
            Vec3[] p = new Vec3[sh.x().length];
            for (int i = 0; i < p.length; i++) {
                double lx = sh.x()[i] * keep; // keep fades the shard in and out by size
                double ly = sh.y()[i] * keep * squash;
                double vx = cx + lx * cs - ly * sn;
                double vy = cy + lx * sn + ly * cs;
                p[i] = v.face(vx, vy).add(v.n().scale(lift));
            }
            cb.visit(sh, p, (float) (k * keep));
        }
    }

    /**
     * Glowing outlines of the shards, with a faint flare at each centre.
     */
    private static void renderShards(DivineFxGeo g, View v, Shape s) {
        Rgba glow = v.theme().mix(HOT, 0.55f);
        double w = 0.07 * v.s();
        Vec3 nudge = v.n().scale(0.15 * v.s()); // lifted just toward the camera
        forEachShard(v, s, (sh, p, k) -> {
            Vec3 c = Vec3.ZERO;
            // The centre is averaged after the nudge, so the flare sits with the outline.
            for (int i = 0; i < p.length; i++) { p[i] = p[i].add(nudge); c = c.add(p[i]); }
            c = c.scale(1.0 / p.length);
            for (int i = 0; i < p.length; i++) {
                Vec3 p0 = p[i];
                Vec3 p1 = p[(i + 1) % p.length];
                g.streak(p0, p1, w * 4.0, w * 4.0, glow.alpha(0.22f * k), glow.alpha(0.22f * k));
                g.streak(p0, p1, w, w, WHITE.alpha(0.85f * k), WHITE.alpha(0.85f * k));
            }
            g.flare(c, w * 14.0, ICE.alpha(0.12f * k));
        });
    }

    /**
     * Glowing lips along both edges of the slit, brightest at its middle.
     */
    private static void renderSlitEdges(DivineFxGeo g, View v, Shape s) {
        float a = AbyssRift.smooth(8.0, 14.0, v.e())
                * (1.0f - AbyssRift.smooth(0.25, 0.72, v.collapse()));
        if (a <= 0f) { return; }
        Vec3[][] edges = slitEdges(v, s);
        Rgba glow = v.theme().mix(HOT, 0.5f);
        for (int side = 0; side < 2; side++) {
            for (int i = 0; i < SLIT_SEGMENTS; i++) {
                // These weights are zero at both tips of the slit.
                float k0 = (float) Math.sin(Math.PI * i / SLIT_SEGMENTS);
                float k1 = (float) Math.sin(Math.PI * (i + 1) / SLIT_SEGMENTS);
                float tw = 0.8f + 0.2f * Mth.sin((float) (v.e() * 0.5 + i));
                g.streak(edges[side][i], edges[side][i + 1], 0.5 * v.s(), 0.5 * v.s(),
                        glow.alpha(0.35f * a * k0 * tw), glow.alpha(0.35f * a * k1 * tw));
                g.streak(edges[side][i], edges[side][i + 1], 0.09 * v.s(), 0.09 * v.s(),
                        WHITE.alpha(0.9f * a * (0.3f + 0.7f * k0)),
                        WHITE.alpha(0.9f * a * (0.3f + 0.7f * k1)));
            }
        }
    }

    /** The accretion disk: a slightly tilted, slowly precessing annulus around the eye with
     *  rotating spiral arms and a Doppler-style brightening on the side moving toward the camera. */
    private static void renderDisk(DivineFxGeo g, View v) {
        float disk = v.disk();
        if (disk <= 0f) { return; }
        // Slow precession of the tilted disk plane.
        double tilt = 0.11;
        double drift = v.turn() * 0.0021;
        // The normal tilts 0.11 rad from vertical, and the direction it leans in turns with drift.
        Vec3 n2 = new Vec3(Math.cos(drift) * Math.sin(tilt), Math.cos(tilt), Math.sin(drift) * Math.sin(tilt)).normalize();
        Vec3[] b = DivineFxGeo.basis(n2);
        Vec3 ra = b[0];
        Vec3 rb = b[1];
        // The inner edge stays outside the horizon.
        double rIn = Math.max(v.horizon() * 1.25, AbyssRift.DISK_INNER * v.diskScale());
        double rOut = AbyssRift.DISK_OUTER * v.diskScale();
        // The disk is skipped when the annulus would be thinner than 0.2.
        if (rOut <= rIn + 0.2) { return; }
        int rings = 14;
        int segs = 120;
        // The grid has segs + 1 columns because j = segs lands at 2π on the same point as j = 0,
        // closing the ring without wrap-around indexing.
        Vec3[][] p = new Vec3[rings + 1][segs + 1];
        Rgba[][] k = new Rgba[rings + 1][segs + 1];
        for (int i = 0; i <= rings; i++) {
            double rho = (double) i / rings;                  // 0 inner .. 1 outer
            double r = rIn + (rOut - rIn) * Math.pow(rho, 1.3);
            // The fade is zero at both rims.
            double fade = Math.pow(1.0 - rho, 1.5) * AbyssRift.smooth(0.0, 0.07, rho);
            // Inner rings rotate faster than outer ones.
            double omega = 0.035 * Math.pow(7.2 * v.s() / Math.max(1.0, r), 0.75);
            double phase = omega * v.turn();
            Rgba theme = HOT.mix(PINK, (float) Math.min(1.0, rho * 1.6))
                    .mix(v.theme(), (float) Math.max(0.0, rho * 1.4 - 0.3))
                    .mix(DEEP, (float) Math.max(0.0, rho - 0.6) * 2.0f);
            for (int j = 0; j <= segs; j++) {
                double th = Math.PI * 2 * j / segs;
                Vec3 rd = ra.scale(Math.cos(th)).add(rb.scale(Math.sin(th)));
                Vec3 at = v.eye().add(rd.scale(r));
                // Logarithmic spiral arms + fine grain + brightening where the disk moves toward us.
                double spiral = 0.6 + 0.4 * Math.sin(3.0 * (th - phase)
                        + 2.8 * Math.log(r / v.s()));
                double grain = 0.82 + 0.18 * Math.sin(23.0 * th - phase * 2.3 + 5.0 * r / v.s());
                // vel is tangent to the ring at th, at right angles to rd.
                Vec3 vel = rb.scale(Math.cos(th)).subtract(ra.scale(Math.sin(th)));
                Vec3 toCam = v.camera().subtract(at);
                double doppler = 1.0 + 0.6 * vel.dot(toCam.normalize());
                float a = (float) (1.15 * disk * fade * spiral * grain * doppler);
                // Alpha is clamped because the Doppler and arm factors can push it past 1.
                k[i][j] = theme.alpha(Mth.clamp(a, 0f, 1f));
                p[i][j] = at;
            }
        }
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segs; j++) {
                g.quad(p[i][j], p[i + 1][j], p[i + 1][j + 1], p[i][j + 1],
                        k[i][j], k[i + 1][j], k[i + 1][j + 1], k[i][j + 1]);
            }
        }
        g.softRing(v.eye(), n2, rIn, 0.6 * v.s(), HOT.alpha(0.8f * disk), 128);
    }

    /** Glow rings around the horizon, plus the disk's crescents arching over and under the hole
     *  when it is seen from the side. */
    private static void renderRings(DivineFxGeo g, View v) {
        double R = v.horizon();
        if (R <= 0.05) { return; }
        float k = v.presence();
        // Bright rings slightly in front of the eye, soft halos slightly behind it.
        Vec3 front = v.eye().add(v.n().scale(0.05));
        Vec3 back = v.eye().add(v.n().scale(-0.3));
        float disk = v.disk();
        float glow = k * (0.35f + 0.65f * disk);
        g.ringIn(back, v.u(), v.w(), R, R * 5.0, 64, v.theme().alpha(0.22f * glow), v.theme().alpha(0f));
        g.ringIn(back, v.u(), v.w(), R, R * 2.2, 64, HOT.mix(PINK, 0.3f).alpha(0.16f * glow), PINK.alpha(0f));
        ringFacing(g, v, front, R * 1.03, Math.max(0.06, R * 0.07), HOT.alpha(0.95f * k));
        ringFacing(g, v, front, R * 1.16, R * 0.3, v.theme().mix(PINK, 0.35f).alpha(0.5f * k));
        ringFacing(g, v, front, R * 1.6, R * 0.7, v.theme().alpha(0.14f * k));

        // The disk's light bent over and under the hole, stronger the more side-on the view.
        double tiltUp = Math.sqrt(Math.max(0, 1.0 - v.n().y * v.n().y));
        if (tiltUp > 0.05 && disk > 0f) {
            // UP is projected into the face plane; the length check guards against a zero vector.
            Vec3 tilt = UP.subtract(v.n().scale(UP.dot(v.n())));
            if (tilt.lengthSqr() > 1.0e-6) {
                tilt = tilt.normalize();
                Vec3 side = v.n().cross(tilt).normalize();
                float a = (float) (disk * tiltUp);
                g.crescent(front, tilt, side, R * 1.42, R * 0.75, 1.45, 32,
                        HOT.mix(PINK, 0.25f).alpha(0.8f * a), v.theme().alpha(0.4f * a));
                g.crescent(front, tilt.scale(-1.0), side, R * 1.3, R * 0.45, 1.3, 32,
                        HOT.mix(v.theme(), 0.3f).alpha(0.5f * a), v.theme().alpha(0.25f * a));
            }
        }
    }

    /** A camera-facing ring of radius {@code rc}, brightest at the radius and fading to clear
     *  over {@code w} on either side. */
    private static void ringFacing(DivineFxGeo g, View v, Vec3 center, double rc, double w, Rgba k) {
        Rgba clear = k.alpha(0f);
        // The max keeps the inner radius from going negative when w exceeds rc.
        g.ringIn(center, v.u(), v.w(), Math.max(0.0, rc - w), rc, 72, clear, k);
        g.ringIn(center, v.u(), v.w(), rc, rc + w, 72, k, clear);
    }

    /** The jets: straight up and down from the horizon, with knots racing out along the upper
     *  one, plus a filament from the altar to the lower jet's base. */
    private static void renderJets(DivineFxGeo g, View v) {
        float grow = AbyssRift.smooth(56.0, 104.0, v.e())
                * (1.0f - AbyssRift.smooth(0.45, 0.85, v.collapse()));
        if (grow <= 0f) { return; }
        double R = Math.max(0.5, v.horizon());
        Rgba hot = v.theme().mix(HOT, 0.5f);
        Vec3 from = v.eye().add(0, R, 0);
        double s = v.s();
        double full = 140.0 * s;
        double len = full * grow;
        g.streak(from, from.add(0, len, 0), 2.0 * s * grow, 0.5 * s,
                hot.alpha(0.5f * grow), v.theme().alpha(0f));
        g.streak(from, from.add(0, len * 0.8, 0), 0.4 * s * grow, 0.12 * s,
                WHITE.alpha(0.85f * grow), WHITE.alpha(0f));
        for (int i = 0; i < 6; i++) { // knots racing up the jet
            // Six knots are spaced 23 scaled blocks apart and wrap every full jet length. Knots
            // beyond the current length are hidden.
            double t = (v.turn() * 1.6 * s + i * 23.0 * s) % full;
            if (t > len) { continue; }
            float f = (float) (1.0 - t / full);
            g.flare(from.add(0, t, 0), (1.4 + 0.9 * f) * s, HOT.alpha(0.6f * grow * f));
        }
        Vec3 bFrom = v.eye().add(0, -R, 0);
        g.streak(bFrom, bFrom.add(0, -18.0 * s * grow, 0), 1.3 * s * grow, 0.15 * s,
                hot.alpha(0.35f * grow), v.theme().alpha(0f));

        // The filament between the altar and the base of the lower jet.
        Vec3 o = v.origin().add(0.5, 4.1, 0.5);
        float flick = 0.6f + 0.4f * Mth.sin((float) (v.turn() * 0.2));
        g.streak(o, bFrom, 0.12, 0.25, v.theme().alpha(0.35f * grow * flick), hot.alpha(0.25f * grow * flick));
        double run = ((v.turn() * 0.02) % 1.0);       // one bead running along it
        g.flare(bFrom.add(o.subtract(bFrom).scale(run)), 0.5, WHITE.alpha(0.5f * grow));
    }

    /** The funnel: a faint striped cone from the rift's footprint on the ground up toward the
     *  horizon. */
    private static void renderVortex(DivineFxGeo g, View v) {
        float pull = Math.min(1.0f, v.pull());
        if (pull <= 0.02f) { return; }
        int rings = 16;
        int segs = 64;
        double floor = v.origin().y + 0.5;
        double rLow = v.altar().getRiftRadius() * 0.92;
        double rHigh = Math.max(1.0, v.horizon()) * 1.7;
        double ceiling = v.eye().y - Math.max(0.5, v.horizon()) * 0.6;
        Vec3[][] p = new Vec3[rings + 1][segs + 1];
        Rgba[][] k = new Rgba[rings + 1][segs + 1];
        Rgba low = v.theme().mix(DEEP, 0.3f);
        Rgba high = v.theme().mix(HOT, 0.35f);
        for (int i = 0; i <= rings; i++) {
            double t = (double) i / rings;                    // 0 ground .. 1 top
            // With the power 2.4 the radius leaves rLow quickly, so the funnel narrows soon above
            // the ground and stays near rHigh higher up.
            double rad = rHigh + (rLow - rHigh) * Math.pow(1.0 - t, 2.4);
            double y = floor + (ceiling - floor) * t;
            // The fade is zero at the ground and at the top.
            float fade = AbyssRift.smooth(0.0, 0.18, t) * (0.35f + 0.65f * (float) t)
                    * (1.0f - AbyssRift.smooth(0.94, 1.0, t));
            for (int j = 0; j <= segs; j++) {
                double th = Math.PI * 2 * j / segs;
                // Six stripes, twisting with height and sweeping around over time.
                double stripes = 0.5 + 0.5 * Math.sin(6.0 * (th - 8.168140899333462 * t) - v.turn() * 0.16);
                p[i][j] = new Vec3(v.eye().x + Math.cos(th) * rad, y, v.eye().z + Math.sin(th) * rad);
                k[i][j] = low.mix(high, (float) t)
                        .alpha((float) (0.11 * pull * fade * (0.25 + 0.75 * stripes * stripes)));
            }
        }
        for (int i = 0; i < rings; i++) {
            for (int j = 0; j < segs; j++) {
                g.quad(p[i][j], p[i + 1][j], p[i + 1][j + 1], p[i][j + 1],
                        k[i][j], k[i + 1][j], k[i + 1][j + 1], k[i][j + 1]);
            }
        }
    }

    /** Motes: short streaks spiralling from the ground into the rift, heating up as they fall. */
    private static void renderMotes(DivineFxGeo g, View v) {
        float pull = Math.min(1.0f, v.pull());
        if (pull <= 0.02f) { return; }
        double floor = v.origin().y + 0.3;
        int radius = v.altar().getRiftRadius();
        for (int i = 0; i < MOTES; i++) {
            double cycle = 0.0055 + 0.0075 * hash(i, 1);
            double u = frac(hash(i, 2) + v.e() * cycle);
            double depth = 2.5 + (radius * 0.95 - 2.5) * Math.sqrt(hash(i, 3));
            double a0 = hash(i, 4) * Math.PI * 2;
            Vec3 head = spiral(v, floor, depth, a0, 2.6, u);
            // The tail trails the head by 0.035 to 0.065 of a cycle, lengthening as the mote
            // falls, and is clamped at the start of the path.
            Vec3 tail = spiral(v, floor, depth, a0, 2.6, Math.max(0.0, u - 0.035 - 0.03 * u));
            float a = pull * AbyssRift.smooth(0.0, 0.08, u) * (1.0f - AbyssRift.smooth(0.9, 1.0, u));
            Rgba hue = v.theme().mix(HOT, (float) u);
            g.streak(head, tail, 0.06 + 0.16 * u, 0.0, hue.alpha(0.55f * a), hue.alpha(0f));
            if (i % 3 == 0) { g.flare(head, 0.18 + 0.3 * u, WHITE.alpha(0.5f * a)); }
        }
    }

    /** Stars behind the hole smeared into arcs, orbiting faster and smearing longer the closer
     *  they sit; the field shrinks in as the collapse proceeds. */
    private static void renderStarArcs(DivineFxGeo g, View v) {
        float k = AbyssRift.smooth(30.0, 90.0, v.e()) * (1.0f - AbyssRift.smooth(0.8, 1.0, v.collapse()));
        if (k <= 0f) { return; }
        double shrink = 1.0 - 0.7 * AbyssRift.smooth(0.35, 1.0, v.collapse());
        Vec3 behind = v.eye().add(v.n().scale(-3.0 * v.s()));
        for (int i = 0; i < STAR_ARCS; i++) {
            double hz = 5.6 * v.s();
            // Arc radii run from 1.8 horizon units out to 62 scaled blocks, then shrink with the
            // collapse.
            double r = (hz * 1.8 + (62.0 * v.s() - hz * 1.8) * Math.pow(hash(i, 11), 1.3)) * shrink;
            // Closer stars orbit faster. At r = 1.8 hz, omega = 0.0015 + 0.045 / 1.8^1.5, about
            // 0.020.
            double omega = 0.0015 + 0.045 * Math.pow(hz / r, 1.5);
            double ang = hash(i, 12) * Math.PI * 2 + omega * v.turn();
            double half = 0.05 + 0.9 * Math.pow(hz / r, 1.1);
            Vec3 fwd = v.u().scale(Math.cos(ang)).add(v.w().scale(Math.sin(ang)));
            Vec3 side = v.u().scale(-Math.sin(ang)).add(v.w().scale(Math.cos(ang)));
            float tw = 0.7f + 0.3f * Mth.sin((float) (v.e() * 0.3 + i * 2.1));
            Rgba hue = ICE.mix(v.theme(), (float) hash(i, 13) * 0.6f);
            g.crescent(behind, fwd, side, r, (0.1 + 0.12 * hash(i, 14)) * v.s(), half, 10,
                    WHITE.alpha(0.75f * k * tw), hue.alpha(0.35f * k * tw));
        }
    }

    /** Bolts arcing outward from the horizon, re-rolled every three ticks; more of them as the
     *  collapse proceeds. */
    private static void renderBolts(DivineFxGeo g, View v) {
        double R = v.horizon();
        if (R <= 0.3 || v.disk() <= 0.05f) { return; }
        // Seeding by slot and rift start holds each bolt still for three ticks and gives different
        // rifts different bolts.
        long slot = (long) Math.floor(v.e() / 3.0);
        RandomSource r = RandomSource.create(slot * 7919L + v.altar().getRiftAt());
        // There are 2 bolts, rising to 7 at full collapse.
        int count = 2 + Math.round(5.0f * v.collapse());
        Rgba glow = v.theme().mix(PINK, 0.3f);
        for (int b = 0; b < count; b++) {
            double a = r.nextDouble() * Math.PI * 2;
            Vec3 from = v.face(Math.cos(a) * R * 1.05, Math.sin(a) * R * 1.05);
            double reach = R * (1.6 + r.nextDouble() * 2.6);
            double a2 = a + (r.nextDouble() - 0.5) * 0.9;
            Vec3 to = v.face(Math.cos(a2) * reach, Math.sin(a2) * reach);
            float flick = r.nextFloat() < 0.25f ? 0.4f : 1f;
            g.bolt(from, to, 0.05 * v.s(), 7, R * 0.35, r, WHITE.alpha(0.85f * v.disk() * flick),
                    glow.alpha(0.35f * v.disk() * flick), 1);
        }
    }

    /** Chains from each pillar of the completed circle to the disk rim: they reach out, strain
     *  toward their snap tick, then break and recoil. */
    private static void renderChains(DivineFxGeo g, View v) {
        float appear = AbyssRift.smooth(16.0, 44.0, v.e());
        if (appear <= 0f) { return; }
        int count = v.altar().getCompletedCircle() >= 8 ? 8 : 4;
        Rgba glow = v.theme().mix(HOT, 0.4f);
        double rim = Math.max(1.0, AbyssRift.DISK_INNER * v.diskScale());
        for (int p = 0; p < 8; p++) {
            if (!AltarSanctuary.inCircle(p, count)) { continue; }
            // With four pillars, order is p / 2, so their snap ranks 0 to 3 follow pillar order.
            int order = count >= 8 ? p : p / 2;
            Vec3 pillar = v.origin().add(AltarPhases.pillarFocus(p));
            Vec3 dir = new Vec3(pillar.x - v.eye().x, 0, pillar.z - v.eye().z);
            // If a pillar sits straight below the eye there is no horizontal direction, so a fixed
            // one is used.
            dir = dir.lengthSqr() < 1.0e-6 ? new Vec3(1, 0, 0) : dir.normalize();
            Vec3 anchor = v.eye().add(dir.scale(rim)).add(0, -0.4, 0);
            double snap = AbyssRift.chainSnapTick(order, count, v.d());
            double since = v.e() - snap;
            if (since < 0.0) {
                double strain = AbyssRift.smooth(snap - 40.0, snap, v.e());
                float flick = (float) (1.0 + strain * 0.6 * Math.sin(v.e() * 2.3 + p));
                // Each rank starts reaching 2 ticks after the previous one.
                double reach = AbyssRift.smooth(16.0 + order * 2.0, 34.0 + order * 2.0, v.e());
                Vec3 end = pillar.add(anchor.subtract(pillar).scale(reach));
                float a = appear * flick;
                g.streak(pillar, end, 0.12 + 0.1 * strain, 0.18, glow.alpha(0.32f * a), v.theme().alpha(0.22f * a));
                g.streak(pillar, end, 0.035, 0.05, WHITE.alpha(0.55f * a), WHITE.alpha(0.35f * a));
                double run = (v.turn() * 0.03 + order * 0.13) % 1.0;
                if (run < reach) {
                    g.flare(pillar.add(anchor.subtract(pillar).scale(run)), 0.4, WHITE.alpha(0.6f * a));
                }
                g.flare(pillar, 0.5 + 0.6 * strain, glow.alpha(0.5f * a));
            } else if (since < 14.0) {
                // Snapped: both halves pull back from the middle toward their ends and fade.
                double t = since / 14.0;
                float fade = (float) (1.0 - t);
                Vec3 mid = pillar.add(anchor.subtract(pillar).scale(0.5));
                Vec3 lowEnd = mid.add(pillar.subtract(mid).scale(t));
                Vec3 highEnd = mid.add(anchor.subtract(mid).scale(t));
                g.streak(pillar, lowEnd, 0.14, 0.04, glow.alpha(0.5f * fade), WHITE.alpha(0.6f * fade));
                g.streak(highEnd, anchor, 0.04, 0.14, WHITE.alpha(0.6f * fade), glow.alpha(0.4f * fade));
                g.flare(pillar, 1.8 * fade + 0.3, WHITE.alpha(0.8f * fade));
                g.star(pillar, 3.0 * fade, 0.08, p, WHITE.alpha(fade));
            }
        }
    }

    /** A ring expanding out from the disk edge, repeating faster as the collapse proceeds. */
    private static void renderWaves(DivineFxGeo g, View v) {
        if (v.disk() <= 0f) { return; }
        // A wave every 70 ticks at rest, every 30 at full collapse.
        double period = 70.0 - 40.0 * v.collapse();
        double u = (v.turn() % period) / period;
        // Each wave starts at the disk's outer rim, 27 disk units out.
        double r = AbyssRift.DISK_OUTER * v.diskScale() + u * 90.0 * v.s();
        float a = (float) Math.pow(1.0 - u, 1.6) * v.disk();
        g.softRing(v.eye(), UP, r, (1.2 + 2.5 * u) * v.s(), v.theme().mix(HOT, 0.3f).alpha(0.28f * a), 160);
    }

    /**
     * The closing burst: a white flash, a swelling field sphere, shock rings at the eye and on
     * the ground, and fading embers.
     */
    private static void renderImplosion(DivineFxGeo g, View v) {
        double p = v.implosion();
        double sc = v.s();
        float f = (float) (1.0 - p);
        Rgba core = v.theme().mix(WHITE, 0.5f);

        // Flash: a fast white bloom, then the theme-coloured halo.
        double bloom = ease(Math.min(1.0, p * 4.0));
        // The flash is gone by p = 0.2; the bloom is full by p = 0.25.
        float flash = (float) Math.max(0.0, 1.0 - p * 5.0);
        g.flare(v.eye(), (6.0 + 110.0 * bloom) * sc, WHITE.alpha(0.95f * flash * flash));
        g.flare(v.eye(), (8.0 + 50.0 * ease(p)) * sc, v.theme().alpha(0.5f * f * f));
        g.star(v.eye(), (10.0 + 70.0 * flash) * sc, 0.6 * sc, 0.4, WHITE.alpha(flash));

        // ── The swelling field sphere ──
        g.fieldSphere(v.eye(), (3.0 + 120.0 * ease(Math.min(1.0, p * 1.4))) * sc,
                v.theme().alpha(0f), core.alpha((float) (0.6 * Math.pow(f, 1.6))), 14, 28, v.e() * 0.01);
        // Shock rings: horizontal and camera-facing.
        g.softRing(v.eye(), UP, (3.0 + 170.0 * ease(p)) * sc, (3.0 * f + 0.4) * sc, core.alpha(0.75f * (float) Math.pow(f, 1.3)), 160);
        g.softRing(v.eye(), v.n(), (2.0 + 65.0 * ease(Math.min(1.0, p * 1.3))) * sc, (1.2 * f + 0.2) * sc, WHITE.alpha(0.5f * f * f), 96);
        // Ground pulse at the altar.
        Vec3 g0 = v.origin().add(0.5, 0.3, 0.5);
        g.softRing(g0, UP, (2.0 + 55.0 * ease(Math.min(1.0, p * 1.5))) * sc, (1.5 * f + 0.2) * sc, core.alpha(0.5f * f * f), 128);

        // Embers left behind.
        float twinkle = (float) (Math.pow(f, 0.7) * (0.75 + 0.25 * Math.sin(v.e() * 1.3)));
        g.star(v.eye(), (1.5 + 5.0 * f) * sc, 0.12 * sc, v.e() * 0.05, WHITE.alpha(twinkle));
        g.flare(v.eye(), (0.6 + 1.2 * f) * sc, HOT.alpha(twinkle));
        for (int i = 0; i < 6; i++) {
            double a = i * Math.PI / 3.0 + 0.3;
            double rr = (6.0 + 26.0 * ease(p)) * sc;
            Vec3 q = v.eye().add(Math.cos(a) * rr, Math.sin(a * 2) * 3.0 * sc, Math.sin(a) * rr);
            g.flare(q, (9.0 + 8.0 * p) * sc, (i % 2 == 0 ? v.theme() : PINK).alpha(0.08f * f));
        }
    }

    /**
     * Cubic ease-out with the input clamped to [0, 1]: ease(0.5) = 0.875.
     */
    private static double ease(double x) {
        double t = 1.0 - Mth.clamp(x, 0.0, 1.0);
        return 1.0 - t * t * t;
    }

    // ── Deterministic per-index noise (no RandomSource churn on the hot path) ──

    private static double frac(double x) {
        // Always in [0, 1), negatives included: frac(-0.25) is 0.75, so a phase that runs backward
        // still wraps instead of going negative.
        return x - Math.floor(x);
    }

    /** Mixes (index, salt) into a deterministic value in [0, 1). */
    private static double hash(int i, int salt) {
        // The salt is mixed in separately from the index, so one index under different salts gives
        // unrelated values. This lets each mote, debris block and star draw several independent
        // numbers with no random generator on the hot path.
        long z = i * 0x9E3779B97F4A7C15L ^ (salt + 7146057691288625177L) * 0xC2B2AE3D27D4EB4FL;
        z ^= z >>> 33; z *= 0xff51afd7ed558ccdL; z ^= z >>> 33; z *= 0xc4ceb9fe1a85ec53L; z ^= z >>> 33;
        // The top 53 bits of the mixed value fill a double's mantissa, so the result always lies
        // in [0, 1) and never reaches 1. The same (i, salt) pair always gives the same value,
        // frame after frame.
        return (z >>> 11) * 0x1p-53;
    }
}
