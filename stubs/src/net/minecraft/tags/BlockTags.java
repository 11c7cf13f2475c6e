// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Holds only some of the game's block tags, each keyed in the block registry under the default
 * namespace, as in the game.
 */
public final class BlockTags {
    public static final TagKey<Block> BASE_STONE_NETHER = create("base_stone_nether");

    public static final TagKey<Block> BASE_STONE_OVERWORLD = create("base_stone_overworld");

    public static final TagKey<Block> DIRT = create("dirt");

    public static final TagKey<Block> FIRE = create("fire");

    public static final TagKey<Block> ICE = create("ice");

    public static final TagKey<Block> INCORRECT_FOR_NETHERITE_TOOL = create("incorrect_for_netherite_tool");

    public static final TagKey<Block> LEAVES = create("leaves");

    public static final TagKey<Block> LOGS = create("logs");

    public static final TagKey<Block> MINEABLE_WITH_PICKAXE = create("mineable_with_pickaxe");

    public static final TagKey<Block> NYLIUM = create("nylium");

    public static final TagKey<Block> SAND = create("sand");

    public static final TagKey<Block> SAPLINGS = create("saplings");

    public static final TagKey<Block> TERRACOTTA = create("terracotta");

    private BlockTags() {
    }

    private static TagKey<Block> create(String name) {
        return TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(name));
    }
}
