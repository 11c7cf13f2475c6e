package com.welnorex.divinity.worldgen;

import com.welnorex.divinity.registry.ModStructures;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * The Bedrock Pyramid: a fixed-size template placed on the layer-two surface, only where the ground
 * around the site is level, with its plaza set flush with that surface.
 */
public final class BedrockPyramidStructure extends AbstractAbyssTemplateStructure {
    public static final MapCodec<BedrockPyramidStructure> CODEC = simpleCodec(BedrockPyramidStructure::new);

    private static final ResourceLocation TEMPLATE = ResourceLocation.fromNamespaceAndPath("divinity", "bedrock_pyramid");

    /**
     * Used as both width and depth: 177 blocks square, which is 88 blocks either side of the
     * centre column.
     */
    private static final int TEMPLATE_SIZE = 177;

    /** Height of the plaza in template-local space; the template starts this far below the surface. */
    private static final int PLAZA_TOP = 18;

    /** Template-local Y from which the interior is cleared. */
    private static final int SLAB_BOTTOM = 16;

    public BedrockPyramidStructure(StructureSettings settings) {
        super(settings, TEMPLATE, TEMPLATE_SIZE, TEMPLATE_SIZE, true);
    }

    @Override
    protected boolean shouldGenerateAt(GenerationContext context) {
        int cx = context.chunkPos().getMiddleBlockX();
        int cz = context.chunkPos().getMiddleBlockZ();
        // The plaza needs level ground: every column on an 8-block grid within ±88 of the centre
        // must share the centre's surface height.
        int centre = AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(cx, cz, context.randomState());
        // Offsets run -88, -80 … 88: 23 values per axis, so 529 samples spanning the whole
        // footprint.
        for (int dx = -88; dx <= 88; dx += 8) {
            for (int dz = -88; dz <= 88; dz += 8) {
                // One column at a different height rejects the chunk, and the remaining samples
                // are skipped.
                if (AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(cx + dx, cz + dz, context.randomState()) != centre) return false;
            }
        }
        return true;
    }

    @Override
    protected int referenceSurfaceY(GenerationContext context, int centerX, int centerZ) {
        return AbyssChunkGenerator.sampleLayerTwoSurfaceHeight(centerX, centerZ, context.randomState());
    }

    @Override
    protected int startY(GenerationContext context, int centerX, int centerZ, int surfaceY) {
        // With the surface at 100, the template origin is at 82, so template Y 18 lands on the
        // surface.
        return surfaceY - PLAZA_TOP;
    }

    @Override
    protected int clearFromLocalY() {
        // Clearing starts two blocks below PLAZA_TOP.
        return SLAB_BOTTOM;
    }

    @Override
    public StructureType<?> type() {
        return ModStructures.BEDROCK_PYRAMID.get();
    }
}
