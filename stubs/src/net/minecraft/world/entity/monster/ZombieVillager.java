// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.VillagerData;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;

public class ZombieVillager extends Zombie {
    public ZombieVillager(EntityType<? extends ZombieVillager> type, Level level) {
        super(type, level);
    }

    public boolean isConverting() {
        return false;
    }

    /**
     * Ignored here; Minecraft stores the data in synched entity data.
     */
    public void setVillagerData(VillagerData data) {
    }

    public void setGossips(Tag gossips) {
    }

    public void setTradeOffers(MerchantOffers offers) {
    }

    public void setVillagerXp(int xp) {
    }
}
