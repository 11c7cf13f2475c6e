package com.welnorex.divinity.annihilator;

import com.welnorex.divinity.registry.ModDataComponents;

import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The Annihilator's level, 1 to {@link #MAX}, stored on the stack. Level 1 is the default
 * and is stored by removing the component.
 */
public final class AnnihilatorLevel {
    private AnnihilatorLevel() {}

    public static final int MAX = 5;

    public static int get(ItemStack stack) {
        Integer level = stack.get(ModDataComponents.ANNIHILATOR_LEVEL.get());
        // Stored values outside 1..MAX are clamped on read, so any component still yields a valid
        // level.
        return level == null ? 1 : Mth.clamp(level, 1, MAX);
    }

    public static void set(ItemStack stack, int level) {
        int clamped = Mth.clamp(level, 1, MAX);
        // Zero and negatives also clamp to 1 and remove the component.
        if (clamped <= 1) stack.remove(ModDataComponents.ANNIHILATOR_LEVEL.get());
        else stack.set(ModDataComponents.ANNIHILATOR_LEVEL.get(), clamped);
    }

    /** Two sockets light up for each level above the first. */
    public static int litSockets(ItemStack stack) {
        // Level 1 gives 0 sockets; level 5 gives 8.
        return 2 * (get(stack) - 1);
    }
}
