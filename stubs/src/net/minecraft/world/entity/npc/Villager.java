// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.npc;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.gossip.GossipContainer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class Villager extends AbstractVillager {
    public Villager(EntityType<? extends Villager> type, Level level) {
        super(type, level);
    }

    @Override
    @SuppressWarnings("unchecked")
    public Brain<Villager> getBrain() {
        return (Brain<Villager>) super.getBrain();
    }

    public GossipContainer getGossips() {
        return null;
    }

    public int getPlayerReputation(Player player) {
        return 0;
    }

    /**
     * Null here, and the setter is ignored; Minecraft keeps villager data in synched entity data.
     */
    public VillagerData getVillagerData() {
        return null;
    }

    public void setVillagerData(VillagerData data) {
    }

    public int getUnhappyCounter() {
        return 0;
    }

    public void setUnhappyCounter(int counter) {
    }
}
