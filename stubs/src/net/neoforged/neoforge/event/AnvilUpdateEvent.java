// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class AnvilUpdateEvent extends Event implements ICancellableEvent {
    private final ItemStack left;
    private final ItemStack right;

    public AnvilUpdateEvent(ItemStack left, ItemStack right) {
        this.left = left;
        this.right = right;
    }

    public ItemStack getLeft() {
        return left;
    }

    public ItemStack getRight() {
        return right;
    }

    /**
     * These setters store nothing, unlike NeoForge, where the anvil uses the values.
     */
    public void setOutput(ItemStack output) {
    }

    public void setCost(long cost) {
    }

    public void setMaterialCost(int materialCost) {
    }
}
