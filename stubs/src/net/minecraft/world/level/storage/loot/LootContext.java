// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.storage.loot;

import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

public class LootContext {
    @Nullable
    public <T> T getParamOrNull(LootContextParam<T> param) { return null; }

    public RandomSource getRandom() { return null; }

    public ServerLevel getLevel() { return null; }

    public ResourceLocation getQueriedLootTableId() { return null; }

    public void setQueriedLootTableId(ResourceLocation id) {}
}
