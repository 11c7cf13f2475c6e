// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.entity.npc.AbstractVillager;
import net.minecraft.world.entity.player.Player;

public class TradeWithVillagerEvent extends PlayerEvent {
    private final AbstractVillager abstractVillager;

    public TradeWithVillagerEvent(Player player, AbstractVillager abstractVillager) {
        super(player);
        this.abstractVillager = abstractVillager;
    }

    public AbstractVillager getAbstractVillager() {
        return abstractVillager;
    }
}
