/*
 * Registers the codecs that let dimension data name the Abyss and Eden chunk generators and the
 * Abyss biome source by id. Each entry returns the class's existing static CODEC, so data naming
 * "divinity:abyss", "divinity:eden" or "divinity:abyss_layers" is decoded with that codec.
 * register attaches both deferred registers, and it must run on the mod event bus before dimension
 * data is loaded.
 */
package com.welnorex.divinity.registry;

import com.welnorex.divinity.worldgen.AbyssBiomeSource;
import com.welnorex.divinity.worldgen.AbyssChunkGenerator;
import com.welnorex.divinity.worldgen.EdenChunkGenerator;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Registers the custom chunk generators of the Abyss and Eden, and the Abyss's biome source. */
public final class ModChunkGenerators {

    private ModChunkGenerators() {}

    public static final DeferredRegister<MapCodec<? extends ChunkGenerator>> CHUNK_GENERATORS =
            DeferredRegister.create(Registries.CHUNK_GENERATOR, "divinity");

    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<AbyssChunkGenerator>> ABYSS =
            CHUNK_GENERATORS.register("abyss", () -> AbyssChunkGenerator.CODEC);

    /** The generator type that the Eden dimension data names, "divinity:eden". */
    public static final DeferredHolder<MapCodec<? extends ChunkGenerator>, MapCodec<EdenChunkGenerator>> EDEN =
            CHUNK_GENERATORS.register("eden", () -> EdenChunkGenerator.CODEC);

    /**
     * Biome source codecs live in their own registry, separate from chunk generators, so a second
     * deferred register is needed.
     */
    public static final DeferredRegister<MapCodec<? extends BiomeSource>> BIOME_SOURCES =
            DeferredRegister.create(Registries.BIOME_SOURCE, "divinity");

    public static final DeferredHolder<MapCodec<? extends BiomeSource>, MapCodec<AbyssBiomeSource>> ABYSS_LAYERS =
            BIOME_SOURCES.register("abyss_layers", () -> AbyssBiomeSource.CODEC);

    public static void register(IEventBus modEventBus) {
        CHUNK_GENERATORS.register(modEventBus);
        // If only one register were attached, dimension data that names an entry of the other
        // would fail to decode.
        BIOME_SOURCES.register(modEventBus);
    }
}
