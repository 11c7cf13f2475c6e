package com.welnorex.divinity.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Splits an item model into its full-bright faces and the rest, so the two can be drawn
 * apart while shader pack effects are being captured.
 */
public final class ShaderPackItemGlow {

    /**
     * Weak keys, so a model that is no longer used elsewhere is not held here. Each model is
     * tested once while it stays in the map.
     */
    private static final Map<BakedModel, Boolean> SHINES = new WeakHashMap<>();
    private static final Direction[] SIDES = Direction.values();

    private ShaderPackItemGlow() {
    }

    /**
     * Whether the model is to be drawn in two parts: only for this mod's items, only while
     * effects are captured, and only when the model has a full-bright face. The answer is
     * cached per model.
     */
    public static boolean apart(BakedModel model, ItemStack stack) {
        // Items of other namespaces are never split.
        if (!ShaderPackFx.capturingNow() || !"divinity".equals(BuiltInRegistries.ITEM.getKey(stack.getItem()).getNamespace())) {
            return false;
        }
        Boolean shines = SHINES.get(model);
        if (shines == null) {
            shines = shines(model);
            SHINES.put(model, shines);
        }
        return shines;
    }

    public static BakedModel part(BakedModel whole, boolean lit) {
        return new Part(whole, lit);
    }

    private static boolean shines(BakedModel model) {
        RandomSource random = RandomSource.create();
        for (Direction side : SIDES) {
            // Reseeded before every call, so every side sees the same random sequence and a model
            // that picks its quads at random answers the same way each time.
            random.setSeed(42L);
            if (any(model.getQuads(null, side, random))) {
                return true;
            }
        }
        random.setSeed(42L);
        // The quads with no side are checked last.
        return any(model.getQuads(null, null, random));
    }

    private static boolean any(List<BakedQuad> quads) {
        for (BakedQuad quad : quads) {
            if (lit(quad)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the packed light of the first vertex, at index 6; a block light of 240 or more
     * in its low half marks the face as full-bright.
     */
    private static boolean lit(BakedQuad quad) {
        int[] vertices = quad.getVertices();
        // A vertex array shorter than 8 ints is never lit. For example, 0x00F000F0 has 0xF0 = 240
        // in its low half and is lit, while 0x00A000A0 gives 160 and is not.
        return vertices.length >= 8 && (vertices[6] & 0xFFFF) >= 240;
    }

    private static List<BakedQuad> only(List<BakedQuad> quads, boolean lit) {
        // An empty list is passed back as it is, not copied.
        if (quads.isEmpty()) {
            return quads;
        }
        // A list that is not empty is always copied, so the wrapped model's list is never changed.
        List<BakedQuad> kept = new ArrayList<>(quads.size());
        for (BakedQuad quad : quads) {
            if (lit(quad) == lit) {
                kept.add(quad);
            }
        }
        return kept;
    }

    /**
     * The lit part and the unlit part of one model between them hold every quad exactly once. The
     * whole model is asked again on every call.
     */
    private static final class Part extends BakedModelWrapper<BakedModel> {

        private final boolean lit;

        Part(BakedModel whole, boolean lit) {
            super(whole);
            this.lit = lit;
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return only(originalModel.getQuads(state, side, random), lit);
        }

        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random, ModelData data, @Nullable RenderType renderType) {
            return only(originalModel.getQuads(state, side, random, data, renderType), lit);
        }
    }
}
