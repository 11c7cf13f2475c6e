// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

public abstract class Monster extends PathfinderMob implements Enemy {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    public static AttributeSupplier.Builder createMonsterAttributes() {
        return Mob.createMobAttributes();
    }

    /**
     * Always false here, so no spawn passes; Minecraft checks difficulty, light level and the
     * block below.
     */
    public static boolean checkMonsterSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                                 MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        return false;
    }

    /**
     * Also always false here.
     */
    public static boolean checkAnyLightMonsterSpawnRules(EntityType<? extends Monster> type, ServerLevelAccessor level,
                                                         MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        return false;
    }
}
