// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.registries.datamaps.builtin;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

public record RaidHeroGift(ResourceKey<LootTable> lootTable) {
}
