package com.welnorex.divinity.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Shape and procedural glow of the Godblade.
 *
 * <p>The blade body is a baked model ({@link #BODY}) drawn through the item
 * renderer. The glowing parts (starfield, blade edges, constellation, gem and
 * pommel stars, wing sparks, halo and orbiting motes) are procedural geometry
 * drawn on top of that model, authored in model units and scaled by 1/16.
 */
public final class GodbladeVisuals {

    /** Baked body model. */
    public static final ResourceLocation BODY =
            ResourceLocation.fromNamespaceAndPath("divinity", "item/astral_godblade_body");
    public static final ModelResourceLocation BODY_MODEL = ModelResourceLocation.standalone(BODY);

    /** Solid blade body: entity cutout on the block atlas, no culling. */
    private static final RenderType BODY_TYPE = RenderType.entityCutoutNoCull(InventoryMenu.BLOCK_ATLAS);

    public static final float HAND_Y = -10F;
    /** Top of the grip wrap. */
    public static final float GRIP_Y = -10.8F;
    public static final float POMMEL_END = -15.4F;
    public static final float BLADE_TIP = 31.6F;
    public static final float MID_Y = 8.1F;

    // Blade geometry in model units.
    private static final float BLADE_Y0 = -6.8F;
    private static final float BLADE_SHOULDER = 26.4F;
    private static final float BLADE_W0 = 4.6F;
    private static final float BLADE_W1 = 3.4F;
    private static final float HALF_THICK = 0.5F;

    private static final float GEM_Y = -7.7F;
    private static final float GEM_HALF_DEPTH = 1.15F;
    private static final float POMMEL_Y = -14.0F;
    private static final float POMMEL_HALF_DEPTH = 0.875F;
    private static final float WING_START = 2.6F;
    private static final float WING_REACH = 2.9F;
    private static final float WING_CURL = 2.2F;
    private static final float WING_LIFT = 0.15F;
    private static final float SOCKET_DX = 6.16F;
    private static final float SOCKET_DY = 2.65F;
    private static final float SOCKET_HALF_DEPTH = 0.8F;

    /** Render context — controls which layers are drawn and how bright. */
    public enum Mode { GUI, FIRST_PERSON, WORLD }

    private GodbladeVisuals() {}

    /** Continuous animation clock (ticks, partial-tick interpolated). */
    public static float time() {
        Minecraft mc = Minecraft.getInstance();
        float partial = mc.getTimer().getGameTimeDeltaPartialTick(false);
        // Without a level, milliseconds divided by 50 give the same 20 steps per second as game
        // ticks, so animation speed matches in menus.
        long ticks = mc.level != null ? mc.level.getGameTime() : System.currentTimeMillis() / 50L;
        // The tick count wraps every 72000 ticks (one hour at 20 ticks per second) so the float
        // keeps enough precision for the partial tick. Past a few million, float steps grow
        // coarser than one tick. Each wrap makes every animation jump once.
        return (ticks % 72000L) + partial;
    }

    /**
     * Renders the full blade: baked body + procedural glow.
     *
     * @param dim 0..1 visibility factor multiplied into every glow
     */
    public static void render(ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                              int light, int overlay, Mode mode, float time, float dim) {
        DivineGlint.pushItem(stack);
        // The pop sits in finally so every push is matched, even if rendering the blade throws.
        try {
            renderBlade(stack, pose, buffers, light, overlay, mode, time, dim);
        } finally {
            DivineGlint.popItem();
        }
    }

    private static void renderBlade(ItemStack stack, PoseStack pose, MultiBufferSource buffers,
                                    int light, int overlay, Mode mode, float time, float dim) {
        Minecraft mc = Minecraft.getInstance();

        // Solid body through the item renderer (block atlas + foil layer).
        BakedModel body = mc.getModelManager().getModel(BODY_MODEL);
        // The foil flag adds the enchantment glint only when the stack has foil.
        VertexConsumer solid = ItemRenderer.getFoilBufferDirect(buffers, BODY_TYPE, true, stack.hasFoil());
        mc.getItemRenderer().renderModelLists(body, stack, light, overlay, pose, solid);

        // Glow layers — model units scaled down by 1/16.
        pose.pushPose();
        pose.scale(0.0625F, 0.0625F, 0.0625F);
        // The matrix is read after the 1/16 scale, so every glow layer below is authored in model
        // units, with 8 as the centre on X and Z. It stays valid only until the popPose at the
        // end.
        Matrix4f m = pose.last().pose();
        renderStarfield(buffers.getBuffer(DivinityRenderTypes.endPortal()), m);

        VertexConsumer glow = buffers.getBuffer(DivinityRenderTypes.rays());
        float k = Mth.clamp(dim, 0F, 1F);
        // One slow breath drives the edge glow.
        float breathe = 0.75F + 0.25F * Mth.sin(time * 0.11F);
        // The GUI gets a dimmer edge than the hand or world views, and k scales every layer.
        renderEdges(glow, m, time, (mode == Mode.GUI ? 0.45F : 0.8F) * breathe * k);
        renderConstellation(glow, m, time, (mode == Mode.GUI ? 0.5F : 0.85F) * k);
        // Gem and pommel stars on both faces; the gem pulses, larger in the GUI.
        float gemPulse = 0.6F + 0.4F * Mth.sin(time * 0.17F);
        // The pulse spans 0.2 to 1, so size scales by 0.84 to 1. In the GUI that is about 2.86 to
        // 3.4.
        float gemSize = (mode == Mode.GUI ? 3.4F : 2.4F) * (0.8F + 0.2F * gemPulse);
        float pommelSize = mode == Mode.GUI ? 2.2F : 1.3F;
        for (int side = -1; side <= 1; side += 2) {
            star(glow, m, 8F, GEM_Y, 8F + side * 1.23F,
                    gemSize, 1.0F, 0.35F, 1.0F, 0.75F * gemPulse * k);
            star(glow, m, 8F, POMMEL_Y, 8F + side * 0.955F,
                    pommelSize, 0.7F, 0.9F, 1.0F, 0.6F * k);
        }
        renderWings(glow, m, time, mode, k);
        if (mode != Mode.GUI) renderHalo(glow, m, time, k);
        if (mode == Mode.WORLD) renderOrbit(glow, m, time, k);
        pose.popPose();
    }

    /** Half-width of the blade at model-space height {@code y}. */
    private static float bladeHalfWidth(float y) {
        // The blade narrows linearly from half-width 2.3 at BLADE_Y0 to 1.7 at the shoulder, then
        // to 0 at the tip. Heights outside that range clamp to 2.3 or 0.
        if (y <= BLADE_SHOULDER) {
            float t = (y - BLADE_Y0) / (BLADE_SHOULDER - BLADE_Y0);
            return 0.5F * (BLADE_W0 + (BLADE_W1 - BLADE_W0) * Mth.clamp(t, 0F, 1F));
        }
        float t = (y - BLADE_SHOULDER) / (BLADE_TIP - BLADE_SHOULDER);
        return 0.5F * BLADE_W1 * (1F - Mth.clamp(t, 0F, 1F));
    }

    // ------------------------------------------------------------------
    // Layers
    // ------------------------------------------------------------------

    /**
     * The starfield face layer: a strip of trapezoids down each face of the
     * blade at ±0.55 model units, inset from the blade edge.
     */
    private static void renderStarfield(VertexConsumer c, Matrix4f m) {
        final float depth = 0.55F;
        float[] ys = {-6.0F, -1.0F, 5.0F, 11.0F, 17.0F, 23.0F, 26.4F, 28.4F, 29.8F};
        for (int side = -1; side <= 1; side += 2) {
            float z = 8F + side * depth;
            for (int i = 0; i < ys.length - 1; i++) {
                float y0 = ys[i], y1 = ys[i + 1];
                // The face is inset 0.75 from the edge, then scaled by 0.8. At y=-6 the half-width
                // 2.29 gives 1.23. Near the tip the inset goes negative, so the 0.05 floor, 0.04
                // after scaling, keeps the trapezoid from flipping.
                float w0 = Math.max(0.05F, bladeHalfWidth(y0) - 0.75F) * 0.8F;
                float w1 = Math.max(0.05F, bladeHalfWidth(y1) - 0.75F) * 0.8F;
                // The two faces use opposite vertex orders, each counter-clockwise seen from
                // outside. These quads are emitted once, not in both windings like tri.
                if (side > 0) {
                    c.addVertex(m, 8F - w0, y0, z);
                    c.addVertex(m, 8F + w0, y0, z);
                    c.addVertex(m, 8F + w1, y1, z);
                    c.addVertex(m, 8F - w1, y1, z);
                } else {
                    c.addVertex(m, 8F + w0, y0, z);
                    c.addVertex(m, 8F - w0, y0, z);
                    c.addVertex(m, 8F - w1, y1, z);
                    c.addVertex(m, 8F + w1, y1, z);
                }
            }
        }
    }

    /**
     * Edge glow along both long edges of the blade, fading outwards, with a
     * hot spot travelling up the blade.
     */
    private static void renderEdges(VertexConsumer c, Matrix4f m, float time, float k) {
        // A near-zero strength skips all 312 edge vertices.
        if (k <= 0.01F) return;
        final int steps = 26;
        float outset = 0.9F;
        for (int side = -1; side <= 1; side += 2) {
            for (int i = 0; i < steps; i++) {
                float y0 = BLADE_Y0 + (BLADE_TIP - BLADE_Y0) * i / steps;
                float y1 = BLADE_Y0 + (BLADE_TIP - BLADE_Y0) * (i + 1) / steps;
                float x0 = 8F + side * bladeHalfWidth(y0);
                float x1 = 8F + side * bladeHalfWidth(y1);
                // Travelling hot spot up the blade.
                float run = (time * 0.06F) % 1F * (BLADE_TIP - BLADE_Y0) + BLADE_Y0;
                // The boost reaches 2.4x at the hot spot and falls to none 4.5 units away. At full
                // brightness 0.45 * 0.8 * 2.4 is about 0.86, so the min(1) rarely applies.
                float pulse0 = 1F + 1.4F * Mth.clamp(1F - Math.abs(y0 - run) / 4.5F, 0F, 1F);
                float pulse1 = 1F + 1.4F * Mth.clamp(1F - Math.abs(y1 - run) / 4.5F, 0F, 1F);
                float a0 = Math.min(1F, 0.45F * k * pulse0);
                float a1 = Math.min(1F, 0.45F * k * pulse1);
                // The inner vertices on the blade edge carry alpha and the outer ones carry 0, so
                // the glow fades outward. The vertex order inner y0, inner y1, outer y1, outer y0
                // must match the alpha order.
                quad(c, m, x0, y0, 8F, x1, y1, 8F, x1 + side * outset, y1, 8F, x0 + side * outset, y0, 8F,
                        0.35F, 0.55F, 1.0F, a0, a1, 0.0F, 0.0F);
            }
        }
    }

    /**
     * Wing sockets: a star at each socket that flares when its spark arrives,
     * plus (outside the GUI) a spark travelling out from the gem along each
     * wing. The two wings run half a cycle apart.
     */
    private static void renderWings(VertexConsumer c, Matrix4f m, float time, Mode mode, float k) {
        for (int side = -1; side <= 1; side += 2) {
            // The run covers [0, 1.6) in about 89 ticks. The spark shows while run < 1, the socket
            // flares around run = 1, and the rest is idle. The other wing is offset by 0.5 run
            // units.
            float run = (time * 0.018F + (side > 0 ? 0F : 0.5F)) % 1.6F;

            // Socket star, flaring as the spark arrives.
            float arrival = Mth.clamp(1F - Math.abs(run - 1F) / 0.25F, 0F, 1F);
            float flare = 0.55F + 0.2F * Mth.sin(time * 0.17F + side) + 0.6F * arrival;
            // The side sign mirrors both x and y, so the sockets sit point-symmetric about the
            // gem.
            float tx0 = 8F + side * SOCKET_DX, ty0 = GEM_Y + side * SOCKET_DY;
            float starSize = (mode == Mode.GUI ? 2.2F : 1.4F) * (0.85F + 0.35F * arrival);
            for (int f = -1; f <= 1; f += 2) {
                star(c, m, tx0, ty0, 8F + f * 0.88F, starSize, 1.0F, 0.4F, 1.0F, Math.min(1F, 0.6F * flare) * k);
            }

            // Travelling spark (not in the GUI, only during the first part of the cycle).
            if (mode == Mode.GUI || run >= 1F) continue;
            float t = run;
            float x = 8F + side * (WING_START + WING_REACH * t);
            // At t near 1 the spark reaches about (8 ± 5.5, GEM_Y ± 2.35), close to the socket at
            // (8 ± 6.16, GEM_Y ± 2.65).
            float y = GEM_Y + side * (WING_LIFT + WING_CURL * (float) Math.pow(t, 2.2));
            // This goes from 0.81 at t = 0 to 0.56 at t = 1.
            float half = (1.5F - 0.5F * t) * 0.5F + 0.06F; // face offset, shrinks as the spark travels
            // The sine is 0 at both ends of t in [0, 1), so the spark fades in and out rather than
            // popping.
            float a = 0.85F * Mth.sin(t * Mth.PI) * k;
            for (int f = -1; f <= 1; f += 2) {
                star(c, m, x, y, 8F + f * half, 0.75F, 1.0F, 0.55F, 1.0F, a);
            }
        }
    }

    /**
     * A fixed chain of stars down the blade, each with its own twinkle phase,
     * joined to its neighbours by faint lines.
     */
    private static void renderConstellation(VertexConsumer c, Matrix4f m, float time, float k) {
        float[][] pts = {
                {7.6F, -4.4F}, {8.5F, 0.8F}, {7.7F, 6.0F}, {8.4F, 11.3F},
                {7.6F, 16.5F}, {8.4F, 21.6F}, {8.0F, 26.6F}
        };
        for (int side = -1; side <= 1; side += 2) {
            // This sits 0.04 in front of the starfield face at 0.55, so the two never share a
            // plane.
            float z = 8F + side * 0.59000003F; // just outside the starfield face
            for (int i = 0; i < pts.length; i++) {
                // The i * 1.7 phase keeps neighbouring stars from twinkling in step.
                float tw = 0.55F + 0.45F * Mth.sin(time * 0.23F + i * 1.7F);
                star(c, m, pts[i][0], pts[i][1], z, 0.8F + 0.35F * tw, 0.85F, 0.92F, 1.0F, 0.9F * tw * k);
                if (i + 1 < pts.length) {
                    line(c, m, pts[i][0], pts[i][1], pts[i + 1][0], pts[i + 1][1], z, 0.08F,
                            0.6F, 0.75F, 1.0F, 0.35F * k);
                }
            }
        }
    }

    /**
     * A slowly turning horizontal ring of dashes around the blade just above
     * the hilt.
     */
    private static void renderHalo(VertexConsumer c, Matrix4f m, float time, float k) {
        float cy = -5.7000003F;
        float r = 3.7F + 0.15F * Mth.sin(time * 0.09F);
        int seg = 36;
        float spin = time * 0.05F;
        for (int i = 0; i < seg; i++) {
            float a0 = spin + Mth.TWO_PI * i / seg;
            float a1 = spin + Mth.TWO_PI * (i + 1) / seg;
            // Three bright dashes around the ring.
            float dash = 0.4F + 0.6F * Math.max(0F, Mth.sin(a0 * 3F - spin * 4F));
            float alpha = 0.5F * k * dash;
            float w = 0.18F; // ring half-width
            float x0i = 8F + Mth.cos(a0) * (r - w), z0i = 8F + Mth.sin(a0) * (r - w);
            float x0o = 8F + Mth.cos(a0) * (r + w), z0o = 8F + Mth.sin(a0) * (r + w);
            float x1i = 8F + Mth.cos(a1) * (r - w), z1i = 8F + Mth.sin(a1) * (r - w);
            float x1o = 8F + Mth.cos(a1) * (r + w), z1o = 8F + Mth.sin(a1) * (r + w);
            // The ring lies flat at y = cy, just above BLADE_Y0, and tri draws it from above and
            // below.
            quad(c, m, x0i, cy, z0i, x0o, cy, z0o, x1o, cy, z1o, x1i, cy, z1i,
                    0.55F, 0.7F, 1.0F, alpha, alpha, alpha, alpha);
        }
    }

    /**
     * World mode only: ten twinkling motes orbiting the blade while drifting
     * up along it.
     */
    private static void renderOrbit(VertexConsumer c, Matrix4f m, float time, float k) {
        for (int i = 0; i < 10; i++) {
            float phase = i * 2.3F;
            // Height wraps over 36.4 units, from -5.8 up to 30.6 just below the tip. Motes rise at
            // 1x, 2x or 3x speed by i % 3 and jump back to the bottom on wrap.
            float y = -5.8F + ((i * 3.7F + time * 0.06F * (1 + (i % 3))) % 36.4F);
            // The radius breathes between 2 and 4.
            float r = 3.0F + 1.0F * Mth.sin(time * 0.05F + phase); // breathing orbit
            float a = time * (0.05F + 0.015F * i) + phase;
            float x = 8F + Mth.cos(a) * r;
            float z = 8F + Mth.sin(a) * r;
            float twinkle = 0.5F + 0.5F * Mth.sin(time * 0.3F + phase * 3F);
            float size = 0.45F + 0.35F * twinkle;
            float alpha = 0.85F * twinkle * k;
            // Stars in two planes so the mote reads from any angle.
            star(c, m, x, y, z, size, 0.75F, 0.85F, 1.0F, alpha);
            starXZ(c, m, x, y, z, size, 0.75F, 0.85F, 1.0F, alpha);
        }
    }

    // ------------------------------------------------------------------
    // Primitives
    // ------------------------------------------------------------------

    /**
     * Emits a quad as two double-sided triangles with per-vertex alpha.
     */
    private static void quad(VertexConsumer c, Matrix4f m,
                             float x0, float y0, float z0, float x1, float y1, float z1,
                             float x2, float y2, float z2, float x3, float y3, float z3,
                             float r, float g, float b, float a0, float a1, float a2, float a3) {
        // The quad is split along the 0–2 diagonal, so the four corners must be given in order
        // around the edge.
        tri(c, m, x0, y0, z0, x1, y1, z1, x2, y2, z2, r, g, b, a0, a1, a2);
        tri(c, m, x0, y0, z0, x2, y2, z2, x3, y3, z3, r, g, b, a0, a2, a3);
    }

    /** Emits a triangle in both windings. */
    private static void tri(VertexConsumer c, Matrix4f m,
                            float x0, float y0, float z0, float x1, float y1, float z1,
                            float x2, float y2, float z2, float r, float g, float b,
                            float a0, float a1, float a2) {
        c.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
        c.addVertex(m, x1, y1, z1).setColor(r, g, b, a1);
        c.addVertex(m, x2, y2, z2).setColor(r, g, b, a2);
        // The second copy reverses the winding, so the triangle shows from both sides whatever the
        // culling.
        c.addVertex(m, x0, y0, z0).setColor(r, g, b, a0);
        c.addVertex(m, x2, y2, z2).setColor(r, g, b, a2);
        c.addVertex(m, x1, y1, z1).setColor(r, g, b, a1);
    }

    /** Four-point cross star in the XY plane facing ±Z, with a soft white core. */
    static void star(VertexConsumer c, Matrix4f m, float x, float y, float z,
                     float size, float r, float g, float b, float a) {
        // Near-invisible stars are skipped to save their 54 vertices.
        if (a <= 0.004F) return;
        float t = size * 0.18F;
        // Vertical arm (up + down): four spikes fanning from a narrow waist.
        tri(c, m, x, y, z, x - t, y, z, x, y + size, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x + t, y, z, x, y + size, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x - t, y, z, x, y - size, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x + t, y, z, x, y - size, z, r, g, b, a, 0, 0);
        // Horizontal arm.
        tri(c, m, x, y, z, x, y - t, z, x + size, y, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x, y + t, z, x + size, y, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x, y - t, z, x - size, y, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x, y + t, z, x - size, y, z, r, g, b, a, 0, 0);
        // Faint white diamond core.
        float h = size * 0.35F;
        quad(c, m, x - h, y, z, x, y - h, z, x + h, y, z, x, y + h, z,
                1.0F, 1.0F, 1.0F, a * 0.5F, a * 0.5F, a * 0.5F, a * 0.5F);
    }

    /** Cross star in the XZ plane, without the core. */
    private static void starXZ(VertexConsumer c, Matrix4f m, float x, float y, float z,
                               float size, float r, float g, float b, float a) {
        if (a <= 0.004F) return;
        float t = size * 0.18F;
        tri(c, m, x, y, z, x - t, y, z, x, y, z + size, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x + t, y, z, x, y, z + size, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x - t, y, z, x, y, z - size, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x + t, y, z, x, y, z - size, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x, y, z - t, x + size, y, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x, y, z + t, x + size, y, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x, y, z - t, x - size, y, z, r, g, b, a, 0, 0);
        tri(c, m, x, y, z, x, y, z + t, x - size, y, z, r, g, b, a, 0, 0);
    }

    /** Ribbon segment of half-width {@code w} in the XY plane at depth {@code z}. */
    private static void line(VertexConsumer c, Matrix4f m, float x0, float y0, float x1, float y1,
                             float z, float w, float r, float g, float b, float a) {
        float dx = x1 - x0, dy = y1 - y0;
        float len = Mth.sqrt(dx * dx + dy * dy);
        // A zero-length segment has no direction. Skipping it avoids dividing by zero.
        if (len < 1e-4F) return;
        // This is the perpendicular scaled to w. For (7.6,-4.4) to (8.5,0.8), the length is about
        // 5.28 and the offset about (-0.079, 0.014).
        float nx = -dy / len * w, ny = dx / len * w;
        quad(c, m, x0 - nx, y0 - ny, z, x1 - nx, y1 - ny, z,
                x1 + nx, y1 + ny, z, x0 + nx, y0 + ny, z, r, g, b, a, a, a, a);
    }

}
