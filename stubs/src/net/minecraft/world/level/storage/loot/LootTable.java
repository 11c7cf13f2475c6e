// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level.storage.loot;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;
import net.minecraft.world.item.ItemStack;

public class LootTable {
    public ObjectArrayList<ItemStack> getRandomItems(LootParams params) { return new ObjectArrayList<>(); }
}
