/*
 * Extends the vanilla anvil for a custom anvil block. An amplification gem in the right slot turns
 * the left item into a version with upgraded enchantments at a fixed cost. For other inputs the
 * vanilla result is computed first, and then either patched when it succeeded or rebuilt when it
 * failed at a cost of 40 or more. The rebuild uses a rename the menu tracks itself through
 * setItemName.
 */
package com.welnorex.divinity.menu;

import com.welnorex.divinity.enchantment.DivineEnchantmentUpgradeService;
import com.welnorex.divinity.registry.ModBlocks;
import com.welnorex.divinity.registry.ModItems;

import javax.annotation.Nullable;

import net.minecraft.util.StringUtil;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

public final class DivineAnvilMenu extends AnvilMenu {
    /**
     * Level cost shown and charged for a gem upgrade.
     */
    public static final long AMPLIFICATION_GEM_COST = 50L;

    /**
     * Filtered rename, at most 50 characters, kept for rebuildTooExpensiveMerge; null when unset
     * or rejected.
     */
    @Nullable
    private String divinityItemName;

    public DivineAnvilMenu(int containerId, Inventory playerInventory) {
        super(containerId, playerInventory);
    }

    public DivineAnvilMenu(
            int containerId,
            Inventory playerInventory,
            ContainerLevelAccess access
    ) {
        super(containerId, playerInventory, access);
    }

    @Override
    protected boolean isValidBlock(BlockState state) {
        return state.is(ModBlocks.DIVINE_ANVIL.get());
    }

    @Override
    public void createResult() {
        ItemStack left = inputSlots.getItem(0);
        ItemStack right = inputSlots.getItem(1);
        if (!left.isEmpty()
                && !right.isEmpty()
                && right.is(ModItems.AMPLIFICATION_GEM.get())) {
            // An empty result from incrementAll means nothing could be upgraded, so the output and
            // costs are cleared.
            ItemStack amplified =
                    DivineEnchantmentUpgradeService.incrementAll(left, false);
            if (amplified.isEmpty()) {
                resultSlots.setItem(0, ItemStack.EMPTY);
                setMaximumCost(0L);
                repairItemCountCost = 0;
                broadcastChanges();
                return;
            }
            resultSlots.setItem(0, amplified);
            setMaximumCost(AMPLIFICATION_GEM_COST);
            // One gem from the right slot is consumed when the result is taken.
            repairItemCountCost = 1;
            broadcastChanges();
            return;
        }

        super.createResult();
        // Inputs are re-read after the vanilla pass before they are handed to the service.
        left = inputSlots.getItem(0);
        right = inputSlots.getItem(1);
        ItemStack vanillaResult = resultSlots.getItem(0);
        if (!vanillaResult.isEmpty()) {
            ItemStack patched =
                    DivineEnchantmentUpgradeService.patchSuccessfulAnvilMerge(
                            left,
                            right,
                            vanillaResult
                    );
            if (!patched.isEmpty()) {
                resultSlots.setItem(0, patched);
                // mayPickup demands a positive cost, so a patched result with zero cost is raised
                // to 1 to stay takeable.
                if (getCost() <= 0) {
                    setMaximumCost(1L);
                }
                broadcastChanges();
            }
            return;
        }

        // An empty vanilla result with a cost of 40 or more is treated as a merge that was too
        // expensive and is rebuilt by the service.
        if (getCost() >= 40) {
            ItemStack restored =
                    DivineEnchantmentUpgradeService.rebuildTooExpensiveMerge(
                            left,
                            right,
                            player,
                            divinityItemName
                    );
            if (!restored.isEmpty()) {
                resultSlots.setItem(0, restored);
                broadcastChanges();
            }
        }
    }

    @Override
    public boolean setItemName(String itemName) {
        String previous = divinityItemName;
        String filtered = itemName == null
                ? null
                : StringUtil.filterText(itemName);
        // A name that filters to more than 50 characters is stored as null, while the vanilla name
        // handling still runs.
        divinityItemName = filtered != null && filtered.length() <= 50
                ? filtered
                : null;
        boolean changed = super.setItemName(itemName);
        // Restores the previous name when the vanilla handler reports no change, keeping both
        // names in step.
        if (!changed) {
            divinityItemName = previous;
        }
        return changed;
    }

    @Override
    protected boolean mayPickup(Player player, boolean hasStack) {
        // Taking requires a result, a positive cost, and either creative building or enough
        // levels; a gem upgrade needs level 50 outside creative.
        return hasStack
                && getCost() > 0
                && (player.getAbilities().instabuild
                || player.experienceLevel >= getCost());
    }
}
