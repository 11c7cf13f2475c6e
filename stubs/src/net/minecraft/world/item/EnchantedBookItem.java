// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import net.minecraft.world.item.enchantment.EnchantmentInstance;

public class EnchantedBookItem extends Item {
    public EnchantedBookItem(Properties properties) {
        super(properties);
    }

    public static ItemStack createForEnchantment(EnchantmentInstance instance) { return new ItemStack(Items.ENCHANTED_BOOK); }
}
