// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public final class Biome {
    /** Biomes are registry entries the stand-in has none of: reading and writing both fail. */
    public static final Codec<Holder<Biome>> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Holder<Biome>> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "No biome can be read here");
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Holder<Biome> value) {
            return DataResult.error(() -> "No biome can be written here");
        }
    };

    public MobSpawnSettings getMobSettings() { return null; }
    public boolean coldEnoughToSnow(BlockPos pos) { return false; }
}
