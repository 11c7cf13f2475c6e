/*
 * Assigns abyss biomes by height alone: every quart at or above the abyssal barrier's bottom y
 * gets the upper biome, and everything below it gets the lower biome, regardless of x, z or
 * climate. Both holders are serialized under "upper" and "lower", and they are the only biomes
 * reported as possible.
 */
package com.welnorex.divinity.worldgen;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.QuartPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;

public final class AbyssBiomeSource extends BiomeSource {
	public static final MapCodec<AbyssBiomeSource> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
			Biome.CODEC.fieldOf("upper").forGetter(source -> source.upper),
			Biome.CODEC.fieldOf("lower").forGetter(source -> source.lower)
	).apply(instance, AbyssBiomeSource::new));

	private final Holder<Biome> upper;
	private final Holder<Biome> lower;

	public AbyssBiomeSource(Holder<Biome> upper, Holder<Biome> lower) {
		this.upper = upper;
		this.lower = lower;
	}

	@Override
	protected MapCodec<? extends BiomeSource> codec() {
		return CODEC;
	}

	@Override
	protected Stream<Holder<Biome>> collectPossibleBiomes() {
		return Stream.of(upper, lower);
	}

	@Override
	public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler) {
		// Quart y 136 converts to block 544, the first quart that gets upper; quart 135 starts at
		// block 540 and gets lower.
		return QuartPos.toBlock(quartY) >= AbyssDimensions.ABYSSAL_BARRIER_MIN_Y ? upper : lower;
	}
}
