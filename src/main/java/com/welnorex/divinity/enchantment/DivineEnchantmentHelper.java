/*
 * Marks, measures and names divine enchantments. A stack counts as divine when any enchantment it
 * carries, applied or stored, is in the DIVINE tag. Levels are looked up through the world's
 * enchantment registry, and 0 is the answer for an empty stack or an unknown key. Names are built
 * by a shared static styler that any caller can replace, and divineName always reads the current
 * one.
 */
package com.welnorex.divinity.enchantment;

import java.util.Optional;
import java.util.function.BiFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.extensions.IItemStackExtension;

public final class DivineEnchantmentHelper {
    /**
     * Enchantment tag that hasDivine tests each holder against.
     */
    public static final TagKey<Enchantment> DIVINE = TagKey.create(
            Registries.ENCHANTMENT,
            ResourceLocation.fromNamespaceAndPath("divinity", "divine_enchantments")
    );

    /**
     * Volatile, so a styler set on one thread is seen by later divineName calls on others. The
     * default copies the description, colours it gold and appends a space and the level text, also
     * gold: ("Sharpness", "VI") gives "Sharpness VI".
     */
    private static volatile BiFunction<Component, String, MutableComponent> nameStyler =
            (description, level) -> description.copy()
                    .withStyle(ChatFormatting.GOLD)
                    .append(" ")
                    .append(Component.literal(level).withStyle(ChatFormatting.GOLD));

    private DivineEnchantmentHelper() {
    }

    /**
     * A null styler is ignored, so the field is never null and divineName can always apply it.
     */
    public static void setNameStyler(BiFunction<Component, String, MutableComponent> styler) {
        if (styler != null) {
            nameStyler = styler;
        }
    }

    public static MutableComponent divineName(Component description, String level) {
        return nameStyler.apply(description, level);
    }

    public static boolean isDivine(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }

        // Applied enchantments are checked first and stored ones second, which covers enchanted
        // books. It stops at the first match.
        return hasDivine(stack.get(DataComponents.ENCHANTMENTS))
                || hasDivine(stack.get(DataComponents.STORED_ENCHANTMENTS));
    }

    private static boolean hasDivine(ItemEnchantments enchantments) {
        if (enchantments == null || enchantments.isEmpty()) {
            return false;
        }

        for (Holder<Enchantment> holder : enchantments.keySet()) {
            if (holder.is(DIVINE)) {
                return true;
            }
        }

        return false;
    }

    /**
     * The Level parameter is the world used for the registry lookup, not an enchantment level. The
     * result is 0 when the stack is null or empty, or when the key has no holder in the registry.
     */
    public static int level(Level level, ItemStack stack, ResourceKey<Enchantment> key) {
        if (stack == null || stack.isEmpty()) {
            return 0;
        }

        Optional<Holder.Reference<Enchantment>> holder = holder(level, key);
        return holder.map(((IItemStackExtension) stack)::getEnchantmentLevel).orElse(0);
    }

    public static Optional<Holder.Reference<Enchantment>> holder(Level level, ResourceKey<Enchantment> key) {
        // registryOrThrow throws if the world's registry access has no enchantment registry.
        // getHolder returns an empty Optional for an unregistered key.
        Registry<Enchantment> registry = level.registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        return registry.getHolder(key);
    }
}
