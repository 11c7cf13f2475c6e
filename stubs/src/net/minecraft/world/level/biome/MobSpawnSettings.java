// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.biome;

import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;

public class MobSpawnSettings {
    public WeightedRandomList<SpawnerData> getMobs(MobCategory category) { return null; }

    public static class SpawnerData {
        public final EntityType<?> type;

        public SpawnerData(EntityType<?> type) {
            this.type = type;
        }
    }
}
