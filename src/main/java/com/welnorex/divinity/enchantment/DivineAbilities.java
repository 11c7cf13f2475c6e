package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModDataComponents;

import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.Holder;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ProjectileWeaponItem;
import net.minecraft.world.item.enchantment.Enchantment;

/**
 * Helpers for the divine weapon abilities: reading which abilities an item
 * carries from its enchantments, persisting the per-item disabled selection,
 * and building the cyclable modes.
 */
public final class DivineAbilities {
    private static final DivineAbility[] ALL = DivineAbility.values();

    private DivineAbilities() {}

    /** Stored level of {@code ability} on {@code stack}, 0 if absent. */
    public static int enchantmentLevel(ItemStack stack, DivineAbility ability) {
        if (stack == null || stack.isEmpty()) return 0;
        for (Object2IntMap.Entry<Holder<Enchantment>> entry : stack.getTagEnchantments().entrySet()) {
            // Negative stored levels are clamped to 0, so they count as absent.
            if (entry.getKey().is(ability.enchantment())) return Math.max(0, entry.getIntValue());
        }
        return 0;
    }

    /** Bitmask of every ability enchantment present on {@code stack}. */
    public static int presentMask(ItemStack stack) {
        // Returns early when the stack has no enchantments at all, which skips the per-ability
        // scans.
        if (stack == null || stack.isEmpty() || stack.getTagEnchantments().isEmpty()) return 0;
        int mask = 0;
        for (DivineAbility ability : ALL) {
            // Tsunami only counts on projectile weapons.
            if (ability == DivineAbility.TSUNAMI && !(stack.getItem() instanceof ProjectileWeaponItem)) continue;
            if (enchantmentLevel(stack, ability) > 0) mask |= ability.bit();
        }
        return mask;
    }

    /** Persisted "disabled" bitmask component (0 = everything enabled). */
    public static int disabledMask(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return 0;
        Integer raw = stack.get(ModDataComponents.DISABLED_ABILITIES.get());
        return raw == null ? 0 : raw;
    }

    /**
     * Looks only at the disabled bit, so an ability the item does not carry still reports enabled.
     * Callers must check the level or presence separately.
     */
    public static boolean isEnabled(ItemStack stack, DivineAbility ability) {
        return (disabledMask(stack) & ability.bit()) == 0;
    }

    /** The present abilities that are not disabled. */
    public static int enabledMask(ItemStack stack) {
        return presentMask(stack) & ~disabledMask(stack);
    }

    public static void setDisabledMask(ItemStack stack, int disabled) {
        // Only ever store bits that correspond to abilities actually present.
        int clean = disabled & presentMask(stack);
        // A fully enabled selection removes the component rather than storing 0, so the item
        // matches one that was never cycled.
        if (clean == 0) {
            stack.remove(ModDataComponents.DISABLED_ABILITIES.get());
        } else {
            stack.set(ModDataComponents.DISABLED_ABILITIES.get(), clean);
        }
    }

    /**
     * Ordered cyclable enabled-masks for the given present mask: everything
     * first, then each single ability (when more than one is present), then
     * each pair (when three or more are present), and finally "everything off".
     */
    public static List<Integer> modes(int present) {
        List<Integer> modes = new ArrayList<>();
        List<Integer> singles = new ArrayList<>();
        for (DivineAbility ability : ALL) {
            if ((present & ability.bit()) != 0) singles.add(ability.bit());
        }
        if (singles.isEmpty()) return modes;
        // Example: three abilities with bits 1, 2 and 4 (present 7) give [7, 1, 2, 4, 3, 5, 6, 0].
        // Two give [3, 1, 2, 0]. One gives [1, 0].
        modes.add(present); // everything active first
        if (singles.size() > 1) modes.addAll(singles); // each single ability
        if (singles.size() >= 3) {
            for (int i = 0; i < singles.size(); i++) {
                for (int j = i + 1; j < singles.size(); j++) {
                    int pair = singles.get(i) | singles.get(j);
                    if (pair != present) modes.add(pair);
                }
            }
        }
        modes.add(0); // everything off
        return modes;
    }

    /**
     * Advance one step through the modes and return the new disabled mask.
     * {@code step} is +1 (next) or -1 (previous) with wrap-around; an unknown
     * current mode resets to the first mode.
     */
    public static int cycle(int present, int disabled, int step) {
        List<Integer> modes = modes(present);
        if (modes.isEmpty()) return 0;
        int enabled = present & ~disabled;
        int index = modes.indexOf(enabled);
        // floorMod wraps -1 from index 0 to the last mode ("everything off"). A combination that
        // is not in the list restarts at the first mode, everything on.
        int next = index < 0 ? 0 : Math.floorMod(index + step, modes.size());
        // Converts the chosen enabled mask back into a disabled mask, limited to the present bits.
        return present & ~modes.get(next);
    }

    public static MutableComponent modeName(int present, int enabled) {
        if (enabled == 0) return Component.translatable("ability.divinity.mode.none");
        // With a single ability present, "all" would be misleading, so its own name is shown
        // instead.
        if (enabled == present && Integer.bitCount(present) > 1) {
            return Component.translatable("ability.divinity.mode.all");
        }
        MutableComponent name = Component.empty();
        boolean first = true;
        // Combined names follow enum declaration order, e.g. "Knockback + Sweep".
        for (DivineAbility ability : ALL) {
            if ((enabled & ability.bit()) != 0) {
                if (!first) name.append(Component.literal(" + "));
                name.append(ability.displayName());
                first = false;
            }
        }
        return name;
    }

    /** Appends the current-mode line to a weapon's tooltip when abilities are present. */
    public static void appendTooltip(ItemStack stack, List<Component> tooltip) {
        int present = presentMask(stack);
        if (present == 0) return;
        int enabled = present & ~disabledMask(stack);
        MutableComponent line = Component.translatable("ability.divinity.tooltip.mode")
                .withStyle(ChatFormatting.GRAY)
                .append(Component.literal(" "))
                .append(modeName(present, enabled).withStyle(
                        enabled == 0 ? ChatFormatting.DARK_GRAY : ChatFormatting.GOLD));
        tooltip.add(line);
    }
}
