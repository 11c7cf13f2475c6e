// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.enchantment;

import net.minecraft.resources.ResourceKey;

public class Enchantments {
    public static final ResourceKey<Enchantment> FLAME = null;
    public static final ResourceKey<Enchantment> FORTUNE = null;
    public static final ResourceKey<Enchantment> LOOTING = null;
    public static final ResourceKey<Enchantment> SILK_TOUCH = null;
}
