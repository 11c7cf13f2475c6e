// Stand-in for the host's type, written from the mod's callers; not the real host.
package net.minecraft.world.item.enchantment;

import java.util.function.Consumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * The level lookups and the damage and knockback modifiers return 0, and the post-attack effects
 * do nothing; Minecraft computes them from the enchantments.
 */
public class EnchantmentHelper {
    public static int getItemEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) { return 0; }
    public static int getTagEnchantmentLevel(Holder<Enchantment> enchantment, ItemStack stack) { return 0; }
    /** A book's stored enchantments, any other item's applied ones; these two behave for real. */
    public static ItemEnchantments getEnchantmentsForCrafting(ItemStack stack) {
        return stack.getOrDefault(componentType(stack), ItemEnchantments.EMPTY);
    }

    public static void setEnchantments(ItemStack stack, ItemEnchantments enchantments) {
        stack.set(componentType(stack), enchantments);
    }

    private static DataComponentType<ItemEnchantments> componentType(ItemStack stack) {
        return stack.is(Items.ENCHANTED_BOOK) ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    /**
     * Ignores the updater and changes nothing; Minecraft applies the updater and stores the
     * result.
     */
    public static ItemEnchantments updateEnchantments(ItemStack stack, Consumer<ItemEnchantments.Mutable> updater) {
        return ItemEnchantments.EMPTY;
    }

    public static float modifyDamage(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float damage) { return 0.0F; }
    public static float modifyKnockback(ServerLevel level, ItemStack tool, Entity target, DamageSource source, float knockback) { return 0.0F; }
    public static void doPostAttackEffects(ServerLevel level, Entity target, DamageSource source) {}
    public static void doPostAttackEffectsWithItemSource(ServerLevel level, Entity target, DamageSource source, ItemStack weapon) {}
}
