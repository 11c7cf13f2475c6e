package com.welnorex.divinity.client;

import com.welnorex.divinity.block.stele.SteleScene;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * A Stele's animated engraving as a single texture per scene, rewritten in place as
 * the clock moves.
 *
 * <p>Each scene's strip holds its frames stacked vertically; the shown picture is a
 * blend of the current frame and the next one, stepped {@link #STEPS} times per frame.
 */
public final class SteleEngravings {

    /** Frames in one strip. */
    static final int FRAMES = 32;

    /** Ticks each frame is shown for; shared by every scene, so engravings move in
     *  lockstep. */
    static final double FRAME_TICKS = 6;

    /** The blend resolution within one frame: the unit the clock is quantised to. */
    private static final int STEPS = 64;

    /**
     * At most one engraving per scene, each with its own texture.
     */
    private static final Map<SteleScene, Engraving> CACHE = new EnumMap<>(SteleScene.class);

    private SteleEngravings() {}

    private static final class Engraving {
        final int width;
        final int height;
        final int[] frames;
        final DynamicTexture texture;
        final ResourceLocation location;
        /** The step last uploaded, or a step no clock produces. */
        long shown = Long.MIN_VALUE;

        Engraving(int width, int height, int[] frames, DynamicTexture texture, ResourceLocation location) {
            this.width = width;
            this.height = height;
            this.frames = frames;
            this.texture = texture;
            this.location = location;
        }
    }

    /** The animation clock these engravings share, in ticks, read from the wall clock. */
    static double clock() {
        // 50 ms per tick: 1000 ms reads as 20 ticks.
        return Util.getMillis() / 50.0;
    }

    /** The registered blended texture for a scene and clock, or {@code null} when its
     *  strip cannot be read. Uploads only when the clock moves a step. Render thread
     *  only. */
    static ResourceLocation picture(SteleScene scene, double ticks) {
        RenderSystem.assertOnRenderThread();
        Engraving e = CACHE.get(scene);
        if (e == null) {
            e = load(scene);
            // A failed load is not cached, so the strip is tried again on the next call.
            if (e == null) return null;
            CACHE.put(scene, e);
        }
        double at = ticks / FRAME_TICKS;
        // Example: ticks 9 gives at 1.5 and step 96, which is frame 1 blended halfway (b 128)
        // toward frame 2.
        long step = (long) Math.floor(at * STEPS);
        if (step != e.shown) {
            e.shown = step;
            // floorMod keeps even a negative clock in frames 0 to 31, and the last frame blends
            // back into frame 0.
            int frame = (int) Math.floorMod(Math.floorDiv(step, STEPS), (long) FRAMES);
            int next = (frame + 1) % FRAMES;
            int b = (int) Math.floorMod(step, (long) STEPS) * 256 / STEPS;
            NativeImage out = e.texture.getPixels();
            if (out == null) return null;
            int size = e.width * e.height;
            int from = frame * size;
            int to = next * size;
            for (int y = 0; y < e.height; y++)
                for (int x = 0; x < e.width; x++) {
                    int i = y * e.width + x;
                    out.setPixelRGBA(x, y, mix(e.frames[from + i], e.frames[to + i], b));
                }
            // The upload happens once per step, after the whole frame is written.
            e.texture.upload();
        }
        return e.location;
    }

    /** Bytewise blend of two pixels at {@code b}/256 toward the second. */
    private static int mix(int a, int c, int b) {
        if (b == 0 || a == c) return a;
        int out = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int ca = (a >>> shift) & 0xFF;
            int cc = (c >>> shift) & 0xFF;
            // The arithmetic shift rounds a negative difference downward, and since b < 256 each
            // channel stays within 0 to 255. Example: 0 toward 255 at 128 gives 127.
            out |= (ca + (((cc - ca) * b) >> 8)) << shift;
        }
        return out;
    }

    private static Engraving load(SteleScene scene) {
        ResourceLocation strip =
            ResourceLocation.fromNamespaceAndPath("divinity",
                "textures/stele/" + scene.id + ".png");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(strip);
        if (resource.isEmpty()) return null;
        try (InputStream in = resource.get().open();
             NativeImage image = NativeImage.read(NativeImage.Format.RGBA, in)) {
            int width = image.getWidth();
            // Leftover rows after dividing by FRAMES are ignored; a strip with fewer than 32 rows
            // yields no engraving.
            int height = image.getHeight() / FRAMES;
            if (width <= 0 || height <= 0) return null;
            // The frames are stacked vertically, so the whole strip copies in one pass.
            int[] frames = new int[width * height * FRAMES];
            for (int y = 0; y < height * FRAMES; y++)
                for (int x = 0; x < width; x++) frames[y * width + x] = image.getPixelRGBA(x, y);
            // The texture holds one frame, and picture rewrites it in place.
            DynamicTexture texture = new DynamicTexture(width, height, false);
            ResourceLocation location =
                ResourceLocation.fromNamespaceAndPath("divinity", "stele_engraving/" + scene.id);
            Minecraft.getInstance().getTextureManager().register(location, texture);
            return new Engraving(width, height, frames, texture, location);
        } catch (Exception ex) {
            return null;
        }
    }

    /** Drops cached engravings, e.g. on resource reload. */
    static void clear() {
        for (Engraving e : CACHE.values())
            Minecraft.getInstance().getTextureManager().release(e.location);
        CACHE.clear();
    }
}
