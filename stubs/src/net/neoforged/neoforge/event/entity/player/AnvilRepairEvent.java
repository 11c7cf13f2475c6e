// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class AnvilRepairEvent extends PlayerEvent {
    private final ItemStack output;

    public AnvilRepairEvent(Player player, ItemStack output) {
        super(player);
        this.output = output;
    }

    public ItemStack getOutput() {
        return output;
    }
}
