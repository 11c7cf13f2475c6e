// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

public enum Rarity {
    COMMON,
    UNCOMMON,
    RARE,
    EPIC
}
