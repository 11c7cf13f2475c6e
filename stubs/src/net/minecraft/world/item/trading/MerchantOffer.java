// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.trading;

import net.minecraft.world.item.ItemStack;

public class MerchantOffer {
    public ItemStack getBaseCostA() { return ItemStack.EMPTY; }
    public void addToSpecialPriceDiff(int add) {}
}
