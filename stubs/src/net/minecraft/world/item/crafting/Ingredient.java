// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.crafting;

import net.minecraft.world.level.ItemLike;

public class Ingredient {
    public static Ingredient of(ItemLike... items) { return new Ingredient(); }
}
