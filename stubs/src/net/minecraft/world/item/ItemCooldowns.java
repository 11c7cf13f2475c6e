// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item;

public class ItemCooldowns {
    public void addCooldown(Item item, int ticks) {}
}
