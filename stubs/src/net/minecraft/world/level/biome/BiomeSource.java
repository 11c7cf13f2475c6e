// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;
import java.util.stream.Stream;
import net.minecraft.core.Holder;

public abstract class BiomeSource {
    /** Biome sources are picked by registered type, which the stand-in has none of: reading and writing both fail. */
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<BiomeSource> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "No biome source can be read here");
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, BiomeSource value) {
            return DataResult.error(() -> "No biome source can be written here");
        }
    };

    protected abstract MapCodec<? extends BiomeSource> codec();
    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();
    public abstract Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ, Climate.Sampler sampler);
}
