// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Every method here returns a fixed null, zero or false, while Minecraft's read the enchantment's
 * definition.
 */
public class Enchantment {
    public Component description() { return null; }
    public int getMaxLevel() { return 0; }
    public int getMinLevel() { return 0; }
    public int getWeight() { return 0; }
    public int getAnvilCost() { return 0; }
    public boolean isPrimaryItem(ItemStack stack) { return false; }
    public boolean isSupportedItem(ItemStack stack) { return false; }

    public static Component getFullname(Holder<Enchantment> enchantment, int level) { return null; }
    public static boolean areCompatible(Holder<Enchantment> first, Holder<Enchantment> second) { return false; }
}
