// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.core.cauldron;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** What using an item on a cauldron does. */
@FunctionalInterface
public interface CauldronInteraction {
    InteractionMap EMPTY = newInteractionMap("empty");
    InteractionMap WATER = newInteractionMap("water");
    InteractionMap LAVA = newInteractionMap("lava");
    InteractionMap POWDER_SNOW = newInteractionMap("powder_snow");

    ItemInteractionResult interact(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack stack);

    static InteractionMap newInteractionMap(String name) {
        return new InteractionMap(name, new HashMap<>());
    }

    /** Plain: adds nothing. */
    static void addDefaultInteractions(Map<Item, CauldronInteraction> map) {
    }

    /** Plain: does nothing. */
    static ItemInteractionResult fillBucket(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand,
                                           ItemStack empty, ItemStack filled, Predicate<BlockState> full, SoundEvent sound) {
        return null;
    }

    /** Plain: does nothing. */
    static ItemInteractionResult emptyBucket(Level level, BlockPos pos, Player player, InteractionHand hand, ItemStack filled,
                                            BlockState result, SoundEvent sound) {
        return null;
    }

    /** The interactions of one cauldron kind, by item. */
    record InteractionMap(String name, Map<Item, CauldronInteraction> map) {
    }
}
