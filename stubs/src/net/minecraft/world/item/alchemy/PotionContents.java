// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public class PotionContents {
    public static ItemStack createItemStack(Item item, Holder<Potion> potion) { return new ItemStack(item); }
}
