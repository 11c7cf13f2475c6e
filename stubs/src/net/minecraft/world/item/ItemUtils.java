// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

import net.minecraft.world.entity.player.Player;

public class ItemUtils {
    public static ItemStack createFilledResult(ItemStack emptyStack, Player player, ItemStack filledStack) { return emptyStack; }
}
