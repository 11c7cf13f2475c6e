/*
 * Client-side drawing helpers for recipe views, mixing per-pixel fills with tinted texture blits
 * from a shared 256×128 widget sheet. Procedural effects and circle or line rasters are built from
 * px, which takes an RGB colour and a separate integer alpha. Texture draws go through blit, which
 * takes a float alpha and restores shader colour and blending after each use, so the next draw
 * starts from defaults. Rasterised circles are computed once per centre and radius and kept in a
 * static map for the life of the class, and the animated effects are driven by the hour-wrapped
 * clock from time().
 */
package com.welnorex.divinity.compat.jei;

import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import mezz.jei.api.gui.drawable.IDrawable;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Drawing helpers for the JEI recipe views. */
final class JeiFx {
    /**
     * Sheet holding the arrow (0,0, 24×11), spark (32,0, 3×3) and shadow (0,80, 64×14) regions;
     * WIDGETS_W and WIDGETS_H must match its pixel size for blit's UV scaling.
     */
    static final ResourceLocation WIDGETS = tex("widgets");
    static final int WIDGETS_W = 256, WIDGETS_H = 128;

    /**
     * Cache of rasterised circles keyed by centre and radius packed into one long; the lists are
     * shared between callers and must not be modified.
     */
    private static final Map<Long, List<int[]>> CIRCLES = new HashMap<>();
    /**
     * Radius in pixels of the light and darkness effects; both scan the 25×25 square around the
     * centre and skip pixels farther than this.
     */
    private static final int FX_R = 12;

    private JeiFx() {
    }

    static ResourceLocation tex(String name) {
        return ResourceLocation.fromNamespaceAndPath("divinity", "textures/gui/jei/" + name + ".png");
    }

    /**
     * Seconds wrapped every hour (3 600 000 ms), so the double stays small; animations driven by
     * it jump once when it wraps.
     */
    static double time() {
        return (Util.getMillis() % 3_600_000L) / 1000.0;
    }

    /**
     * Moves each channel toward 255 by fraction t and drops any alpha bits; e.g. 0x804020 at
     * t=0.25 gives r 128+127·0.25→160, g 112, b 88, i.e. 0xA07058.
     */
    static int lighten(int rgb, double t) {
        int r = (rgb >> 16) & 0xFF, g = (rgb >> 8) & 0xFF, b = rgb & 0xFF;
        r = (int) Math.round(r + (255 - r) * t);
        g = (int) Math.round(g + (255 - g) * t);
        b = (int) Math.round(b + (255 - b) * t);
        return (r << 16) | (g << 8) | b;
    }

    static void px(GuiGraphics g, int x, int y, int rgb, int alpha) {
        // Non-positive alpha draws nothing; alpha above 255 is clamped, and any top byte in rgb is
        // replaced.
        if (alpha <= 0) return;
        g.fill(x, y, x + 1, y + 1, (Math.min(255, alpha) << 24) | (rgb & 0xFFFFFF));
    }

    /** The pixels of a circle, ordered by angle. */
    static List<int[]> circle(int cx, int cy, int r) {
        // Packs centre and radius into one key, so repeated calls with the same arguments return
        // the same cached list.
        long key = ((long) cx << 40) ^ ((long) cy << 20) ^ r;
        return CIRCLES.computeIfAbsent(key, k -> {
            Set<Long> seen = new LinkedHashSet<>();
            List<int[]> pts = new ArrayList<>();
            // Midpoint circle walk over one octant: y rises each step, and x drops when the
            // decision value d shows the true circle has moved inside.
            int x = r, y = 0, d = 1 - r;
            while (x >= y) {
                // Each octant point is mirrored eight ways; at y=0 and at x=y the mirrors
                // coincide, so seen keeps only the first copy, e.g. r=1 yields just four points.
                int[][] oct = {{x, y}, {y, x}, {-y, x}, {-x, y}, {-x, -y}, {-y, -x}, {y, -x}, {x, -y}};
                for (int[] o : oct) {
                    if (seen.add(((long) o[0] << 32) ^ (o[1] & 0xFFFFFFFFL)))
                        pts.add(new int[] {cx + o[0], cy + o[1]});
                }
                y++;
                if (d < 0) d += 2 * y + 1;
                else {
                    x--;
                    d += 2 * (y - x) + 1;
                }
            }
            // Sorting by atan2 makes neighbouring indices neighbouring pixels around the ring,
            // which the dotted spacing in the drawing overload depends on.
            pts.sort((a, b) -> Double.compare(Math.atan2(a[1] - cy, a[0] - cx), Math.atan2(b[1] - cy, b[0] - cx)));
            return pts;
        });
    }

    /**
     * Draws the cached ring; dotted <= 0 draws every point, otherwise only indices 0, dotted,
     * 2·dotted and so on, so dotted 3 lights every third pixel.
     */
    static void circle(GuiGraphics g, int cx, int cy, int r, int rgb, int alpha, int dotted) {
        List<int[]> pts = circle(cx, cy, r);
        for (int i = 0; i < pts.size(); i++)
            if (dotted <= 0 || (i % dotted) == 0) px(g, pts.get(i)[0], pts.get(i)[1], rgb, alpha);
    }

    static List<int[]> line(int x0, int y0, int x1, int y1) {
        // n is the larger axis span, giving n+1 evenly spaced points; Math.max(1, n) avoids
        // dividing by zero when both ends match, which yields one point. E.g. (0,0)→(4,2) gives
        // (0,0),(1,1),(2,1),(3,2),(4,2).
        int n = Math.max(Math.abs(x1 - x0), Math.abs(y1 - y0));
        List<int[]> pts = new ArrayList<>(n + 1);
        for (int s = 0; s <= n; s++)
            pts.add(new int[] {(int) Math.round(x0 + (double) (x1 - x0) * s / Math.max(1, n)),
                    (int) Math.round(y0 + (double) (y1 - y0) * s / Math.max(1, n))});
        return pts;
    }

    static void blit(GuiGraphics g, ResourceLocation texture, int x, int y, int u, int v,
                     int w, int h, int texW, int texH, int rgb, float alpha) {
        if (alpha <= 0 || w <= 0 || h <= 0) return;
        // Flushes earlier batched geometry first so the shader colour set below tints only this
        // blit.
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // The rgb tint and alpha multiply the texture through the shader colour, which is reset to
        // white afterwards so later draws are untinted.
        RenderSystem.setShaderColor(((rgb >> 16) & 0xFF) / 255f, ((rgb >> 8) & 0xFF) / 255f, (rgb & 0xFF) / 255f, alpha);
        g.blit(texture, x, y, u, v, w, h, texW, texH);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.disableBlend();
    }

    static void widget(GuiGraphics g, int x, int y, int u, int v, int w, int h, int rgb, float alpha) {
        blit(g, WIDGETS, x, y, u, v, w, h, WIDGETS_W, WIDGETS_H, rgb, alpha);
    }

    /**
     * Draws the whole texture unscaled at the origin, so the image must be exactly w×h pixels.
     */
    static void background(GuiGraphics g, ResourceLocation texture, int w, int h) {
        blit(g, texture, 0, 0, 0, 0, w, h, w, h, 0xFFFFFF, 1f);
    }

    static void arrow(GuiGraphics g, int x, int y, double p, int rgb) {
        // Reveals fraction p of the 24-pixel arrow from its left, clamped to 0..24; p=0.5 shows 12
        // pixels, and p<=0 shows nothing because blit skips zero width.
        int w = Math.max(0, Math.min(24, (int) Math.round(p * 24)));
        widget(g, x, y, 0, 0, w, 11, rgb, 1f);
    }

    static void spark(GuiGraphics g, int cx, int cy, int rgb, float alpha) {
        // Offsets by one so the 3×3 sprite is centred on cx, cy.
        widget(g, cx - 1, cy - 1, 32, 0, 3, 3, rgb, alpha);
    }

    static void title(GuiGraphics g, Component name, int width, int rgb) {
        Font font = Minecraft.getInstance().font;
        String text = name.getString();
        // Opaque text colour, a quarter of the way from rgb to white.
        int color = 0xFF000000 | lighten(rgb, 0.25);

        // One line at y 10 when it leaves at least 13 pixels at each side; otherwise the text is
        // split over lines at y 5 and 15.
        if (font.width(text) <= width - 26) {
            g.drawString(font, text, (width - font.width(text)) / 2, 10, color, true);
            return;
        }
        // Tries every split between words and keeps the one whose wider line is narrowest; a
        // single word leaves the loop unrun, so the whole text goes on the first line and the
        // second is empty.
        String[] words = text.split(" ");
        String a = text, b = "";
        int best = Integer.MAX_VALUE;
        for (int i = 1; i < words.length; i++) {
            String l1 = String.join(" ", Arrays.copyOfRange(words, 0, i));
            String l2 = String.join(" ", Arrays.copyOfRange(words, i, words.length));
            int m = Math.max(font.width(l1), font.width(l2));
            if (m < best) {
                best = m;
                a = l1;
                b = l2;
            }
        }
        g.drawString(font, a, (width - font.width(a)) / 2, 5, color, true);
        g.drawString(font, b, (width - font.width(b)) / 2, 15, color, true);
    }

    /** An item with a translucent veil drawn over it. */
    static void fadedItem(GuiGraphics g, ItemStack stack, int x, int y, int veil) {
        g.renderFakeItem(stack, x, y);
        g.pose().pushPose();
        // Raises the fill 250 in z so the veil, an ARGB colour, lands above the item just
        // rendered.
        g.pose().translate(0, 0, 250);
        g.fill(x, y, x + 16, y + 16, veil);
        g.pose().popPose();
    }

    /** A block rendered in an isometric view, centred on cx, cy. */
    static void block(GuiGraphics g, BlockState state, float cx, float cy, float size) {
        PoseStack pose = g.pose();
        pose.pushPose();
        pose.translate(cx, cy, 100);
        // Negative y scale turns the model upright, since GUI y grows downward.
        pose.scale(size, -size, size);
        // Tilting 30° about X and then turning 225° about Y gives the isometric view; the final
        // translate puts the unit block's centre on the pivot.
        pose.mulPose(Axis.XP.rotationDegrees(30));
        pose.mulPose(Axis.YP.rotationDegrees(225));
        pose.translate(-0.5f, -0.5f, -0.5f);

        Lighting.setupFor3DItems();
        Minecraft.getInstance().getBlockRenderer()
                .renderSingleBlock(state, pose, g.bufferSource(), 0xF000F0, OverlayTexture.NO_OVERLAY);
        // Draws the buffered block at once, while the 3D item lighting set above still applies.
        g.flush();
        pose.popPose();
    }

    static void shadow(GuiGraphics g, int x, int y, int w, int h) {
        g.flush();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Stretches the 64×14 shadow region at (0,80) of the widget sheet to w×h.
        g.blit(WIDGETS, x, y, w, h, 0f, 80f, 64, 14, WIDGETS_W, WIDGETS_H);
        RenderSystem.disableBlend();
    }

    /**
     * A 16×16 drawable that prints count in white with a shadow, right edge at xOffset+17 and top
     * at yOffset+9, raised 200 in z so it shows over item icons.
     */
    static IDrawable count(int count) {
        String text = Integer.toString(count);
        return new IDrawable() {
            @Override
            public int getWidth() {
                return 16;
            }

            @Override
            public int getHeight() {
                return 16;
            }

            @Override
            public void draw(GuiGraphics g, int xOffset, int yOffset) {
                Font font = Minecraft.getInstance().font;
                g.pose().pushPose();
                g.pose().translate(0, 0, 200);
                g.drawString(font, text, xOffset + 19 - 2 - font.width(text), yOffset + 6 + 3, 0xFFFFFFFF, true);
                g.pose().popPose();
            }
        };
    }

    /** Blends two RGB colours by t. */
    private static int lerp(int a, int b, double t) {
        // Per-channel linear blend: t=0 gives a, t=1 gives b, with alpha bits dropped.
        int r = (int) Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gr = (int) Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = (int) Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        return (r << 16) | (gr << 8) | bl;
    }

    /** A pulsing glow, bright at its core, with turning rays and three orbiting sparks. */
    static void light(GuiGraphics g, int cx, int cy, int rgb, double t) {
        // pulse swings between 0.7 and 1.0 with a period of about 2.4 s.
        double pulse = 0.85 + 0.15 * Math.sin(t * 2.6);
        for (int y = cy - FX_R; y <= cy + FX_R; y++) {
            for (int x = cx - FX_R; x <= cx + FX_R; x++) {
                double d = Math.hypot(x - cx, y - cy);
                if (d > FX_R) continue;
                // Intensity falls from pulse at the centre to 0 at the edge; at d=6, 0.5^1.6≈0.33,
                // so at full pulse alpha is about 126 and the colour is about 40% of the way to
                // white.
                double i = Math.pow(1 - d / FX_R, 1.6) * pulse;
                int base = lerp(rgb, 0xFFFFFF, Math.min(1.0, i * 1.2));
                px(g, x, y, base, (int) (255 * Math.min(1.0, i * 1.5)));
            }
        }
        int ray = lighten(rgb, 0.7);
        // Eight rays 45° apart turn at 0.5 rad/s; even rays reach radius 12 and odd ones 8, each
        // starting at 5 and fading from 210·pulse to 0 at the tip.
        for (int k = 0; k < 8; k++) {
            double a = t * 0.5 + k * Math.PI / 4;
            int len = (k % 2 == 0) ? 12 : 8;
            for (int r = 5; r <= len; r++) {
                double f = (double) (r - 5) / Math.max(1, len - 5);
                px(g, (int) Math.round(cx + r * Math.cos(a)), (int) Math.round(cy + r * Math.sin(a)), ray,
                        (int) (210 * (1 - f) * pulse));
            }
        }
        // Three sparks 120° apart circle at radius 9 in the opposite direction, at 1.3 rad/s.
        for (int k = 0; k < 3; k++) {
            double a = -t * 1.3 + k * 2 * Math.PI / 3;
            px(g, (int) Math.round(cx + 9 * Math.cos(a)), (int) Math.round(cy + 9 * Math.sin(a)), 0xFFFFFF, 230);
        }
    }

    /** A black core inside a pulsing ring, with sparks spiralling inwards. */
    static void darkness(GuiGraphics g, int cx, int cy, int rgb, double t) {
        // pulse swings between 0.6 and 1.0.
        double pulse = 0.8 + 0.2 * Math.sin(t * 2.0);
        int ring = lighten(rgb, 0.35);
        for (int y = cy - FX_R; y <= cy + FX_R; y++) {
            for (int x = cx - FX_R; x <= cx + FX_R; x++) {
                double d = Math.hypot(x - cx, y - cy);
                if (d > FX_R) continue;
                // Opaque black up to radius 5, then a ring up to 6.6, then a halo whose alpha
                // falls from 130·pulse at 6.6 to 0 at the 12-pixel edge (12−6.6=5.4).
                if (d <= 5) px(g, x, y, 0x000000, 0xFF);
                else if (d <= 6.6) px(g, x, y, ring, (int) (255 * pulse));
                else {
                    double fade = (1 - (d - 6.6) / 5.4);
                    px(g, x, y, rgb, (int) (130 * fade * pulse));
                }
            }
        }
        int spark = lighten(rgb, 0.5);
        for (int k = 0; k < 12; k++) {
            // Each of the 12 sparks is offset in phase by 1/12 and repeats every 1/0.45≈2.2 s; as
            // its phase goes from 0 to 1 the radius shrinks from 12 to 6, the angle advances 4.5
            // rad and alpha drops from 255 to 55.
            double ph = (t * 0.45 + k / 12.0) % 1.0;
            double r = FX_R * (1 - ph) + 6.0 * ph;
            double a = k * 2.4 + ph * 4.5 + t * 0.8;
            px(g, (int) Math.round(cx + r * Math.cos(a)), (int) Math.round(cy + r * Math.sin(a)), spark,
                    (int) (200 * (1 - ph) + 55));
        }
    }

    static boolean over(double mx, double my, int x, int y, int w, int h) {
        // Half-open hit test: the left and top edges count, x+w and y+h do not.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
