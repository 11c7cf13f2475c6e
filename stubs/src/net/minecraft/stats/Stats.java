// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.stats;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>();
    public static final StatType<Block> BLOCK_MINED = new StatType<>();
    public static final ResourceLocation USE_CAULDRON = ResourceLocation.withDefaultNamespace("use_cauldron");
    public static final ResourceLocation DAMAGE_DEALT = ResourceLocation.withDefaultNamespace("damage_dealt");
    public static final ResourceLocation INTERACT_WITH_ANVIL = ResourceLocation.withDefaultNamespace("interact_with_anvil");
}
