package com.welnorex.divinity.annihilator;

import com.welnorex.divinity.registry.ModDataComponents;

import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;

/**
 * The Annihilator's firing mode, stored on the stack. {@link #LASER} is the default.
 */
public enum AnnihilatorMode {
    LASER("laser", 0xFF5FD9),
    BLASTER("blaster", 0x8FD9FF),
    CHARGED("charged", 0xB070FF);

    /**
     * Cached because values() returns a new array on every call.
     */
    private static final AnnihilatorMode[] VALUES = AnnihilatorMode.values();

    private final String key;
    /** Display colour of the mode. */
    private final int color;

    /**
     * Constant order defines the ordinals stored on stacks, so reordering changes how saved stacks
     * read.
     */
    AnnihilatorMode(String key, int color) {
        this.key = key;
        this.color = color;
    }

    public int color() {
        return color;
    }

    public Component displayName() {
        return Component.translatable("annihilator.divinity.mode." + key);
    }

    public static AnnihilatorMode byId(int id) {
        // For example, -1 gives LASER and 7 gives CHARGED.
        return VALUES[Mth.clamp(id, 0, VALUES.length - 1)];
    }

    public static AnnihilatorMode of(ItemStack stack) {
        Integer id = stack.get(ModDataComponents.ANNIHILATOR_MODE.get());
        return id == null ? LASER : byId(id);
    }

    /** LASER is the default, so it is stored by removing the component. */
    public static void set(ItemStack stack, AnnihilatorMode mode) {
        // The ordinal is stored, so byId must read it back with the same constant order.
        if (mode == LASER) stack.remove(ModDataComponents.ANNIHILATOR_MODE.get());
        else stack.set(ModDataComponents.ANNIHILATOR_MODE.get(), mode.ordinal());
    }

    /** The mode {@code step} places from the stack's current one, wrapping around either way. */
    public static AnnihilatorMode cycle(ItemStack stack, int step) {
        // floorMod keeps negative steps in range: from LASER, step -1 gives floorMod(-1, 3) = 2,
        // CHARGED.
        return VALUES[Math.floorMod(of(stack).ordinal() + step, VALUES.length)];
    }
}
