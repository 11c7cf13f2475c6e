// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

public record NoiseGeneratorSettings(
        NoiseSettings noiseSettings,
        BlockState defaultBlock,
        BlockState defaultFluid,
        NoiseRouter noiseRouter,
        SurfaceRules.RuleSource surfaceRule,
        List<Climate.ParameterPoint> spawnTarget,
        int seaLevel,
        boolean disableMobGeneration,
        boolean aquifersEnabled,
        boolean oreVeinsEnabled,
        boolean useLegacyRandomSource) {
    /** Noise settings are registry entries the stand-in has none of: reading and writing both fail. */
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Holder<NoiseGeneratorSettings>> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "No noise settings can be read here");
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<NoiseGeneratorSettings> value) {
            return DataResult.error(() -> "No noise settings can be written here");
        }
    };
}
