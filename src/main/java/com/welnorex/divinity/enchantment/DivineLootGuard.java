package com.welnorex.divinity.enchantment;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.EnchantmentTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.EnchantedBookItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentInstance;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.storage.loot.LootContext;

/**
 * Keeps divine enchantments out of loot rolled from tables outside the
 * {@code divinity} namespace.
 */
public final class DivineLootGuard {

    /**
     * Regular enchantments plus the stored list on enchanted books; both are stripped.
     */
    private static final List<DataComponentType<ItemEnchantments>> KINDS =
            List.of(DataComponents.ENCHANTMENTS, DataComponents.STORED_ENCHANTMENTS);

    private DivineLootGuard() {
    }

    /** Whether {@code holder} is a divine enchantment. */
    public static boolean divine(Holder<Enchantment> holder) {
        return holder.is(DivineEnchantmentHelper.DIVINE);
    }

    /**
     * Strip divine enchantments from a loot-table roll, except in
     * divinity-namespace tables.
     */
    public static void guard(ResourceLocation lootTable, List<ItemStack> loot, LootContext context) {
        // Only tables in the divinity namespace are exempt; a null table id is stripped like any
        // other.
        if (lootTable != null && "divinity".equals(lootTable.getNamespace())) {
            return;
        }
        // Replaces entries in place, so the caller's list must be mutable; stacks without divine
        // enchantments keep their identity.
        for (int i = 0; i < loot.size(); i++) {
            ItemStack stack = loot.get(i);
            if (DivineEnchantmentHelper.isDivine(stack)) {
                loot.set(i, strip(stack, context));
            }
        }
    }

    /**
     * Remove divine enchantments from an item's enchanted and stored-book lists.
     * If that leaves an enchanted book with nothing on it, swap in another book
     * carrying a non-divine enchantment; a non-book that loses its only
     * enchantment simply stays mundane.
     */
    public static ItemStack strip(ItemStack stack, LootContext context) {
        // Works on a copy; the stack passed in is never modified.
        ItemStack out = stack.copy();
        for (DataComponentType<ItemEnchantments> kind : KINDS) {
            ItemEnchantments current = out.get(kind);
            if (current == null || current.isEmpty()) {
                continue;
            }
            ItemEnchantments.Mutable left = new ItemEnchantments.Mutable(current);
            left.removeIf(DivineLootGuard::divine);
            out.set(kind, left.toImmutable());
        }
        // Only an enchanted book left with no stored enchantments is replaced. Any other item
        // keeps whatever is left, even nothing.
        if (out.is(Items.ENCHANTED_BOOK)
                && out.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()) {
            return anotherBook(stack.getCount(), context);
        }
        return out;
    }

    /**
     * A replacement with the same count: a book with a random non-divine
     * random-loot enchantment, or a plain book if there is none.
     */
    private static ItemStack anotherBook(int count, LootContext context) {
        RandomSource random = context.getRandom();
        // A missing ON_RANDOM_LOOT tag yields an empty pool, which falls through to a plain book.
        List<Holder<Enchantment>> pool = context.getLevel().registryAccess()
                .registryOrThrow(Registries.ENCHANTMENT)
                .getTag(EnchantmentTags.ON_RANDOM_LOOT).stream()
                .flatMap(HolderSet::stream)
                .filter(holder -> !divine(holder))
                .toList();
        if (pool.isEmpty()) {
            return new ItemStack(Items.BOOK, count);
        }
        Holder<Enchantment> enchantment = pool.get(random.nextInt(pool.size()));
        // Level drawn uniformly between the enchantment's min and max level inclusive, using the
        // loot context's random.
        int level = Mth.nextInt(random,
                enchantment.value().getMinLevel(), enchantment.value().getMaxLevel());
        return EnchantedBookItem.createForEnchantment(new EnchantmentInstance(enchantment, level))
                .copyWithCount(count);
    }

}
