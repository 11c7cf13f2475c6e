// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.common.extensions;

import net.minecraft.core.Holder;
import net.minecraft.world.item.enchantment.Enchantment;

public interface IItemStackExtension {
    default int getEnchantmentLevel(Holder<Enchantment> enchantment) {
        return 0;
    }
}
