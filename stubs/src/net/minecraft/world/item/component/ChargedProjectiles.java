// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ChargedProjectiles {
    public static final ChargedProjectiles EMPTY = new ChargedProjectiles(List.of());

    private final List<ItemStack> items;

    private ChargedProjectiles(List<ItemStack> items) {
        this.items = items;
    }

    public boolean contains(Item item) {
        for (ItemStack stack : this.items) {
            if (stack.is(item)) return true;
        }
        return false;
    }

    public boolean isEmpty() { return this.items.isEmpty(); }
}
