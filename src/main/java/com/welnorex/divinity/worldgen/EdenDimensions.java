/*
 * Holds the shared registry keys and vertical bounds of the Eden dimension; the dimension,
 * dimension type and biome keys all reuse one id, and the Y limits below are derived from MIN_Y
 * and HEIGHT.
 */
package com.welnorex.divinity.worldgen;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;

public final class EdenDimensions {

	public static final ResourceLocation EDEN_ID = ResourceLocation.fromNamespaceAndPath("divinity", "eden");
	public static final ResourceKey<Level> EDEN = ResourceKey.create(Registries.DIMENSION, EDEN_ID);
	public static final ResourceKey<DimensionType> EDEN_TYPE = ResourceKey.create(Registries.DIMENSION_TYPE, EDEN_ID);
	public static final ResourceKey<Biome> EDEN_BIOME = ResourceKey.create(Registries.BIOME, EDEN_ID);
	public static final int MIN_Y = -208;
	public static final int HEIGHT = 1232;
	/**
	 * Inclusive top block Y: -208 + 1232 - 1 = 1023.
	 */
	public static final int MAX_Y = MIN_Y + HEIGHT - 1;
	/**
	 * Six blocks below the top, so 1017; other code clamps heights against this limit.
	 */
	public static final int MOUNTAIN_MAX_Y = MAX_Y - 6;

	private EdenDimensions() {
	}
}
