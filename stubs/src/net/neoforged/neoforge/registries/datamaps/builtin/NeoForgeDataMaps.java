// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.neoforged.neoforge.registries.datamaps.builtin;

import net.minecraft.world.entity.npc.VillagerProfession;
import net.neoforged.neoforge.registries.datamaps.DataMapType;

public class NeoForgeDataMaps {
    public static final DataMapType<VillagerProfession, RaidHeroGift> RAID_HERO_GIFTS = new DataMapType<>();
}
