package com.welnorex.divinity.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.Mth;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * The enchanting logic behind the upgrade, create, extract and purify modes,
 * free of any menu state.
 */
public final class DivineEnchanting {
    /** Highest enchantment level these operations produce. */
    public static final int MAX_LEVEL = 255;
    /** One level onto every enchantment on the item. */
    public static final int UPGRADE_ALL_COST = 100;
    /** One level onto a single chosen enchantment. */
    public static final int UPGRADE_ONE_COST = 40;
    /** Purify: cost per curse removed. */
    public static final int PURIFY_COST_PER_CURSE = 25;

    public enum Mode {
        UPGRADE, CREATE, EXTRACT, PURIFY;

        /**
         * The wire value is the constant's ordinal, so reordering the constants changes what
         * clients send. Out-of-range values fall back to UPGRADE.
         */
        public static Mode of(int wire) {
            Mode[] all = values();
            return wire >= 0 && wire < all.length ? all[wire] : UPGRADE;
        }
    }

    /** One enchantment on an item with its level, curses included. */
    public record Entry(Holder<Enchantment> enchantment, int level) {}

    private DivineEnchanting() {}

    /** Enchantments on {@code stack} sorted by registry key so the menu's
     * select fields keep their meaning across server pushes. */
    public static List<Entry> enchantments(ItemStack stack) {
        List<Entry> out = new ArrayList<>();
        if (stack.isEmpty()) return out;
        // For an enchanted book this reads its stored enchantments; for other items, the applied
        // ones.
        ItemEnchantments ench = EnchantmentHelper.getEnchantmentsForCrafting(stack);
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : ench.entrySet()) {
            if (entry.getIntValue() > 0) out.add(new Entry(entry.getKey(), entry.getIntValue()));
        }
        // Holders without a key sort as "" ahead of all others.
        out.sort(Comparator.comparing(e -> key(e.enchantment())));
        return out;
    }

    /** The whole enchantment registry sorted by key. */
    public static List<Holder.Reference<Enchantment>> all(HolderLookup.Provider registries) {
        return registries.lookupOrThrow(Registries.ENCHANTMENT).listElements()
                .sorted(Comparator.comparing(DivineEnchanting::key)).toList();
    }

    public static String key(Holder<Enchantment> enchantment) {
        return enchantment.unwrapKey().map(k -> k.location().toString()).orElse("");
    }

    public static boolean isDivine(Holder<Enchantment> enchantment) {
        return enchantment.is(DivineEnchantmentHelper.DIVINE);
    }

    public static boolean isCurse(Holder<Enchantment> enchantment) {
        return enchantment.is(EnchantmentTags.CURSE);
    }

    /** Rarity factor from the enchantment's weight (lower weight = rarer):
     * 1/2/4/8, raised to its anvil cost if that is higher. */
    public static int rarity(Holder<Enchantment> enchantment) {
        int weight = enchantment.value().getWeight();
        // Weight 10 or more gives 1, 5-9 gives 2, 2-4 gives 4, and below 2 gives 8. A weight-10
        // enchantment with anvil cost 4 gets 4. The result is never below 1.
        int byWeight = weight >= 10 ? 1 : weight >= 5 ? 2 : weight >= 2 ? 4 : 8;
        return Math.max(1, Math.max(enchantment.value().getAnvilCost(), byWeight));
    }

    // ---- Upgrade -----------------------------------------------------------

    /**
     * Raises enchantment levels by one.
     *
     * @param item    the item to upgrade
     * @param option  1-based index of the enchantment (sorted order), or zero or
     *                negative for every enchantment on the item
     * @return the upgraded result, or empty if the option is invalid or the
     *         chosen enchantment is at {@link #MAX_LEVEL}
     */
    public static ItemStack upgrade(ItemStack item, int option) {
        if (item.isEmpty()) return ItemStack.EMPTY;
        List<Entry> entries = enchantments(item);
        if (entries.isEmpty()) return ItemStack.EMPTY;

        if (option <= 0) {
            // One level onto every enchantment on the item.
            return DivineEnchantmentUpgradeService.incrementAll(item, false);
        }
        // Upgrade options are 1-based, unlike extract options, which index extractable() from 0.
        if (option > entries.size()) return ItemStack.EMPTY;
        Entry chosen = entries.get(option - 1);
        if (chosen.level() >= MAX_LEVEL) return ItemStack.EMPTY;
        // The result is always a single item, whatever the input count.
        ItemStack result = item.copyWithCount(1);
        EnchantmentHelper.updateEnchantments(result,
                mutable -> mutable.set(chosen.enchantment(), chosen.level() + 1));
        return result;
    }

    public static int upgradeCost(int option) {
        return option <= 0 ? UPGRADE_ALL_COST : UPGRADE_ONE_COST;
    }

    // ---- Create (enchant a bare book) --------------------------------------

    /** The enchantment's own max level, clamped to 1..{@link #MAX_LEVEL}. */
    public static int maxCreateLevel(Holder<Enchantment> enchantment) {
        // An enchantment whose max level is 0 can still be created at level 1.
        return Mth.clamp(enchantment.value().getMaxLevel(), 1, MAX_LEVEL);
    }

    /** One enchanted book at {@code level}, or empty if the level is out of range. */
    public static ItemStack create(Holder<Enchantment> enchantment, int level) {
        if (level < 1 || level > maxCreateLevel(enchantment)) return ItemStack.EMPTY;
        return EnchantedBookItem.createForEnchantment(new EnchantmentInstance(enchantment, level));
    }

    public static int createCost(Holder<Enchantment> enchantment, int level) {
        // Rarity 4 at level 3 costs 5 + 3 * 4 * 3 = 41. Levels below 1 are priced as 1.
        return 5 + 3 * rarity(enchantment) * Math.max(1, level);
    }

    // ---- Extract (strip one enchantment into a book) ------------------------

    /** Non-curse enchantments on the item: the selectable rows for extraction. */
    public static List<Entry> extractable(ItemStack item) {
        List<Entry> out = new ArrayList<>();
        for (Entry entry : enchantments(item)) {
            if (!isCurse(entry.enchantment())) out.add(entry);
        }
        return out;
    }

    /** Whether the item has a non-curse enchantment to extract. An enchanted
     * book also needs at least two enchantments. */
    public static boolean canExtractFrom(ItemStack item) {
        if (item.isEmpty() || extractable(item).isEmpty()) return false;
        // Two or more entries means the remaining book still holds at least one enchantment after
        // extraction.
        return !item.is(Items.ENCHANTED_BOOK) || enchantments(item).size() >= 2;
    }

    /**
     * The book holding the enchantment at {@code option} (index into the
     * {@link #extractable} order), or empty if it can't be extracted.
     */
    public static ItemStack extract(ItemStack item, int option) {
        Entry chosen = extractEntry(item, option);
        if (chosen == null) return ItemStack.EMPTY;
        return EnchantedBookItem.createForEnchantment(
                new EnchantmentInstance(chosen.enchantment(), Math.min(MAX_LEVEL, chosen.level())));
    }

    /**
     * A copy of {@code item} with the extracted enchantment removed, or an
     * unchanged copy if nothing can be extracted.
     */
    public static ItemStack extractRemainder(ItemStack item, int option) {
        Entry chosen = extractEntry(item, option);
        // Unlike upgrade and purify, the remainder keeps the input's full count.
        if (chosen == null) return item.copy();
        ItemStack rest = item.copy();
        EnchantmentHelper.updateEnchantments(rest,
                mutable -> mutable.removeIf(e -> e.equals(chosen.enchantment())));
        return rest;
    }

    /** The enchantment an extraction would strip, or null if it can't. */
    public static Entry extractEntry(ItemStack item, int option) {
        if (!canExtractFrom(item)) return null;
        List<Entry> entries = extractable(item);
        if (option < 0 || option >= entries.size()) return null;
        return entries.get(option);
    }

    public static int extractCost(int level) {
        // Level 1 costs 11, level 5 costs 13 and level 255 costs 138. Levels below 1 are priced as
        // 1.
        return 10 + (Math.max(1, level) + 1) / 2;
    }

    // ---- Purify (strip every curse) ----------------------------------------

    public static int curses(ItemStack item) {
        int count = 0;
        for (Entry entry : enchantments(item)) if (isCurse(entry.enchantment())) count++;
        return count;
    }

    /** The item with every curse removed, or empty if it has none. */
    public static ItemStack purify(ItemStack item) {
        if (item.isEmpty() || curses(item) == 0) return ItemStack.EMPTY;
        // The result is a single item, whatever the input count.
        ItemStack result = item.copyWithCount(1);
        EnchantmentHelper.updateEnchantments(result, mutable -> mutable.removeIf(DivineEnchanting::isCurse));
        // A book left with nothing on it is just a book.
        if (result.is(Items.ENCHANTED_BOOK) && enchantments(result).isEmpty()) return new ItemStack(Items.BOOK);
        return result;
    }

    public static int purifyCost(int curses) {
        // A count of zero or less is still priced as one curse, 25.
        return PURIFY_COST_PER_CURSE * Math.max(1, curses);
    }
}
