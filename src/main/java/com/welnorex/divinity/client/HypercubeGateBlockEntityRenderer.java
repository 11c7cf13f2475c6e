/*
 * Draws a gate block each frame in two passes: first the end-portal field buffer, for the slab's
 * top and bottom faces and the rift's silhouette, then a light buffer for the glowing figures.
 * render first classifies the block by searching its 3x3 neighbourhood for the middle of a
 * complete 3x3 gate. The middle block alone draws the large face motif and, sized by the count of
 * clear cells above it, a rift with a light column, rings, edges and sparks. A block with no
 * middle nearby draws a one-block motif, and other gate blocks draw only their faces. All motion
 * comes from one wrapped time value, with the blink phase also seeded by block position.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.block.entity.HypercubeGateBlockEntity;
import com.welnorex.divinity.registry.ModBlocks;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

/**
 * Holds no instance state; every helper is static and receives the pose matrix and consumer from
 * render.
 */
public final class HypercubeGateBlockEntityRenderer implements BlockEntityRenderer<HypercubeGateBlockEntity> {
    /**
     * Heights within the block of the field's top face and, below, its bottom face.
     */
    private static final float TOP = 0.75F;
    private static final float BOTTOM = 0.375F;
    /**
     * Height of every flat motif vertex and of the rift's base; 0.002 above TOP, so these figures
     * lie just above the top field quad instead of in its plane.
     */
    private static final float Y = TOP + 0.002F;
    /**
     * Gold colour shared by frame, squares, rings, stars, sparks and eye.
     */
    private static final float GR = 0.91F;
    private static final float GG = 0.78F;
    private static final float GB = 0.42F;
    /**
     * Violet colour for filaments, spiral arms and the rift's outer glow.
     */
    private static final float VR = 0.61F;
    private static final float VG = 0.42F;
    private static final float VB = 1.00F;

    /** Highest number of clear cells above the gate that is counted. */
    static final int CLEAR_MAX = 16;
    /** Gap between the face and the rift's foot. */
    static final float RIFT_FOOT = 1.0F;
    /** Full rift height and half-width. */
    static final float RIFT_HEIGHT = 7.0F;
    static final float RIFT_HALF = 0.95F;
    /** Ticks per ring cycle and the highest ring rise. */
    static final float RING_PERIOD = 60.0F;
    static final float RING_RISE = 10.0F;

    /**
     * Keeps nothing from the context.
     */
    public HypercubeGateBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(HypercubeGateBlockEntity gate, float partialTick, PoseStack poseStack,
                       MultiBufferSource buffers, int packedLight, int packedOverlay) {
        Level level = gate.getLevel();
        if (level == null) return;
        Matrix4f pose = poseStack.last().pose();
        // Wrapping game time at 72,000 keeps the float small, so partialTick's fraction is not
        // lost to float precision; every animation phase uses this value.
        float time = level.getGameTime() % 72_000L + partialTick;
        BlockPos pos = gate.getBlockPos();
        // The gate returns this given game time and a supplier running findCentre: the middle's
        // offset encoded as (dx+1)*3+(dz+1), or -1 when no middle is near.
        int centre = gate.centre(level.getGameTime(), () -> findCentre(level, pos));
        // centre 4 means this block is the middle of a whole 3x3 gate
        boolean whole = centre == 4;

        // Only a whole gate sizes the rift to the clear air above it.
        int clear = 0;
        float vx = 0.0F, vy = 0.0F, vz = 0.0F;
        float blink = 1.0F;
        if (whole) {
            clear = gate.clearAbove(level.getGameTime(), () -> clearAbove(level, pos));
            // Camera offset from the top face's centre; rift uses it to turn its strip toward the
            // viewer and to close while the camera stands inside.
            Vec3 cam = Minecraft.getInstance().gameRenderer.getMainCamera().getPosition();
            vx = (float) (cam.x - (pos.getX() + 0.5));
            vy = (float) (cam.y - (pos.getY() + TOP));
            vz = (float) (cam.z - (pos.getZ() + 0.5));
            blink = blink(time, pos);
        }

        VertexConsumer field = buffers.getBuffer(DivinityRenderTypes.endPortal());
        // The top and bottom quads list their corners in opposite order, so each faces out of the
        // slab.
        if (gate.shouldRenderFace(Direction.UP)) {
            vertex(field, pose, 0, TOP, 1);
            vertex(field, pose, 1, TOP, 1);
            vertex(field, pose, 1, TOP, 0);
            vertex(field, pose, 0, TOP, 0);
        }
        if (gate.shouldRenderFace(Direction.DOWN)) {
            vertex(field, pose, 0, BOTTOM, 0);
            vertex(field, pose, 1, BOTTOM, 0);
            vertex(field, pose, 1, BOTTOM, 1);
            vertex(field, pose, 0, BOTTOM, 1);
        }
        // The rift's void pass draws into the end-portal field.
        if (whole) rift(field, true, pose, 0.5F, 0.5F, time, blink, vx, vy, vz, clear);

        // Second buffer, filled only after all field geometry has been emitted.
        VertexConsumer light = buffers.getBuffer(PanoptesFx.LIGHT);
        if (whole) {
            motif(light, pose, 0.5F, 0.5F, 1.5F, time, pos);
            rift(light, false, pose, 0.5F, 0.5F, time, blink, vx, vy, vz, clear);
        } else if (centre == -1) {
            motif(light, pose, 0.5F, 0.5F, 0.5F, time, pos);
        }
    }

    /**
     * Clear cells of free, fluid-free air directly above the gate, capped at
     * {@link #CLEAR_MAX}.
     */
    private static int clearAbove(Level level, BlockPos pos) {
        // One mutable position is reused for every cell instead of allocating one per step.
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        for (int dy = 1; dy <= CLEAR_MAX; dy++) {
            at.set(pos.getX(), pos.getY() + dy, pos.getZ());
            BlockState state = level.getBlockState(at);
            // Any collision shape or any fluid stops the count; for example, a first solid cell at
            // dy=3 gives 2, and 16 free cells give CLEAR_MAX.
            if (!state.getCollisionShape(level, at).isEmpty() || !state.getFluidState().isEmpty()) {
                return dy - 1;
            }
        }
        return CLEAR_MAX;
    }

    /**
     * Draws the rift above a whole gate: in the void pass a double-sided strip of the
     * end-portal field, otherwise the axis light, rising rings, glowing edges and sparks.
     */
    static void rift(VertexConsumer c, boolean voidPass, Matrix4f pose, float cx, float cz, float t, float blink,
                     float vx, float vy, float vz, int clear) {
        // Both names alias the single consumer passed in; the caller picks the buffer together
        // with voidPass.
        VertexConsumer field = c;
        VertexConsumer light = c;
        // Each feature below subtracts its own margin from room; for example, clear=4 gives room
        // 4.25.
        float room = clear + 0.25F;
        float hl = (float) Math.sqrt(vx * vx + vz * vz);
        // The normal is the horizontal direction to the camera and the tangent its perpendicular,
        // so the flat rift turns its face to the viewer; with the camera straight overhead (hl
        // below 0.001) the tangent falls back to +x and the normal to zero.
        float rx = hl < 0.001F ? 1.0F : -vz / hl;  // across the rift (tangent)
        float rz = hl < 0.001F ? 0.0F : vx / hl;
        float nx = hl < 0.001F ? 0.0F : vx / hl;   // toward the camera (normal)
        float nz = hl < 0.001F ? 0.0F : vz / hl;
        // In the light pass the column sits slightly behind, the rest slightly toward the camera.
        float cxL = cx, czL = cz;
        if (!voidPass) {
            float parallax = -0.05F;
            cxL = cx + nx * parallax;
            czL = cz + nz * parallax;
            // The void strip stays at the unshifted cx, cz, so moving the light figures 0.012
            // toward the camera keeps them in front of it rather than in its plane.
            cx += nx * 0.012F;
            cz += nz * 0.012F;
        }

        // axis light column, as tall as the clear air allows
        float beam = Math.min(room - 0.2F, CLEAR_MAX);
        if (!voidPass && beam > RIFT_FOOT) {
            // A wide, dim column narrowing from 1.7 to 0.35, then a narrow, paler one reaching 80%
            // of the beam.
            column(light, pose, cxL, czL, rx, rz, Y, Y + beam, 1.7F, 0.35F, 0.55F, 0.40F, 1.00F, 0.13F);
            column(light, pose, cxL, czL, rx, rz, Y, Y + beam * 0.8F, 0.45F, 0.08F, 0.86F, 0.80F, 1.00F, 0.16F);
        }

        // three rising, shrinking, turning rings
        float rise = Math.min(RING_RISE, room - 1.0F);
        if (!voidPass && rise > 1.5F) for (int k = 0; k < 3; k++) {
            // Each ring's u runs from 0 to 1 over RING_PERIOD ticks, the three a third apart; as u
            // grows the ring climbs by rise, shrinks its half-size from 1.45 to about 0.55 and
            // turns a quarter turn, while its alpha starts and ends at zero so the wrap back down
            // is unseen.
            float u = (t + k * RING_PERIOD / 3) % RING_PERIOD / RING_PERIOD;
            float y = Y + 0.05F + u * rise;
            float half = 1.45F * (1.0F - 0.62F * u);
            float turn = u * (float) Math.PI * 0.5F + k * 0.4F;
            float a = (float) Math.pow(Math.sin(Math.PI * u), 1.3) * (1.0F - 0.35F * u);
            // A thin bright line, then a wide faint glow along the same square.
            ring(light, pose, cx, cz, y, half, turn, 0.035F, GR, GG, GB, 0.75F * a);
            ring(light, pose, cx, cz, y, half, turn, 0.16F, GR, GG, GB, 0.12F * a);
        }

        // The rift needs clear of at least 4 (height 2.65); it reaches the full RIFT_HEIGHT from
        // clear=9, where room 9.25 gives 7.65, capped at 7.
        float height = Math.min(RIFT_HEIGHT, room - RIFT_FOOT - 0.6F);
        if (height < 2.0F) return;                 // not enough room for the rift
        float foot = Y + RIFT_FOOT;

        // the opening follows the blink and closes while the camera stands inside the rift
        float open = (0.1F + 0.9F * blink) * (1.0F + 0.06F * (float) Math.sin(t * 0.05F));
        float within = (float) Math.sqrt(vx * vx + vz * vz);
        // vy is measured from TOP; with the camera between the face and one block above the rift's
        // top, the opening scales from 0 at horizontal distance 0.8 to full at 2.4, so a distance
        // of 1.6 halves it.
        if (vy > 0 && vy < RIFT_FOOT + height + 1.0F)
            open *= Math.max(0.0F, Math.min(1.0F, (within - 0.8F) / 1.6F));
        // Short rifts get narrower: the factor reaches 1 at height 5.25, and height 2.65 gives
        // about 0.63.
        float half = RIFT_HALF * open * Math.min(1.0F, height / RIFT_HEIGHT + 0.25F);
        if (half < 0.01F) return;

        // centreline with a gentle sideways sway; width follows a sine bell
        int n = 24;
        float[] ex = new float[n + 1], ey = new float[n + 1], ez = new float[n + 1], w = new float[n + 1];
        for (int i = 0; i <= n; i++) {
            float s = (float) i / n;
            float bell = (float) Math.sin(Math.PI * s);
            // Sway and width both carry the bell, so both tips sit on the axis with zero width.
            float sway = 0.10F * (float) Math.sin(s * Math.PI * 2.6 + t * 0.031F) * bell;
            ex[i] = cx + rx * sway;
            ey[i] = foot + height * s;
            ez[i] = cz + rz * sway;
            w[i] = half * (float) Math.pow(bell, 0.75);
        }

        // void pass: the rift's shape as a double-sided strip of the end-portal field
        for (int i = 0; voidPass && i < n; i++) {
            float lx0 = ex[i] - rx * w[i], lz0 = ez[i] - rz * w[i];
            float hx0 = ex[i] + rx * w[i], hz0 = ez[i] + rz * w[i];
            float lx1 = ex[i + 1] - rx * w[i + 1], lz1 = ez[i + 1] - rz * w[i + 1];
            float hx1 = ex[i + 1] + rx * w[i + 1], hz1 = ez[i + 1] + rz * w[i + 1];
            vertex(field, pose, lx0, ey[i], lz0);
            vertex(field, pose, hx0, ey[i], hz0);
            vertex(field, pose, hx1, ey[i + 1], hz1);
            vertex(field, pose, lx1, ey[i + 1], lz1);
            vertex(field, pose, lx1, ey[i + 1], lz1);
            vertex(field, pose, hx1, ey[i + 1], hz1);
            vertex(field, pose, hx0, ey[i], hz0);
            vertex(field, pose, lx0, ey[i], lz0);
        }

        if (voidPass) return;
        // Middle sample for the core flare; my equals ey[n/2] because n is even.
        float mx = ex[n / 2], mz = ez[n / 2], my = foot + height * 0.5F;
        // side -1 and +1 are the two edges; ox, oz point outward from the centreline on that side.
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < n; i++) {
                float s0 = (float) i / n, s1 = (float) (i + 1) / n;
                // f dims the edges toward both tips; the exponent 0.35 keeps it near full over
                // most of the length.
                float f0 = (float) Math.pow(Math.sin(Math.PI * s0), 0.35);
                float f1 = (float) Math.pow(Math.sin(Math.PI * s1), 0.35);
                float x0 = ex[i] + side * rx * w[i], z0 = ez[i] + side * rz * w[i];
                float x1 = ex[i + 1] + side * rx * w[i + 1], z1 = ez[i + 1] + side * rz * w[i + 1];
                float ox = side * rx, oz = side * rz;
                // bright pale edge, fading inward and outward
                edge(light, pose, x0, ey[i], z0, x1, ey[i + 1], z1, ox, oz, -0.025F, 0.0F, 0.93F, 0.88F, 1.0F, 0, 0, 0.9F * f0, 0.9F * f1);
                edge(light, pose, x0, ey[i], z0, x1, ey[i + 1], z1, ox, oz, 0.0F, 0.045F, 0.93F, 0.88F, 1.0F, 0.9F * f0, 0.9F * f1, 0, 0);
                // wider violet glow
                float sheen = Math.min(0.3F, Math.min(w[i], w[i + 1]) * 0.7F);
                edge(light, pose, x0, ey[i], z0, x1, ey[i + 1], z1, ox, oz, -sheen, 0.0F, VR, VG, VB, 0, 0, 0.3F * f0, 0.3F * f1);
                edge(light, pose, x0, ey[i], z0, x1, ey[i + 1], z1, ox, oz, 0.0F, 0.55F, VR, VG, VB, 0.32F * f0, 0.32F * f1, 0, 0);
            }
            // gold sparks climbing along each edge, brightest mid-way
            for (int k = 0; k < 5; k++) {
                // Each spark climbs 0.006 of the length per tick, about 167 ticks per climb; five
                // sparks are spaced a fifth apart, and the +1 side is shifted by 0.1.
                float s = (t * 0.006F + k / 5.0F + (side > 0 ? 0.1F : 0.0F)) % 1.0F;
                float fi = s * n;
                // The clamp keeps i+1 within index n; f interpolates position and half-width
                // between samples i and i+1.
                int i = Math.min(n - 1, (int) fi);
                float f = fi - i;
                float sx = ex[i] + (ex[i + 1] - ex[i]) * f + side * rx * (w[i] + (w[i + 1] - w[i]) * f);
                float sz = ez[i] + (ez[i + 1] - ez[i]) * f + side * rz * (w[i] + (w[i + 1] - w[i]) * f);
                float sy = ey[i] + (ey[i + 1] - ey[i]) * f;
                float a = (float) Math.sin(Math.PI * s);
                spark(light, pose, sx, sy, sz, rx, rz, 0.07F, GR, GG, GB, 0.90F * a * a);
            }
        }
        // bright core at the middle of the rift
        spark(light, pose, mx, my, mz, rx, rz, 0.14F * open, 1.0F, 0.97F, 1.0F, 0.55F);
        spark(light, pose, mx, my, mz, rx, rz, 0.50F * open, VR, VG, VB, 0.18F);
    }

    /** A soft axis column: alpha falls to zero across its width and toward its top. */
    private static void column(VertexConsumer c, Matrix4f pose, float cx, float cz, float rx, float rz,
                               float y0, float y1, float w0, float w1, float r, float g, float b, float a) {
        // Eight slices, each two quads from the centre line out to either side, with alpha at the
        // centre and zero at the outer edge.
        int n = 8;
        for (int i = 0; i < n; i++) {
            float s0 = (float) i / n, s1 = (float) (i + 1) / n;
            float ya = y0 + (y1 - y0) * s0, yb = y0 + (y1 - y0) * s1;
            float wa = w0 + (w1 - w0) * s0, wb = w0 + (w1 - w0) * s1;
            // Quadratic fall-off: a=0.13 gives about 0.0325 halfway up and zero at the top.
            float aa = a * (1 - s0) * (1 - s0), ab = a * (1 - s1) * (1 - s1);
            // one half, then the other
            cv(c, pose, cx - rx * wa, ya, cz - rz * wa, r, g, b, 0);
            cv(c, pose, cx, ya, cz, r, g, b, aa);
            cv(c, pose, cx, yb, cz, r, g, b, ab);
            cv(c, pose, cx - rx * wb, yb, cz - rz * wb, r, g, b, 0);

            cv(c, pose, cx, ya, cz, r, g, b, aa);
            cv(c, pose, cx + rx * wa, ya, cz + rz * wa, r, g, b, 0);
            cv(c, pose, cx + rx * wb, yb, cz + rz * wb, r, g, b, 0);
            cv(c, pose, cx, yb, cz, r, g, b, ab);
        }
    }

    /**
     * Emits one quad between two edge points, pushed along (ox, oz) by in on one side and out on
     * the other, with separate alphas for each side at each end; it is skipped when all four
     * alphas are at most 0.004.
     */
    private static void edge(VertexConsumer c, Matrix4f pose, float x0, float y0, float z0, float x1, float y1, float z1,
                             float ox, float oz, float in, float out, float r, float g, float b,
                             float aIn0, float aIn1, float aOut0, float aOut1) {
        if (Math.max(Math.max(aIn0, aIn1), Math.max(aOut0, aOut1)) <= 0.004F) return;
        cv(c, pose, x0 + ox * in, y0, z0 + oz * in, r, g, b, aIn0);
        cv(c, pose, x0 + ox * out, y0, z0 + oz * out, r, g, b, aOut0);
        cv(c, pose, x1 + ox * out, y1, z1 + oz * out, r, g, b, aOut1);
        cv(c, pose, x1 + ox * in, y1, z1 + oz * in, r, g, b, aIn1);
    }

    /**
     * Four-pointed flare in the plane of the tangent and the vertical: a tall quad with tips at ±s
     * vertically and ±0.35s across, and a wide quad the other way round; tips carry full alpha,
     * inner points 0.4 of it.
     */
    private static void spark(VertexConsumer c, Matrix4f pose, float x, float y, float z, float rx, float rz,
                              float s, float r, float g, float b, float a) {
        if (a <= 0.004F || s <= 0.0F) return;
        cv(c, pose, x, y + s, z, r, g, b, a);
        cv(c, pose, x + rx * s * 0.35F, y, z + rz * s * 0.35F, r, g, b, a * 0.4F);
        cv(c, pose, x, y - s, z, r, g, b, a);
        cv(c, pose, x - rx * s * 0.35F, y, z - rz * s * 0.35F, r, g, b, a * 0.4F);
        cv(c, pose, x - rx * s, y, z - rz * s, r, g, b, a);
        cv(c, pose, x, y + s * 0.35F, z, r, g, b, a * 0.4F);
        cv(c, pose, x + rx * s, y, z + rz * s, r, g, b, a);
        cv(c, pose, x, y - s * 0.35F, z, r, g, b, a * 0.4F);
    }

    /**
     * A square ring at world height {@code y}: four mitred ribbons, each a flat band and an
     * upright band, bright along the square's edge and fading outward.
     */
    private static void ring(VertexConsumer c, Matrix4f pose, float cx, float cz, float y, float half, float turn,
                             float width, float r, float g, float b, float a) {
        if (a <= 0.004F) return;
        float[] p = squareCorners(cx, cz, half, turn);
        for (int q = 0; q < 4; q++) {
            int m = (q + 1) % 4;
            float x0 = p[q * 2], z0 = p[q * 2 + 1], x1 = p[m * 2], z1 = p[m * 2 + 1];
            float dx = x1 - x0, dz = z1 - z0;
            float len = (float) Math.sqrt(dx * dx + dz * dz);
            // A zero half-size gives zero-length edges; skipping them avoids dividing by len.
            if (len < 0.00001F) continue;
            float sx = -dz / len * width, sz = dx / len * width;      // across the ribbon
            // Extending each ribbon half its width past both corners makes neighbouring ribbons
            // overlap, leaving no notch at the corners.
            float ex = dx / len * width * 0.5F, ez = dz / len * width * 0.5F; // mitre extension
            float ax = x0 - ex, az = z0 - ez, bx = x1 + ex, bz = z1 + ez;
            // flat band
            cv(c, pose, ax - sx, y, az - sz, r, g, b, 0.0F);
            cv(c, pose, ax, y, az, r, g, b, a);
            cv(c, pose, bx, y, bz, r, g, b, a);
            cv(c, pose, bx - sx, y, bz - sz, r, g, b, 0.0F);

            cv(c, pose, ax, y, az, r, g, b, a);
            cv(c, pose, ax + sx, y, az + sz, r, g, b, 0.0F);
            cv(c, pose, bx + sx, y, bz + sz, r, g, b, 0.0F);
            cv(c, pose, bx, y, bz, r, g, b, a);

            // upright band, so the ring still shows when seen edge-on
            cv(c, pose, ax, y - width, az, r, g, b, 0.0F);
            cv(c, pose, ax, y, az, r, g, b, a);
            cv(c, pose, bx, y, bz, r, g, b, a);
            cv(c, pose, bx, y - width, bz, r, g, b, 0.0F);

            cv(c, pose, ax, y, az, r, g, b, a);
            cv(c, pose, ax, y + width, az, r, g, b, 0.0F);
            cv(c, pose, bx, y + width, bz, r, g, b, 0.0F);
            cv(c, pose, bx, y, bz, r, g, b, a);
        }
    }

    /**
     * Clamps alpha into 0..1, whatever fade products the callers pass.
     */
    private static void cv(VertexConsumer c, Matrix4f pose, float x, float y, float z, float r, float g, float b, float a) {
        c.addVertex(pose, x, y, z).setColor(r, g, b, Math.max(0.0F, Math.min(1.0F, a)));
    }

    /**
     * Scans dx in the outer loop and dz in the inner one, returning the first middle found; a
     * middle at dx=1, dz=0 gives 2*3+1=7, and the block itself gives 4.
     */
    private static int findCentre(Level level, BlockPos pos) {
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (isMiddle(level, pos.offset(dx, 0, dz))) return (dx + 1) * 3 + (dz + 1);
            }
        }
        return -1;
    }

    /**
     * A middle needs all nine cells of its 3x3 to be gates and the four cells two steps away along
     * the axes to be other blocks, so a 3x3 with a gate just beyond the middle of any side does
     * not count.
     */
    private static boolean isMiddle(Level level, BlockPos c) {
        for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
                if (!isGate(level, c.offset(dx, 0, dz))) return false;
        return !isGate(level, c.north(2)) && !isGate(level, c.south(2))
                && !isGate(level, c.east(2)) && !isGate(level, c.west(2));
    }

    private static boolean isGate(Level level, BlockPos pos) {
        return level.getBlockState(pos).is(ModBlocks.HYPERCUBE_GATE.get());
    }

    private static void motif(VertexConsumer c, Matrix4f pose, float cx, float cz, float half, float t, BlockPos pos) {
        // Line widths scale with half, so the 3x3 and one-block motifs keep the same proportions.
        float h = half * 0.98F;
        float line = 0.018F * half;

        // outer frame and its glow
        square(c, pose, cx, cz, h, 0, line * 1.2F, GR, GG, GB, 0.55F);
        square(c, pose, cx, cz, h, 0, line * 5.0F, GR, GG, GB, 0.08F);

        // nested squares drifting inward, shrinking and turning
        int n = 7;
        // Shared phase: each square's u grows by 0.0009 per tick, a full cycle in about 1111
        // ticks.
        float drift = t * 0.0009F;
        float[][] corners = new float[n][];
        float[] depth = new float[n];
        float[] fades = new float[n];
        for (int i = 0; i < n; i++) {
            // The seven squares sit evenly spaced in u and wrap; size falls from 0.70h at u=0 to
            // about 0.05h at u=1, and the fade is zero at both ends so the wrap is unseen.
            float u = ((i + drift * n) % n) / n;          // 0 = outer (fresh), 1 = inner (dying)
            float size = h * 0.70F * (float) Math.exp(-2.6F * u);
            float turn = u * (float) Math.PI * 0.75F + t * 0.0015F;
            float fade = (float) Math.pow(Math.sin(Math.PI * u), 0.7);
            corners[i] = squareCorners(cx, cz, size, turn);
            depth[i] = u;
            fades[i] = fade;
            square(c, pose, cx, cz, size, turn, line, GR, GG, GB, 0.75F * fade);
            square(c, pose, cx, cz, size, turn, line * 4.0F, GR, GG, GB, 0.10F * fade);
        }
        // corner filaments joining consecutive squares
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            // Corners are matched by index q, so each filament links the same corner on both
            // squares.
            if (depth[j] <= depth[i]) continue; // the wrap from innermost to outermost
            float a = 0.40F * Math.min(fades[i], fades[j]);
            for (int q = 0; q < 4; q++)
                line(c, pose, corners[i][q * 2], corners[i][q * 2 + 1], corners[j][q * 2], corners[j][q * 2 + 1],
                        line * 0.8F, VR, VG, VB, a);
        }

        // four violet spiral arms, slowly turning
        for (int arm = 0; arm < 4; arm++) {
            // Four arms a quarter turn apart, turning backward by 0.0035 radians per tick.
            float base = arm * (float) Math.PI * 0.5F - t * 0.0035F;
            float px = cx, pz = cz;
            for (int s = 1; s <= 28; s++) {
                float k = s / 28.0F;
                // The radius grows with k squared from 0.08h to 0.96h while the angle sweeps 4.2
                // radians; the first point only starts the first segment.
                float rest = h * 0.08F + (h * 0.88F) * k * k;
                float a = base + k * 4.2F;
                float x = cx + (float) Math.cos(a) * rest;
                float z = cz + (float) Math.sin(a) * rest;
                if (s > 1) {
                    // The fade reaches 1 at k=0.2 and falls to 0 at the tip; unjoined lines end
                    // flush, without overlapping.
                    float fade = (1 - k) * Math.min(1.0F, k * 5.0F);
                    line(c, pose, px, pz, x, z, line * (0.8F + 2.0F * k), VR, VG, VB, 0.75F * fade, false);
                }
                px = x;
                pz = z;
            }
        }

        // blinking almond eye outline
        float blink = blink(t, pos);
        // The half-height scales with blink, so at blink 0 both arcs collapse onto z=cz.
        float ew = h * 0.34F, eh = h * 0.16F * blink;
        float ppx = cx, ppz = cz - eh, pnx = cx, pnz = cz + eh;
        for (int s = 1; s <= 12; s++) {
            float a = (float) Math.PI * s / 12.0F;
            // Upper arc at cz minus sin·eh and lower at cz plus sin·eh, both running from cx-ew at
            // angle 0 to cx+ew at π; each step recomputes the previous point from s-1.
            float x = cx - (float) Math.cos(a) * ew, zt = cz - (float) Math.sin(a) * eh, zb = cz + (float) Math.sin(a) * eh;
            float x0 = cx - (float) Math.cos(Math.PI * (s - 1) / 12.0) * ew, zt0 = cz - (float) Math.sin(Math.PI * (s - 1) / 12.0) * eh;
            float zb0 = cz + (float) Math.sin(Math.PI * (s - 1) / 12.0) * eh;
            line(c, pose, x0, zt0, x, zt, line * 1.1F, GR, GG, GB, 0.80F, false);
            line(c, pose, x0, zb0, x, zb, line * 1.1F, GR, GG, GB, 0.80F, false);
        }
        // dilating pupil and its violet glow
        float pupil = 0.55F + 0.45F * (float) Math.sin(t * 0.07F);
        lens(c, pose, cx, cz, h * 0.035F * (0.6F + 0.4F * pupil) * blink, h * 0.15F * blink, 1.0F, 0.96F, 1.0F, 0.9F);
        lens(c, pose, cx, cz, h * 0.11F * blink, h * 0.19F * blink, VR, VG, VB, 0.35F);

        // twinkling stars at positions seeded by the block position
        long seed = mix(pos.asLong() ^ 0x5A3CL);
        for (int i = 0; i < 9; i++) {
            seed = mix(seed + i * -7046029254386353131L);
            float x = cx - h + unit(seed) * (2.0F * h);
            seed = mix(seed ^ 0xd1b54a32d192ed03L);
            float z = cz - h + unit(seed) * (2.0F * h);
            // Each star has its own rate and phase; negative sine halves clamp to zero, so every
            // star is dark for part of its cycle, and squaring the alpha sharpens the twinkle.
            float a = (float) Math.max(0.0, Math.sin(t * (0.05F + i * 0.007F) + i * 2.3F));
            diamond(c, pose, x, z, line * 1.6F, GR, GG, GB, 0.7F * a * a);
        }
    }

    /** 0 = shut, 1 = open. The blink period varies with the block position. */
    private static float blink(float t, BlockPos pos) {
        // The period ranges from 160 to 239 ticks with position, so neighbouring gates blink out
        // of step.
        float period = 160.0F + Math.floorMod(pos.asLong(), 80L);
        float phase = t % period;
        // Only the first 10 ticks of each period blink: the value falls linearly from 1 at phase 0
        // to 0 at phase 5 and returns to 1 at 10.
        if (phase > 10.0F) return 1.0F;
        return Math.abs(phase - 5.0F) / 5.0F;
    }

    private static float[] squareCorners(float cx, float cz, float size, float turn) {
        float[] p = new float[8];
        for (int q = 0; q < 4; q++) {
            // Corners lie at 45° plus turn plus q quarter turns, radius size·√2, so size is the
            // half-side; turn 0 and size 1 put the first corner at (cx+1, cz+1).
            float a = turn + q * (float) Math.PI * 0.5F + (float) Math.PI * 0.25F;
            p[q * 2] = cx + (float) Math.cos(a) * size * (float) Math.sqrt(2.0);
            p[q * 2 + 1] = cz + (float) Math.sin(a) * size * (float) Math.sqrt(2.0);
        }
        return p;
    }

    private static void square(VertexConsumer c, Matrix4f pose, float cx, float cz, float size, float turn,
                               float width, float r, float g, float b, float a) {
        // Every side goes through the joined line, so the sides overlap at the corners.
        float[] p = squareCorners(cx, cz, size, turn);
        for (int q = 0; q < 4; q++) {
            int n = (q + 1) % 4;
            line(c, pose, p[q * 2], p[q * 2 + 1], p[n * 2], p[n * 2 + 1], width, r, g, b, a);
        }
    }

    private static void line(VertexConsumer c, Matrix4f pose, float x0, float z0, float x1, float z1,
                             float width, float r, float g, float b, float a) {
        line(c, pose, x0, z0, x1, z1, width, r, g, b, a, true);
    }

    private static void line(VertexConsumer c, Matrix4f pose, float x0, float z0, float x1, float z1,
                             float width, float r, float g, float b, float a, boolean joined) {
        if (a <= 0.004F) return;
        float dx = x1 - x0, dz = z1 - z0;
        float len = (float) Math.sqrt(dx * dx + dz * dz);
        if (len < 0.00001F) return;
        float sx = -dz / len * width, sz = dx / len * width;
        // joined extends both ends by half the width to fill square corners; unjoined segments end
        // flush.
        float ex = joined ? dx / len * width * 0.5F : 0, ez = joined ? dz / len * width * 0.5F : 0;
        float ax = x0 - ex, az = z0 - ez, bx = x1 + ex, bz = z1 + ez;
        // Two quads, one on each side of the line, opaque on the line and transparent at ±width.
        color(c, pose, ax - sx, az - sz, r, g, b, 0.0F);
        color(c, pose, ax, az, r, g, b, a);
        color(c, pose, bx, bz, r, g, b, a);
        color(c, pose, bx - sx, bz - sz, r, g, b, 0.0F);

        color(c, pose, ax, az, r, g, b, a);
        color(c, pose, ax + sx, az + sz, r, g, b, 0.0F);
        color(c, pose, bx + sx, bz + sz, r, g, b, 0.0F);
        color(c, pose, bx, bz, r, g, b, a);
    }

    /** A flat lens on the face: half-width w * sqrt(1 - (z/h)^2) along z. */
    private static void lens(VertexConsumer c, Matrix4f pose, float cx, float cz, float w, float h,
                             float r, float g, float b, float a) {
        // Guards the division z0/h; a zero height occurs when blink is 0.
        if (h < 0.0001F) return;
        int n = 8;
        for (int i = 0; i < n; i++) {
            float z0 = -h + 2.0F * h * i / n, z1 = -h + 2.0F * h * (i + 1) / n;
            // The max clamps small negative values from rounding at the ends ±h.
            float w0 = w * (float) Math.sqrt(Math.max(0.0F, 1 - (z0 / h) * (z0 / h)));
            float w1 = w * (float) Math.sqrt(Math.max(0.0F, 1 - (z1 / h) * (z1 / h)));
            color(c, pose, cx - w0, cz + z0, r, g, b, a);
            color(c, pose, cx + w0, cz + z0, r, g, b, a);
            color(c, pose, cx + w1, cz + z1, r, g, b, a);
            color(c, pose, cx - w1, cz + z1, r, g, b, a);
        }
    }

    private static void diamond(VertexConsumer c, Matrix4f pose, float x, float z, float s,
                                float r, float g, float b, float a) {
        if (a <= 0.004F) return;
        // One quad with its corners at distance s along ±z and ±x.
        color(c, pose, x, z - s, r, g, b, a);
        color(c, pose, x + s, z, r, g, b, a);
        color(c, pose, x, z + s, r, g, b, a);
        color(c, pose, x - s, z, r, g, b, a);
    }

    private static void color(VertexConsumer c, Matrix4f pose, float x, float z, float r, float g, float b, float a) {
        // Places every flat figure at the single height Y.
        c.addVertex(pose, x, Y, z).setColor(r, g, b, Math.max(0.0F, Math.min(1.0F, a)));
    }

    private static void vertex(VertexConsumer c, Matrix4f pose, float x, float y, float z) {
        c.addVertex(pose, x, y, z);
    }

    private static long mix(long value) {
        // Rounds of shift, xor and multiply spread every input bit over the output, so nearby
        // block positions give unrelated values.
        value ^= value >>> 33;
        value *= -49064778989728563L;
        value ^= value >>> 33;
        value *= -4265267296055464877L;
        value ^= value >>> 33;
        return value;
    }

    private static float unit(long value) {
        // Takes the top 24 bits and scales them into 0..1 inclusive; all ones gives 1.0.
        return ((value >>> 40) & 0xFFFFFF) / 16777215.0F;
    }

    @Override
    public AABB getRenderBoundingBox(HypercubeGateBlockEntity gate) {
        BlockPos pos = gate.getBlockPos();
        // A 5x5 footprint centred on the block covers the 3x3 motif and the rings, whose diagonals
        // reach about 2.2 from the centre including glow; the top at CLEAR_MAX+1 clears the
        // tallest beam, which ends near 16.75.
        return new AABB(pos.getX() - 2, pos.getY(), pos.getZ() - 2,
                pos.getX() + 3, pos.getY() + CLEAR_MAX + 1, pos.getZ() + 3);
    }

    @Override
    public boolean shouldRenderOffScreen(HypercubeGateBlockEntity gate) {
        // Keeps drawing when the block itself is out of view, so the tall rift still shows when
        // only its upper part is on screen.
        return true;
    }

    public int getViewDistance() {
        // Reports a view distance of 128.
        return 128;
    }

}
