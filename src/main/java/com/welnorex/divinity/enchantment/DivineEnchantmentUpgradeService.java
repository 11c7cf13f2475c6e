/*
 * Builds upgraded copies of enchanted stacks. Each entry point returns either a new stack or
 * ItemStack.EMPTY, and empty means nothing changed. Every path reads enchantments through
 * getEnchantmentsForCrafting, edits a Mutable copy and writes it back with setEnchantments, so the
 * input stacks are not modified. All levels are clamped to ABSOLUTE_MAX_LEVEL. The two anvil
 * methods combine levels by one rule: equal levels give one higher, otherwise the larger level
 * wins.
 */
package com.welnorex.divinity.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AnvilMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Raises enchantment levels beyond vanilla's normal maximum, either directly or by
 * adjusting a result stack that was first created through normal anvil rules.
 */
public final class DivineEnchantmentUpgradeService {
    /** Highest level any enchantment can be raised to. */
    public static final int ABSOLUTE_MAX_LEVEL = 255;

    private DivineEnchantmentUpgradeService() {
    }

    /**
     * Returns a one-item copy of the input with every enchantment raised by one level,
     * or an empty stack when no enchantment could be raised.
     */
    public static ItemStack incrementAll(ItemStack input, boolean respectNaturalMaximum) {
        if (input.isEmpty()) {
            return ItemStack.EMPTY;
        }

        // getEnchantmentsForCrafting reads stored enchantments for an enchanted book and applied
        // ones otherwise, so books are raised too.
        ItemEnchantments current = EnchantmentHelper.getEnchantmentsForCrafting(input);
        if (current.entrySet().isEmpty()) {
            return ItemStack.EMPTY;
        }

        // Starts as a copy so entries that are already capped stay unchanged. The loop reads the
        // immutable current and writes only to upgraded.
        ItemEnchantments.Mutable upgraded = new ItemEnchantments.Mutable(current);
        boolean changed = false;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : current.entrySet()) {
            Holder<Enchantment> enchantment = entry.getKey();
            int currentLevel = entry.getIntValue();
            // With respectNaturalMaximum, an enchantment whose normal maximum is 5 goes from 4 to
            // 5, and at 5 it is skipped. Without it, 254 becomes 255 and 255 is skipped.
            int maximum = respectNaturalMaximum
                    ? Math.min(ABSOLUTE_MAX_LEVEL, enchantment.value().getMaxLevel())
                    : ABSOLUTE_MAX_LEVEL;
            if (currentLevel >= maximum) {
                continue;
            }
            upgraded.set(enchantment, Math.min(ABSOLUTE_MAX_LEVEL, currentLevel + 1));
            changed = true;
        }
        // Empty when every enchantment was already at its cap.
        if (!changed) {
            return ItemStack.EMPTY;
        }

        ItemStack result = input.copy();
        // A stack of several items yields a single upgraded item.
        result.setCount(1);
        EnchantmentHelper.setEnchantments(result, upgraded.toImmutable());
        return result;
    }

    /**
     * Raises enchantment levels in a vanilla anvil result where vanilla kept them below
     * the merged levels of the inputs. The vanilla stack stays the base of the result.
     */
    public static ItemStack patchSuccessfulAnvilMerge(ItemStack left, ItemStack right, ItemStack vanillaResult) {
        if (left.isEmpty() || right.isEmpty() || vanillaResult.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemEnchantments leftEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(left);
        ItemEnchantments rightEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(right);
        ItemEnchantments resultEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(vanillaResult);
        // Neither input has enchantments, so there is nothing to patch.
        if (leftEnchantments.entrySet().isEmpty() && rightEnchantments.entrySet().isEmpty()) {
            return ItemStack.EMPTY;
        }

        // Built on vanilla's result, so vanilla's choice of which enchantments survive is kept and
        // only levels change.
        ItemEnchantments.Mutable patched = new ItemEnchantments.Mutable(resultEnchantments);
        boolean changed = false;

        for (Object2IntMap.Entry<Holder<Enchantment>> entry : leftEnchantments.entrySet()) {
            Holder<Enchantment> enchantment = entry.getKey();
            int leftLevel = Math.min(ABSOLUTE_MAX_LEVEL, entry.getIntValue());
            int resultLevel = resultEnchantments.getLevel(enchantment);
            // Only enchantments that vanilla kept are lifted; any that vanilla dropped stay
            // dropped. For example, left Sharpness 7 with a vanilla result of Sharpness 5 becomes
            // 7.
            if (resultLevel > 0 && leftLevel > resultLevel) {
                patched.set(enchantment, leftLevel);
                changed = true;
            }
        }

        for (Object2IntMap.Entry<Holder<Enchantment>> entry : rightEnchantments.entrySet()) {
            Holder<Enchantment> enchantment = entry.getKey();
            int rightLevel = Math.min(ABSOLUTE_MAX_LEVEL, entry.getIntValue());
            int leftLevel = Math.min(ABSOLUTE_MAX_LEVEL, leftEnchantments.getLevel(enchantment));
            int vanillaLevel = resultEnchantments.getLevel(enchantment);
            // Enchantments that are absent from vanilla's result are never added here.
            if (vanillaLevel <= 0) {
                continue;
            }

            int desiredLevel;
            // Left 6 and right 6 give 7; left 6 and right 3 give 6; left 0 and right 8 give 8. Two
            // 255s stay at 255.
            if (leftLevel > 0 && leftLevel == rightLevel) {
                desiredLevel = Math.min(ABSOLUTE_MAX_LEVEL, leftLevel + 1);
            } else {
                desiredLevel = Math.min(ABSOLUTE_MAX_LEVEL, Math.max(leftLevel, rightLevel));
            }

            // The comparison is against vanilla's level, and desiredLevel is never below
            // leftLevel, so this can overwrite the left-loop value without lowering it.
            if (desiredLevel > vanillaLevel) {
                patched.set(enchantment, desiredLevel);
                changed = true;
            }
        }

        if (!changed) {
            return ItemStack.EMPTY;
        }

        // Unlike the other methods, the count is left as vanilla set it.
        ItemStack result = vanillaResult.copy();
        EnchantmentHelper.setEnchantments(result, patched.toImmutable());
        return result;
    }

    /**
     * Rebuilds an anvil merge without vanilla's cost limit. The right input must be either
     * an Enchanted Book or the same damageable item as the left input.
     * Returns an empty stack when the pair is not eligible or no enchantment was merged.
     */
    public static ItemStack rebuildTooExpensiveMerge(ItemStack left, ItemStack right, Player player, String requestedName) {
        if (left.isEmpty() || right.isEmpty()) {
            return ItemStack.EMPTY;
        }

        ItemEnchantments leftEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(left);
        ItemEnchantments rightEnchantments = EnchantmentHelper.getEnchantmentsForCrafting(right);
        // The right stack has no enchantments to transfer.
        if (rightEnchantments.entrySet().isEmpty()) {
            return ItemStack.EMPTY;
        }

        boolean usingBook = right.is(Items.ENCHANTED_BOOK);
        // Without a book, both stacks must be the same damageable item, such as two diamond
        // swords; anything else is rejected.
        if (!usingBook && (!left.is(right.getItem()) || !left.isDamageableItem())) {
            return ItemStack.EMPTY;
        }

        ItemStack result = left.copy();
        result.setCount(1);

        // Adds both remaining durabilities plus a bonus of 12% of the maximum. For max 1561 with
        // 500 and 400 left, the bonus is 18732/100 = 187 and the damage is 1561 - 1087 = 474. The
        // damage is clamped at 0 when the sum exceeds the maximum.
        if (!usingBook && result.isDamageableItem()) {
            int leftRemaining = left.getMaxDamage() - left.getDamageValue();
            int rightRemaining = right.getMaxDamage() - right.getDamageValue();
            int bonus = result.getMaxDamage() * 12 / 100;
            int repairedDamage = result.getMaxDamage() - (leftRemaining + rightRemaining + bonus);
            result.setDamageValue(Math.max(0, repairedDamage));
        }

        // Compatibility checks read merged, so enchantments accepted earlier in this loop also
        // block incompatible later ones.
        ItemEnchantments.Mutable merged = new ItemEnchantments.Mutable(leftEnchantments);
        boolean acceptedAny = false;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : rightEnchantments.entrySet()) {
            Holder<Enchantment> enchantment = entry.getKey();
            int rightLevel = Math.min(ABSOLUTE_MAX_LEVEL, entry.getIntValue());
            int leftLevel = Math.min(ABSOLUTE_MAX_LEVEL, merged.getLevel(enchantment));
            // A creative-mode player skips the item-support check, and a book on the left accepts
            // any enchantment. The compatibility loop below still applies in both cases.
            boolean supported = player.getAbilities().instabuild
                    || left.is(Items.ENCHANTED_BOOK)
                    || left.supportsEnchantment(enchantment);
            if (supported) {
                // Iterates a fresh snapshot and skips the enchantment itself, so an existing entry
                // can be raised.
                for (Object2IntMap.Entry<Holder<Enchantment>> existing : merged.toImmutable().entrySet()) {
                    Holder<Enchantment> other = existing.getKey();
                    if (!other.equals(enchantment) && !Enchantment.areCompatible(enchantment, other)) {
                        supported = false;
                        break;
                    }
                }
            }
            if (!supported) {
                // Unsupported or incompatible enchantments are skipped individually.
                continue;
            }

            int desiredLevel;
            if (leftLevel > 0 && leftLevel == rightLevel) {
                desiredLevel = Math.min(ABSOLUTE_MAX_LEVEL, leftLevel + 1);
            } else {
                desiredLevel = Math.min(ABSOLUTE_MAX_LEVEL, Math.max(leftLevel, rightLevel));
            }
            // desiredLevel is never below leftLevel, so an existing level is never lowered.
            merged.set(enchantment, desiredLevel);
            acceptedAny = true;
        }
        // Returns empty when every right enchantment was rejected, even though the durability
        // repair above was already done.
        if (!acceptedAny) {
            return ItemStack.EMPTY;
        }
        EnchantmentHelper.setEnchantments(result, merged.toImmutable());

        // Null keeps the name copied from left, and blank text removes the custom name. Text that
        // differs from left's current hover name becomes a literal name; the same text keeps
        // whatever left already had.
        if (requestedName != null) {
            if (requestedName.isBlank()) {
                result.remove(DataComponents.CUSTOM_NAME);
            } else if (!requestedName.equals(left.getHoverName().getString())) {
                result.set(DataComponents.CUSTOM_NAME, Component.literal(requestedName));
            }
        }

        // Takes the larger of the two inputs' prior costs, and the vanilla
        // calculateIncreasedRepairCost doubles it and adds one: 3 gives 7.
        int repairCost = Math.max(
                left.getOrDefault(DataComponents.REPAIR_COST, 0),
                right.getOrDefault(DataComponents.REPAIR_COST, 0)
        );
        result.set(DataComponents.REPAIR_COST, AnvilMenu.calculateIncreasedRepairCost(repairCost));
        return result;
    }
}
