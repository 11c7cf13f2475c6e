/*
 * Builds the colossus textures on first request and registers them with the game's texture manager
 * under fixed ids. Each public getter checks a per-family static flag, runs the matching build
 * step once, then returns the id. The build step reads a vanilla texture, converts its pixels to
 * ARGB, upscales them and has ColossusSkin compose the image for the given shapes. If reading
 * fails, it uses a plain-color image instead. Glow and eye layers are derived from that composed
 * image, so each is made right after it. reset clears every flag, so the next getter call builds
 * and registers again.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.colossus.ColossusShape;
import com.welnorex.divinity.entity.colossus.ColossusSkin;
import com.welnorex.divinity.entity.colossus.CreeperColossusShape;
import com.welnorex.divinity.entity.colossus.EnderColossusShape;
import com.welnorex.divinity.entity.colossus.EnergyBolt;
import com.welnorex.divinity.entity.colossus.RottenColossusShape;
import com.welnorex.divinity.entity.colossus.SkeletonColossusShape;
import com.welnorex.divinity.entity.colossus.SpiderColossusShape;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.logging.LogUtils;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

import org.slf4j.Logger;

/**
 * The textures of the colossi: one dynamic texture per image, composed by
 * ColossusSkin from the vanilla textures the first time it is needed and
 * uploaded to the TextureManager.
 */
public final class ColossusSkins {

    /**
     * The rotten image is composed for both shapes in ROTTEN_SHAPES, so the body and the tendon
     * share one texture.
     */
    private static final ResourceLocation ROTTEN =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/rotten_colossus");
    private static final ResourceLocation ZOMBIE_VANILLA =
            ResourceLocation.withDefaultNamespace("textures/entity/zombie/zombie.png");
    private static final ColossusShape[] ROTTEN_SHAPES =
            { RottenColossusShape.SHAPE, RottenColossusShape.TENDON_SHAPE };

    private static final ResourceLocation SKELETON =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/skeleton_colossus");
    private static final ResourceLocation SKELETON_EYES =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/skeleton_colossus_eyes");
    private static final ResourceLocation SKELETON_VANILLA =
            ResourceLocation.withDefaultNamespace("textures/entity/skeleton/skeleton.png");
    /**
     * The arrow shape is composed into the same image as the body, which is why the harpoon
     * renderer binds skeleton().
     */
    private static final ColossusShape[] SKELETON_SHAPES =
            { SkeletonColossusShape.SHAPE, SkeletonColossusShape.ARROW_SHAPE };
    /**
     * Color handed to ColossusSkin.glow when the skeleton's eye layer is built.
     */
    private static final int SKELETON_GLOW = 0xFFA8ECFF;

    private static final Logger LOGGER = LogUtils.getLogger();

    private static final ResourceLocation BOLT =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/colossus_bolt");

    private static final ResourceLocation SPIDER =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/spider_colossus");
    private static final ResourceLocation SPIDER_EYES =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/spider_colossus_eyes");
    private static final ResourceLocation SPIDER_VANILLA =
            ResourceLocation.withDefaultNamespace("textures/entity/spider/spider.png");
    private static final ColossusShape[] SPIDER_SHAPES = { SpiderColossusShape.SHAPE };

    /**
     * Like the other made flags, it is set to true before the build starts, so a build is tried at
     * most once between resets, even if it throws.
     */
    private static boolean spiderMade;

    /** The texture of the spider's egg sac. */
    private static final ResourceLocation EGG_SAC =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/spider_egg_sac");
    private static boolean eggMade;

    private static final ResourceLocation CREEPER =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/creeper_colossus");
    private static final ResourceLocation CREEPER_GLOW =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/creeper_colossus_glow");
    private static final ResourceLocation CREEPER_VANILLA =
            ResourceLocation.withDefaultNamespace("textures/entity/creeper/creeper.png");
    private static final ColossusShape[] CREEPER_SHAPES = { CreeperColossusShape.SHAPE };

    private static boolean creeperMade;

    private static final ResourceLocation ENDER =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/ender_colossus");
    private static final ResourceLocation ENDER_GLOW =
            ResourceLocation.fromNamespaceAndPath("divinity", "dynamic/ender_colossus_glow");
    private static final ResourceLocation ENDER_VANILLA =
            ResourceLocation.withDefaultNamespace("textures/entity/enderman/enderman.png");
    private static final ColossusShape[] ENDER_SHAPES = { EnderColossusShape.SHAPE };

    private static boolean enderMade;

    /** Optional texture of the ender colossus' rift. */
    private static final ResourceLocation ENDER_RIFT =
            ResourceLocation.fromNamespaceAndPath("divinity", "textures/entity/rift/ender_colossus_rift.png");
    /**
     * Three states: null means the resource manager has not been asked yet, and true or false
     * caches its answer until reset.
     */
    private static Boolean enderRiftThere;

    private static boolean rottenMade;
    private static boolean skeletonMade;
    private static boolean boltMade;

    private ColossusSkins() {}

    /**
     * Lazy: the first call reads the zombie texture and registers the result, and later calls only
     * return the id.
     */
    public static ResourceLocation rotten() {
        if (!rottenMade) {
            rottenMade = true;
            make(ROTTEN, ZOMBIE_VANILLA, ROTTEN_SHAPES, 0xFF5E8C47);
        }
        return ROTTEN;
    }

    /**
     * skeleton and skeletonEyes both go through makeSkeleton, so whichever is called first builds
     * both textures.
     */
    public static ResourceLocation skeleton() {
        makeSkeleton();
        return SKELETON;
    }

    public static ResourceLocation skeletonEyes() {
        makeSkeleton();
        return SKELETON_EYES;
    }

    public static ResourceLocation spider() {
        makeSpider();
        return SPIDER;
    }

    public static ResourceLocation spiderEyes() {
        makeSpider();
        return SPIDER_EYES;
    }

    public static ResourceLocation creeper() {
        makeCreeper();
        return CREEPER;
    }

    /** The glowing layer of the creeper colossus. */
    public static ResourceLocation creeperGlow() {
        makeCreeper();
        return CREEPER_GLOW;
    }

    private static void makeCreeper() {
        if (!creeperMade) {
            creeperMade = true;
            // The glow layer is computed from this composed skin, so if the vanilla read failed it
            // is derived from the plain fallback image.
            ColossusSkin.Image skin = make(CREEPER, CREEPER_VANILLA, CREEPER_SHAPES, 0xFF4E9A3A, 4);
            upload(CREEPER_GLOW, ColossusSkin.glowDark(skin,
                    CreeperColossusShape.SHAPE.texWidth, CreeperColossusShape.GLOWING_FACES, CreeperColossusShape.GLOW, CREEPER_SHAPES));
        }
    }

    public static ResourceLocation ender() {
        makeEnder();
        return ENDER;
    }

    /** The glowing layer of the ender colossus. */
    public static ResourceLocation enderGlow() {
        makeEnder();
        return ENDER_GLOW;
    }

    /** The rift texture, or null if no resource pack provides it. */
    public static ResourceLocation enderRift() {
        // The resource manager is asked only once, and later calls answer from the cache until
        // reset.
        if (enderRiftThere == null) {
            enderRiftThere = Minecraft.getInstance().getResourceManager()
                    .getResource(ENDER_RIFT).isPresent();
        }
        return enderRiftThere ? ENDER_RIFT : null;
    }

    private static void makeEnder() {
        if (!enderMade) {
            enderMade = true;
            ColossusSkin.Image skin = make(ENDER, ENDER_VANILLA, ENDER_SHAPES, 0xFF161616, 4);
            upload(ENDER_GLOW, ColossusSkin.glowLight(skin,
                    EnderColossusShape.SHAPE.texWidth, EnderColossusShape.GLOWING_FACES,
                    EnderColossusShape.EYE_CORE, EnderColossusShape.EYE_RIM, EnderColossusShape.EYE_HALO, ENDER_SHAPES));
        }
    }

    /** The egg sac is drawn in a plain color. */
    public static ResourceLocation eggSac() {
        if (!eggMade) {
            eggMade = true;
            // There is no vanilla source here: the image is ColossusSkin.fallback filling the egg
            // shape with a single color.
            upload(EGG_SAC, ColossusSkin.fallback(new ColossusShape[]{ SpiderColossusShape.EGG }, 0xFFE8E4DA));
        }
        return EGG_SAC;
    }

    private static void makeSpider() {
        if (!spiderMade) {
            spiderMade = true;
            ColossusSkin.Image skin = make(SPIDER, SPIDER_VANILLA, SPIDER_SHAPES, 0xFF3A3028);
            // Only the faces painted as eyes glow.
            upload(SPIDER_EYES, ColossusSkin.glowPainted(skin,
                    SpiderColossusShape.SHAPE.texWidth, SPIDER_SHAPES,
                    ColossusShape.Paint.EYE, 0x51, 0x1E, 0x0A, 0x09));
        }
    }

    public static ResourceLocation bolt() {
        if (!boltMade) {
            boltMade = true;
            // Built from EnergyBolt.texture as a 32 by 64 image, with no vanilla texture read.
            upload(BOLT, new ColossusSkin.Image(32, 64, EnergyBolt.texture()));
        }
        return BOLT;
    }

    /** The harpoon arrow shares the skeleton texture. */
    private static void makeSkeleton() {
        if (!skeletonMade) {
            skeletonMade = true;
            ColossusSkin.Image skin = make(SKELETON, SKELETON_VANILLA, SKELETON_SHAPES, 0xFFC8C8C8);
            upload(SKELETON_EYES, ColossusSkin.glow(skin, 128, 8, 8, 8, 4, 5, SKELETON_GLOW, SKELETON_SHAPES));
        }
    }

    /** Marks every texture to be made again on its next use. */
    public static void reset() {
        // Only the flags are cleared. The registered textures remain until a getter rebuilds them
        // and registers them again under the same id.
        rottenMade = false;
        skeletonMade = false;
        boltMade = false;
        spiderMade = false;
        eggMade = false;
        creeperMade = false;
        enderMade = false;
        enderRiftThere = null;
    }

    private static ColossusSkin.Image make(ResourceLocation id, ResourceLocation vanilla,
            ColossusShape[] shapes, int fallback) {
        // A detail factor of 1 keeps the texture at about 64 pixels wide.
        return make(id, vanilla, shapes, fallback, 1);
    }

    /** @param fine detail factor: the vanilla texture is upscaled by fine * 64 / its width, between 1 and 8 */
    private static ColossusSkin.Image make(ResourceLocation id, ResourceLocation vanilla,
            ColossusShape[] shapes, int fallback, int fine) {
        Minecraft mc = Minecraft.getInstance();
        Optional<Resource> resource = mc.getResourceManager().getResource(vanilla);
        ColossusSkin.Image image;
        try {
            // A missing resource is turned into an exception so that it takes the same fallback
            // path as an unreadable file.
            if (resource.isEmpty()) throw new FileNotFoundException(vanilla.toString());
            // The try-with-resources closes both the stream and the NativeImage, even when
            // decoding or composing throws.
            try (InputStream in = resource.get().open(); NativeImage src = NativeImage.read(in)) {
                int w = src.getWidth(), h = src.getHeight();
                int[] argb = new int[w * h];
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        // swap turns the NativeImage pixel order into the ARGB order that
                        // ColossusSkin works in.
                        argb[y * w + x] = swap(src.getPixelRGBA(x, y));
                    }
                }
                // Upscale factor, so textures of any resolution end up alike, at most 8.
                int f = Math.max(1, Math.min(8, fine * 64 / Math.max(1, w)));
                // The factor comes from the line above. With fine 4, a 64-pixel-wide texture gives
                // 4, a 128-pixel one gives 2, and a 16-pixel one gives 16, clamped to 8. With fine
                // 1, a 128-pixel one gives 0, raised to 1. The composed image is w*f by h*f
                // pixels.
                image = ColossusSkin.compose(shapes, ColossusSkin.upscale(argb, w, h, f), w * f, h * f);
            }
        } catch (Exception e) {
            // Any exception lands here, including ones thrown by upscale or compose, not only read
            // errors.
            LOGGER.warn("Divinity: the texture of {} could not be read ({}): the colossus is drawn plain", vanilla, e.toString());
            image = ColossusSkin.fallback(shapes, fallback);
        }
        // Uploaded on both paths, so the id always maps to a registered texture after the first
        // call.
        upload(id, image);
        // Returned so the callers derive their glow or eye layers from exactly these pixels.
        return image;
    }

    private static void upload(ResourceLocation id, ColossusSkin.Image image) {
        Minecraft mc = Minecraft.getInstance();
        // The NativeImage holds its pixels in ABGR: red and blue are swapped on the way.
        NativeImage out = new NativeImage(image.width(), image.height(), true);
        for (int y = 0; y < image.height(); y++) {
            for (int x = 0; x < image.width(); x++) {
                out.setPixelRGBA(x, y, swap(image.get(x, y)));
            }
        }
        // Registering wraps the NativeImage in a DynamicTexture, which the renderers then bind by
        // id.
        mc.getTextureManager().register(id, new DynamicTexture(out));
    }

    /** Swaps the red and blue channels. */
    private static int swap(int c) {
        // Alpha and green stay put while bits 0-7 and 16-23 trade places: 0xFF112233 becomes
        // 0xFF332211. Masking after the signed shift drops the sign bits copied down from the
        // alpha byte.
        return (c & 0xFF00FF00) | ((c & 0x000000FF) << 16) | ((c >> 16) & 0xFF);
    }
}
