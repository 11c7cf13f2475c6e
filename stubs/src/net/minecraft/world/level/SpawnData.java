// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.InclusiveRange;

public record SpawnData(CompoundTag entityToSpawn, Optional<CustomSpawnRules> customSpawnRules, Optional<?> equipment) {
    /** The entity data's format is the host's: reading and writing both fail. */
    public static final Codec<SpawnData> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<SpawnData> parse(DynamicOps<T> ops, T input) {
            return DataResult.error(() -> "No spawn data can be read here");
        }

        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, SpawnData value) {
            return DataResult.error(() -> "No spawn data can be written here");
        }
    };

    public record CustomSpawnRules(InclusiveRange<Integer> blockLightLimit, InclusiveRange<Integer> skyLightLimit) {}
}
