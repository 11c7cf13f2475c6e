package com.welnorex.divinity.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;

import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.PlayerSkin;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.state.BlockState;
import org.lwjgl.opengl.GL11;

/**
 * The statues' carved skins.
 *
 * A finished statue is the player's skin recoloured with the chosen block's texture:
 * each opaque skin pixel takes the material's pixel at the same position, blended with
 * the material's average colour, and shaded by how bright the skin pixel is relative to
 * the skin's mean. The result is registered as a DynamicTexture and cached per skin and
 * material.
 */
public final class StatueTextures {

    /** Weight of the material's own pixel against the material's average colour. */
    static final float GRAIN = 0.7f;

    /**
     * A null texture marks a skin that could not be read; retryAt is the millisecond time before
     * which no new read is tried. Finished entries carry retryAt 0, which is never consulted.
     */
    private record Entry(ResourceLocation texture, long retryAt) {}

    /**
     * Keyed by skin texture and block registry id, so one skin carved from two blocks gives two
     * textures.
     */
    private static final Map<String, Entry> CACHE = new HashMap<>();
    /**
     * Keyed by sprite name, so block states sharing a particle sprite share one pixel array.
     */
    private static final Map<ResourceLocation, int[]> MATERIALS = new HashMap<>();
    /**
     * Gives every carved texture its own path; it is never reset, not even by clear, so a new path
     * never collides with a released one.
     */
    private static int next;

    private StatueTextures() {}

    /**
     * The carve itself: for every opaque pixel of the skin find its luminance relative
     * to the skin's mean, and use that as the shade of the material's pixel at the same
     * position, mixed with the material's average colour.
     */
    public static int[] compose(int[] skin, int size, int[] material, int mw, int mh) {
        double ar = 0;
        double ag = 0;
        double ab = 0;
        for (int c : material) {
            ar += (c >> 16) & 0xff;
            ag += (c >> 8) & 0xff;
            ab += c & 0xff;
        }
        // An empty material would divide by zero; the floor of 1 leaves the averages at 0.
        int n = Math.max(1, material.length);
        ar /= n;
        ag /= n;
        ab /= n;
        double sum = 0;
        int lit = 0;
        for (int c : skin) {
            // Only pixels with alpha above 16 count toward the mean, so near-transparent fringes
            // do not drag it down.
            if ((c >>> 24) > 16) {
                sum += luminance(c);
                lit++;
            }
        }
        // With no lit pixel the mean is 0.5.
        double mean = lit == 0 ? 0.5 : sum / lit;
        int[] out = new int[skin.length];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                int c = skin[y * size + x];
                int a = c >>> 24;
                // Fully transparent pixels stay 0 in the output. Pixels with alpha 1 to 16 are
                // still carved, though they are left out of the mean.
                if (a == 0) continue;
                // The skin's own shading is carried over, but pinned so nothing turns
                // fully dark or blows out.
                double shade = Math.max(0.42, Math.min(1.3, 0.86 + 0.9 * (luminance(c) - mean)));
                // The material tiles by modulo: a 16x16 material repeats 4x4 over a 64x64 skin.
                // This needs mw*mh <= material.length and skin.length >= size*size.
                int m = material[(y % mh) * mw + (x % mw)];
                // Example: red 200 against an average of 100 gives 200*0.7 + 100*0.3 = 170, and a
                // pixel at the mean's brightness shades that by 0.86 to 146.
                double r = (((m >> 16) & 0xff) * GRAIN + ar * (1 - GRAIN)) * shade;
                double g = (((m >> 8) & 0xff) * GRAIN + ag * (1 - GRAIN)) * shade;
                double b = ((m & 0xff) * GRAIN + ab * (1 - GRAIN)) * shade;
                // The skin's alpha is kept, so the overlay layer stays as see-through as the skin.
                out[y * size + x] = (a << 24) | (clamp(r) << 16) | (clamp(g) << 8) | clamp(b);
            }
        }
        return out;
    }

    static double luminance(int c) {
        // Weights of 0.299, 0.587 and 0.114 give luma from 0 to 1; white gives 1.0.
        return (0.299 * ((c >> 16) & 0xff) + 0.587 * ((c >> 8) & 0xff) + 0.114 * (c & 0xff)) / 255.0;
    }

    private static int clamp(double v) {
        return (int) Math.max(0, Math.min(255, Math.round(v)));
    }

    /** The registered texture for this skin carved from this material, or {@code null}
     *  when the skin cannot be read yet — asked for again on later frames. */
    public static ResourceLocation texture(PlayerSkin skin, BlockState material) {
        String key = skin.texture() + "|" + BuiltInRegistries.BLOCK.getKey(material.getBlock());
        Entry entry = CACHE.get(key);
        long frame = Util.getMillis();
        // A finished texture is returned at once. Within the retry window a pending entry returns
        // null without touching GL.
        if (entry != null && (entry.texture() != null || frame < entry.retryAt())) return entry.texture();
        // Only the reading path below needs the render thread, so cache hits are not asserted.
        RenderSystem.assertOnRenderThread();
        int[] skinPixels = skinPixels(skin.texture());
        if (skinPixels == null) {
            // A skin not yet available or unreadable: remember for a second rather than
            // re-reading it on every frame.
            CACHE.put(key, new Entry(null, frame + 1000));
            return null;
        }
        int[] block = materialPixels(material);
        // materialPixels always returns a square (w*w or 16*16), so this recovers its side: 256
        // pixels give 16 by 16.
        int side = Math.max(1, (int) Math.round(Math.sqrt(block.length)));
        // skinPixels always returns 64*64 values.
        int[] carved = compose(skinPixels, 64, block, side, block.length / side);
        NativeImage image = new NativeImage(64, 64, false);
        for (int y = 0; y < 64; y++)
            for (int x = 0; x < 64; x++) image.setPixelRGBA(x, y, abgr(carved[y * 64 + x]));
        ResourceLocation location =
            ResourceLocation.fromNamespaceAndPath("divinity", "statue/" + next++);
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(image));
        CACHE.put(key, new Entry(location, 0));
        return location;
    }

    /** The skin as ARGB, normalised to 64x64 — read from the resource file when there is
     *  one, otherwise from the GL texture the client downloaded. */
    private static int[] skinPixels(ResourceLocation texture) {
        Minecraft minecraft = Minecraft.getInstance();
        Optional<Resource> resource = minecraft.getResourceManager().getResource(texture);
        if (resource.isPresent()) {
            try (InputStream in = resource.get().open();
                 NativeImage image = NativeImage.read(in)) {
                return square(image);
            } catch (Exception ignored) {
                return null;
            }
        }
        AbstractTexture loaded = minecraft.getTextureManager().getTexture(texture);
        GlStateManager._bindTexture(loaded.getId());
        int width = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_WIDTH);
        int height = GlStateManager._getTexLevelParameter(GL11.GL_TEXTURE_2D, 0, GL11.GL_TEXTURE_HEIGHT);
        // A skin smaller than 64x32 counts as unreadable and is retried a second later.
        if (width < 64 || height < 32) return null;
        try (NativeImage image = new NativeImage(width, height, false)) {
            // The pixels are read back from the texture bound above.
            image.downloadTexture(0, false);
            return square(image);
        }
    }

    /** Folds any skin onto the 64-wide layout by scale, so an older 64x32 skin and a
     *  hi-res one carve the same way. */
    private static int[] square(NativeImage image) {
        int[] pixels = new int[64 * 64];
        // Example: a 128-wide skin gives sx 2 and samples every second pixel. A 64x32 skin gives
        // 32 rows, and the lower half stays 0, which compose skips.
        int sx = image.getWidth() / 64;
        // An image narrower than 64 cannot be scaled down to 64 and is treated as unreadable.
        if (sx < 1) return null;
        int rows = Math.min(64, image.getHeight() / sx);
        for (int y = 0; y < rows; y++)
            for (int x = 0; x < 64; x++) pixels[y * 64 + x] = argb(image.getPixelRGBA(x * sx, y * sx));
        return pixels;
    }

    /** The material's pixels at the texture's own size, cached per sprite; plain grey
     *  when the texture cannot be read. */
    private static int[] materialPixels(BlockState material) {
        TextureAtlasSprite sprite =
            Minecraft.getInstance().getBlockRenderer().getBlockModelShaper().getParticleIcon(material);
        ResourceLocation name = sprite.contents().name();
        return MATERIALS.computeIfAbsent(name, id -> {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(
                id.getNamespace(), "textures/" + id.getPath() + ".png");
            Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
            if (resource.isPresent()) {
                try (InputStream in = resource.get().open();
                     NativeImage image = NativeImage.read(in)) {
                    int w = image.getWidth();
                    int h = image.getHeight();
                    // Only the first w-by-w square is read. When h < w, the rows past h stay 0 and
                    // are filled in by opaque.
                    int[] pixels = new int[w * w]; // the first frame of an animated sheet
                    for (int y = 0; y < Math.min(w, h); y++)
                        for (int x = 0; x < w; x++) {
                            int c = argb(image.getPixelRGBA(x, y));
                            // Alpha below 128 becomes 0, the transparency marker; anything else
                            // becomes fully opaque, so 0 can mean only transparent.
                            pixels[y * w + x] = (c >>> 24) < 128 ? 0 : (c | 0xFF000000);
                        }
                    return opaque(pixels);
                } catch (Exception ignored) {
                    // Nothing readable — the grey below still carves sensibly.
                }
            }
            // The grey is cached too, so an unreadable texture is not read again until clear.
            int[] grey = new int[16 * 16];
            Arrays.fill(grey, 0xFF7F7F7F);
            return grey;
        });
    }

    /** Fills transparent pixels with the mean colour of the opaque ones. */
    private static int[] opaque(int[] pixels) {
        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int c : pixels) {
            if (c == 0) continue;
            r += (c >> 16) & 0xff;
            g += (c >> 8) & 0xff;
            b += c & 0xff;
            n++;
        }
        // With no opaque pixel, everything becomes mid grey.
        int mean = n == 0 ? 0xFF7F7F7F : 0xFF000000 | (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
        for (int i = 0; i < pixels.length; i++) if (pixels[i] == 0) pixels[i] = mean;
        return pixels;
    }

    /** NativeImage stores ABGR; these swap red and blue to and from ARGB. */
    private static int argb(int abgr) {
        // Swapping red and blue is its own inverse, so argb and abgr do the same thing.
        return (abgr & 0xFF00FF00) | ((abgr & 0xFF) << 16) | ((abgr >> 16) & 0xFF);
    }

    private static int abgr(int argb) {
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >> 16) & 0xFF);
    }

    /** Only the pending retries go: finished textures stay cached and are not carved
     *  again. */
    public static void forgetPending() {
        // The next request for a dropped skin reads it at once instead of waiting out its retry
        // second.
        CACHE.values().removeIf(entry -> entry.texture() == null);
    }

    public static void clear() {
        for (Entry entry : CACHE.values())
            if (entry.texture() != null)
                Minecraft.getInstance().getTextureManager().release(entry.texture());
        CACHE.clear();
        // The materials are dropped so that they are reread from the current resources.
        MATERIALS.clear();
    }
}
