// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    default Item asItem() { return null; }
}
