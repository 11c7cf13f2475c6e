/*
 * Builds the render types for a two-layer enchantment glint, a scrolling radiance layer plus a
 * pulsing sparkle layer, in a golden and a cosmic tint, and picks between them while things
 * render. Callers push an item before drawing it and pop it afterward. pushItem records a glint
 * mode on a fixed-depth stack, and the foil buffer methods read the innermost entry through
 * cosmic() to choose the cosmic or golden pair. Each foil buffer sends every vertex to both glint
 * layers and the base type at once. canUse tells whether a buffer source holds these types as
 * fixed buffers, flush ends their batches, and resetFrame clears the stack and the armor flag.
 */
package com.welnorex.divinity.client;

import com.welnorex.divinity.enchantment.DivineEnchantmentHelper;
import com.welnorex.divinity.mixin.BufferSourceAccessor;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexMultiConsumer;

import java.util.List;

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

/**
 * Replacement for the vanilla enchantment glint, drawn as a scrolling radiance
 * layer plus a breathing sparkle layer, in a golden and a cosmic variant.
 */
public final class DivineGlint {
    /**
     * Radiance textures come in item and entity forms, while a single sparkle texture per variant
     * serves both item and entity types.
     */
    private static final ResourceLocation RADIANCE_ITEM = ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/divine_glint_item.png");
    private static final ResourceLocation RADIANCE_ENTITY = ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/divine_glint_entity.png");
    private static final ResourceLocation SPARKLE = ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/divine_glint_sparkle.png");
    private static final ResourceLocation COSMIC_ITEM = ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/cosmic_glint_item.png");
    private static final ResourceLocation COSMIC_ENTITY = ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/cosmic_glint_entity.png");
    private static final ResourceLocation COSMIC_SPARKLE = ResourceLocation.fromNamespaceAndPath("divinity", "textures/misc/cosmic_glint_sparkle.png");

    /**
     * Scales feed the texture matrix; sparkle layers multiply them, giving 8.0 * 0.70 = 5.6 for
     * items and 0.16 * 0.80 = 0.128 for entities.
     */
    private static final float ITEM_SCALE = 8.0F;
    private static final float ENTITY_SCALE = 0.16F;

    /**
     * Arguments are name, scale, speed, angle, reverse, breathe and cosmic. Radiance layers pass
     * reverse true, so they translate by +u, and do not breathe. Sparkle layers translate by -u
     * and breathe. The cosmic flag changes only the tint.
     */
    private static final RenderStateShard.TexturingStateShard RADIANCE_ITEM_TEXTURING = texturing("divinity_glint_radiance_item", ITEM_SCALE, 1.25F, -0.22439948F, true, false, false);
    private static final RenderStateShard.TexturingStateShard RADIANCE_ENTITY_TEXTURING = texturing("divinity_glint_radiance_entity", ENTITY_SCALE, 1.25F, -0.22439948F, true, false, false);
    private static final RenderStateShard.TexturingStateShard SPARKLE_ITEM_TEXTURING = texturing("divinity_glint_sparkle_item", ITEM_SCALE * 0.70F, 0.55F, 0.62831855F, false, true, false);
    private static final RenderStateShard.TexturingStateShard SPARKLE_ENTITY_TEXTURING = texturing("divinity_glint_sparkle_entity", ENTITY_SCALE * 0.80F, 0.55F, 0.62831855F, false, true, false);
    /**
     * Cosmic radiance runs at speed 0.90 against 1.25 for golden, so it scrolls more slowly at the
     * same glint speed setting.
     */
    private static final RenderStateShard.TexturingStateShard COSMIC_ITEM_TEXTURING =
            texturing("divinity_cosmic_glint_radiance_item", ITEM_SCALE, 0.90F, -0.22439948F, true, false, true);
    private static final RenderStateShard.TexturingStateShard COSMIC_ENTITY_TEXTURING =
            texturing("divinity_cosmic_glint_radiance_entity", ENTITY_SCALE, 0.90F, -0.22439948F, true, false, true);
    private static final RenderStateShard.TexturingStateShard COSMIC_SPARKLE_ITEM_TEXTURING =
            texturing("divinity_cosmic_glint_sparkle_item", ITEM_SCALE * 0.70F, 0.45F, 0.62831855F, false, true, true);
    private static final RenderStateShard.TexturingStateShard COSMIC_SPARKLE_ENTITY_TEXTURING =
            texturing("divinity_cosmic_glint_sparkle_entity", ENTITY_SCALE * 0.80F, 0.45F, 0.62831855F, false, true, true);

    /** Skin-only texturing, with its own scale and speed independent of the glint setup. */
    private static final RenderStateShard.TexturingStateShard STARRY_SKIN_TEXTURING =
            texturing("divinity_starry_skin_radiance", 1.1F, 0.50F, -0.22439948F, true, false, true);
    private static final RenderStateShard.TexturingStateShard STARRY_SKIN_SPARKLE_TEXTURING =
            texturing("divinity_starry_skin_sparkle", 1.7F, 0.30F, 0.62831855F, false, true, true);

    /**
     * Variant codes for type(): PLAIN adds no extra state, ITEM_ENTITY_TARGET sends output to the
     * item entity target, and VIEW_OFFSET adds view-offset Z layering.
     */
    private static final int PLAIN = 0;
    private static final int ITEM_ENTITY_TARGET = 1;
    private static final int VIEW_OFFSET = 2;

    /**
     * Each A type draws the radiance layer and its B partner draws the sparkle layer; combine
     * always takes them as a pair.
     */
    private static final RenderType GLINT_A = type("divinity_glint", RADIANCE_ITEM, RenderStateShard.RENDERTYPE_GLINT_SHADER, RADIANCE_ITEM_TEXTURING, PLAIN);
    private static final RenderType GLINT_B = type("divinity_glint_sparkle", SPARKLE, RenderStateShard.RENDERTYPE_GLINT_SHADER, SPARKLE_ITEM_TEXTURING, PLAIN);
    private static final RenderType GLINT_TRANSLUCENT_A = type("divinity_glint_translucent", RADIANCE_ITEM, RenderStateShard.RENDERTYPE_GLINT_TRANSLUCENT_SHADER, RADIANCE_ITEM_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType GLINT_TRANSLUCENT_B = type("divinity_glint_translucent_sparkle", SPARKLE, RenderStateShard.RENDERTYPE_GLINT_TRANSLUCENT_SHADER, SPARKLE_ITEM_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType ENTITY_GLINT_A = type("divinity_entity_glint", RADIANCE_ENTITY, RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, RADIANCE_ENTITY_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType ENTITY_GLINT_B = type("divinity_entity_glint_sparkle", SPARKLE, RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, SPARKLE_ENTITY_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType ENTITY_GLINT_DIRECT_A = type("divinity_entity_glint_direct", RADIANCE_ENTITY, RenderStateShard.RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER, RADIANCE_ENTITY_TEXTURING, PLAIN);
    private static final RenderType ENTITY_GLINT_DIRECT_B = type("divinity_entity_glint_direct_sparkle", SPARKLE, RenderStateShard.RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER, SPARKLE_ENTITY_TEXTURING, PLAIN);
    private static final RenderType ARMOR_GLINT_A = type("divinity_armor_entity_glint", RADIANCE_ENTITY, RenderStateShard.RENDERTYPE_ARMOR_ENTITY_GLINT_SHADER, RADIANCE_ENTITY_TEXTURING, VIEW_OFFSET);
    private static final RenderType ARMOR_GLINT_B = type("divinity_armor_entity_glint_sparkle", SPARKLE, RenderStateShard.RENDERTYPE_ARMOR_ENTITY_GLINT_SHADER, SPARKLE_ENTITY_TEXTURING, VIEW_OFFSET);
    private static final RenderType COSMIC_GLINT_A = type("divinity_cosmic_glint", COSMIC_ITEM, RenderStateShard.RENDERTYPE_GLINT_SHADER, COSMIC_ITEM_TEXTURING, PLAIN);
    private static final RenderType COSMIC_GLINT_B = type("divinity_cosmic_glint_sparkle", COSMIC_SPARKLE, RenderStateShard.RENDERTYPE_GLINT_SHADER, COSMIC_SPARKLE_ITEM_TEXTURING, PLAIN);
    private static final RenderType COSMIC_GLINT_TRANSLUCENT_A = type("divinity_cosmic_glint_translucent", COSMIC_ITEM, RenderStateShard.RENDERTYPE_GLINT_TRANSLUCENT_SHADER, COSMIC_ITEM_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType COSMIC_GLINT_TRANSLUCENT_B = type("divinity_cosmic_glint_translucent_sparkle", COSMIC_SPARKLE, RenderStateShard.RENDERTYPE_GLINT_TRANSLUCENT_SHADER, COSMIC_SPARKLE_ITEM_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType COSMIC_ENTITY_GLINT_A = type("divinity_cosmic_entity_glint", COSMIC_ENTITY, RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, COSMIC_ENTITY_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType COSMIC_ENTITY_GLINT_B = type("divinity_cosmic_entity_glint_sparkle", COSMIC_SPARKLE, RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, COSMIC_SPARKLE_ENTITY_TEXTURING, ITEM_ENTITY_TARGET);
    private static final RenderType COSMIC_ENTITY_GLINT_DIRECT_A = type("divinity_cosmic_entity_glint_direct", COSMIC_ENTITY, RenderStateShard.RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER, COSMIC_ENTITY_TEXTURING, PLAIN);
    private static final RenderType COSMIC_ENTITY_GLINT_DIRECT_B = type("divinity_cosmic_entity_glint_direct_sparkle", COSMIC_SPARKLE, RenderStateShard.RENDERTYPE_ENTITY_GLINT_DIRECT_SHADER, COSMIC_SPARKLE_ENTITY_TEXTURING, PLAIN);
    private static final RenderType COSMIC_ARMOR_GLINT_A = type("divinity_cosmic_armor_entity_glint", COSMIC_ENTITY, RenderStateShard.RENDERTYPE_ARMOR_ENTITY_GLINT_SHADER, COSMIC_ENTITY_TEXTURING, VIEW_OFFSET);
    private static final RenderType COSMIC_ARMOR_GLINT_B = type("divinity_cosmic_armor_entity_glint_sparkle", COSMIC_SPARKLE, RenderStateShard.RENDERTYPE_ARMOR_ENTITY_GLINT_SHADER, COSMIC_SPARKLE_ENTITY_TEXTURING, VIEW_OFFSET);

    /** Starfield overlay for skins, built from the cosmic textures with the entity glint shader. */
    private static final RenderType STARRY_SKIN_A = type("divinity_starry_skin", COSMIC_ENTITY, RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, STARRY_SKIN_TEXTURING, PLAIN);
    private static final RenderType STARRY_SKIN_B = type("divinity_starry_skin_sparkle", COSMIC_SPARKLE, RenderStateShard.RENDERTYPE_ENTITY_GLINT_SHADER, STARRY_SKIN_SPARKLE_TEXTURING, PLAIN);

    /**
     * renderTypes() hands this list to buffer registration, and flush ends a batch for each entry,
     * so a type left out gets neither a fixed buffer nor a flush.
     */
    private static final List<RenderType> ALL = List.of(
            GLINT_A, GLINT_B,
            GLINT_TRANSLUCENT_A, GLINT_TRANSLUCENT_B,
            ENTITY_GLINT_A, ENTITY_GLINT_B,
            ENTITY_GLINT_DIRECT_A, ENTITY_GLINT_DIRECT_B,
            ARMOR_GLINT_A, ARMOR_GLINT_B,
            COSMIC_GLINT_A, COSMIC_GLINT_B,
            COSMIC_GLINT_TRANSLUCENT_A, COSMIC_GLINT_TRANSLUCENT_B,
            COSMIC_ENTITY_GLINT_A, COSMIC_ENTITY_GLINT_B,
            COSMIC_ENTITY_GLINT_DIRECT_A, COSMIC_ENTITY_GLINT_DIRECT_B,
            COSMIC_ARMOR_GLINT_A, COSMIC_ARMOR_GLINT_B,
            STARRY_SKIN_A, STARRY_SKIN_B
    );

    /**
     * Foiled items in this tag get the golden glint even when they are not divine.
     */
    public static final TagKey<Item> GOLDEN_GLINT = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "golden_glint")
    );

    /**
     * pushItem checks this tag before the golden checks, so a foiled stack in both tags renders
     * cosmic.
     */
    public static final TagKey<Item> COSMIC_GLINT = TagKey.create(
            Registries.ITEM,
            ResourceLocation.fromNamespaceAndPath("divinity", "cosmic_glint")
    );

    private static final int NONE = 0;
    private static final int GOLDEN = 1;
    private static final int COSMIC = 2;
    private static final int MAX_DEPTH = 16;
    /**
     * MODE[depth - 1] holds the innermost item's mode. depth keeps counting past MAX_DEPTH, so
     * pushes and pops stay balanced even though nothing is stored for items beyond 16. While depth
     * exceeds 16, cosmic() and itemActive() both return false.
     */
    private static final int[] MODE = new int[MAX_DEPTH];
    private static int depth;
    private static boolean armorDivine;

    private DivineGlint() {
    }

    public static List<RenderType> renderTypes() {
        return ALL;
    }

    /**
     * A mode is chosen only for a non-null stack with foil. A foiled stack in COSMIC_GLINT gets
     * COSMIC. A foiled divine stack, or one tagged GOLDEN_GLINT, gets GOLDEN. Anything else gets
     * NONE.
     */
    public static void pushItem(ItemStack stack) {
        if (depth < MAX_DEPTH) {
            int mode = NONE;
            if (stack != null && stack.hasFoil()) {
                if (stack.is(COSMIC_GLINT)) {
                    mode = COSMIC;
                } else if (DivineEnchantmentHelper.isDivine(stack)
                        || stack.is(GOLDEN_GLINT)) {
                    mode = GOLDEN;
                }
            }
            MODE[depth] = mode;
        }
        depth++;
    }

    /** Whether the innermost pushed item uses the cosmic glint. */
    private static boolean cosmic() {
        return depth > 0 && depth <= MAX_DEPTH && MODE[depth - 1] == COSMIC;
    }

    /**
     * The clamp at zero keeps an unmatched pop from driving depth negative and breaking later
     * lookups.
     */
    public static void popItem() {
        if (depth > 0) depth--;
    }

    /**
     * Returns true when the innermost recorded item is GOLDEN or COSMIC.
     */
    public static boolean itemActive() {
        return depth > 0 && depth <= MAX_DEPTH && MODE[depth - 1] != NONE;
    }

    /**
     * Unlike pushItem, this ignores foil and both tags; only a non-empty divine stack sets the
     * flag. The flag is separate from the item stack and stays set until endArmor or resetFrame.
     */
    public static void beginArmor(ItemStack stack) {
        armorDivine = stack != null && !stack.isEmpty()
                && DivineEnchantmentHelper.isDivine(stack);
    }

    public static void endArmor() {
        armorDivine = false;
    }

    public static boolean armorActive() {
        return armorDivine;
    }

    /**
     * Sets depth back to zero, so pushes left unpopped in an earlier frame cannot shift later
     * lookups.
     */
    public static void resetFrame() {
        depth = 0;
        armorDivine = false;
    }

    public static boolean canUse(MultiBufferSource buffers) {
        if (buffers instanceof MultiBufferSource.BufferSource source) {
            return ((BufferSourceAccessor) source).divinity$fixedBuffers().containsKey(GLINT_A);
        }
        return buffers == Minecraft.getInstance()
                .renderBuffers().outlineBufferSource();
    }

    /**
     * Ends the batches of every glint type first, then those of the types listed by
     * DiviniumArmorEffects.
     */
    public static void flush(MultiBufferSource.BufferSource source) {
        for (RenderType divine : ALL) {
            source.endBatch(divine);
        }
        for (RenderType light : DiviniumArmorEffects.renderTypes()) {
            source.endBatch(light);
        }
    }

    /**
     * With shader transparency on and a translucent item sheet as the base, the translucent pair
     * is used whatever isItem is. Otherwise isItem picks the item or the entity pair. A mode that
     * is not cosmic, NONE included, draws golden.
     */
    public static VertexConsumer foilBuffer(MultiBufferSource buffers, RenderType base, boolean isItem) {
        boolean c = cosmic();
        if (Minecraft.useShaderTransparency() && base == Sheets.translucentItemSheet()) {
            return c ? combine(buffers, COSMIC_GLINT_TRANSLUCENT_A, COSMIC_GLINT_TRANSLUCENT_B, base)
                    : combine(buffers, GLINT_TRANSLUCENT_A, GLINT_TRANSLUCENT_B, base);
        }
        if (c) {
            return isItem ? combine(buffers, COSMIC_GLINT_A, COSMIC_GLINT_B, base)
                    : combine(buffers, COSMIC_ENTITY_GLINT_A, COSMIC_ENTITY_GLINT_B, base);
        }
        return isItem
                ? combine(buffers, GLINT_A, GLINT_B, base)
                : combine(buffers, ENTITY_GLINT_A, ENTITY_GLINT_B, base);
    }

    /**
     * noEntity true reuses the plain item glint types; otherwise the direct entity types are used.
     */
    public static VertexConsumer foilBufferDirect(MultiBufferSource buffers, RenderType base, boolean noEntity) {
        if (cosmic()) {
            return noEntity ? combine(buffers, COSMIC_GLINT_A, COSMIC_GLINT_B, base)
                    : combine(buffers, COSMIC_ENTITY_GLINT_DIRECT_A, COSMIC_ENTITY_GLINT_DIRECT_B, base);
        }
        return noEntity
                ? combine(buffers, GLINT_A, GLINT_B, base)
                : combine(buffers, ENTITY_GLINT_DIRECT_A, ENTITY_GLINT_DIRECT_B, base);
    }

    /**
     * The variant comes from the item stack through cosmic(), not from the armor flag set by
     * beginArmor.
     */
    public static VertexConsumer armorFoilBuffer(MultiBufferSource buffers, RenderType base) {
        if (cosmic()) {
            return combine(buffers, COSMIC_ARMOR_GLINT_A, COSMIC_ARMOR_GLINT_B, base);
        }
        return combine(buffers, ARMOR_GLINT_A, ARMOR_GLINT_B, base);
    }

    /**
     * Always uses the golden armor pair and adds no base layer, so the caller must draw the base
     * geometry separately.
     */
    public static VertexConsumer armorGlint(MultiBufferSource buffers) {
        return VertexMultiConsumer.create(
                buffers.getBuffer(ARMOR_GLINT_A),
                buffers.getBuffer(ARMOR_GLINT_B)
        );
    }

    /**
     * The returned consumer writes each vertex to the radiance buffer, the sparkle buffer and the
     * base buffer, in that order.
     */
    private static VertexConsumer combine(MultiBufferSource buffers, RenderType a, RenderType b, RenderType base) {
        return VertexMultiConsumer.create(
                buffers.getBuffer(a),
                buffers.getBuffer(b),
                buffers.getBuffer(base)
        );
    }

    /**
     * Setup reruns setupTexturing with the captured parameters each time the type is drawn. Clear
     * resets the texture matrix and sets the shader color back to white, so later types are
     * neither offset nor tinted.
     */
    private static RenderStateShard.TexturingStateShard texturing(String name, float scale, float speed, float angle, boolean reverse, boolean breathe, boolean cosmic) {
        return new RenderStateShard.TexturingStateShard(name, () -> setupTexturing(scale, speed, angle, reverse, breathe, cosmic), () -> {
            RenderSystem.resetTextureMatrix();
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        });
    }

    private static void setupTexturing(float scale, float speed, float angle, boolean reverse, boolean breathe, boolean cosmic) {
        double glintSpeed = Minecraft.getInstance().options.glintSpeed().get();
        // Example: at 10000 ms, glint speed 1.0 and speed 1.25, time = 10000 * 1.0 * 8 * 1.25 =
        // 100000, so u = 100000 / 110000 ≈ 0.909 and v = 10000 / 30000 ≈ 0.333.
        long time = (long) (Util.getMillis() * glintSpeed * 8.0 * speed);
        float u = (time % 110000L) / 110000.0F;
        float v = (time % 30000L) / 30000.0F;
        // The matrix is built as translate, then rotate, then scale, so texture coordinates are
        // scaled first, then rotated by angle, then shifted by u and v.
        Matrix4f matrix = new Matrix4f().translation(reverse ? u : -u, v, 0.0F);
        matrix.rotateZ(angle).scale(scale);
        RenderSystem.setTextureMatrix(matrix);
        if (breathe) {
            // k swings between 0.24 and 1.0. The glint speed is floored at 0.25 here, so the pulse
            // keeps moving even at glint speed 0, when the scroll itself stops.
            float k = 0.62F + 0.38F * (float) Math.sin(Util.getMillis() * 0.0042 * Math.max(0.25, glintSpeed));
            // Cosmic breathing dims red to 0.90 and green to 0.92 of k, leaving blue at k. Golden
            // breathing keeps red at k and lowers blue to 0.84 of k.
            if (cosmic) {
                RenderSystem.setShaderColor(k * 0.90F, k * 0.92F, k, 1.0F);
            } else {
                RenderSystem.setShaderColor(k, k * 0.96F, k * 0.84F, 1.0F);
            }
        } else if (cosmic) {
            // Cool cosmic tint.
            RenderSystem.setShaderColor(1.0F, 1.05F, 1.35F, 1.0F);
        } else {
            // Golden tint.
            RenderSystem.setShaderColor(1.12F, 1.02F, 0.88F, 1.0F);
        }
    }

    /**
     * Every type writes color only, skips culling and uses an equal depth test, so the glint lands
     * only where base geometry already set the same depth. All of them use glint transparency and
     * blurred texture sampling without mipmaps, with POSITION_TEX quads and a 1536 buffer size.
     */
    private static RenderType type(String name, ResourceLocation texture, RenderStateShard.ShaderStateShard shader, RenderStateShard.TexturingStateShard texturing, int variant) {
        RenderType.CompositeState.CompositeStateBuilder builder = RenderType.CompositeState.builder()
                .setShaderState(shader)
                .setTextureState(new RenderStateShard.TextureStateShard(texture, true, false))
                .setWriteMaskState(RenderStateShard.COLOR_WRITE)
                .setCullState(RenderStateShard.NO_CULL)
                .setDepthTestState(RenderStateShard.EQUAL_DEPTH_TEST)
                .setTransparencyState(RenderStateShard.GLINT_TRANSPARENCY)
                .setTexturingState(texturing);
        // PLAIN falls through both branches and gets neither an output target nor layering.
        if (variant == ITEM_ENTITY_TARGET) {
            builder.setOutputState(RenderStateShard.ITEM_ENTITY_TARGET);
        } else if (variant == VIEW_OFFSET) {
            builder.setLayeringState(RenderStateShard.VIEW_OFFSET_Z_LAYERING);
        }
        return RenderType.create(
                name,
                DefaultVertexFormat.POSITION_TEX,
                VertexFormat.Mode.QUADS,
                1536,
                builder.createCompositeState(false)
        );
    }
}
