package com.welnorex.divinity.annihilator;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

/**
 * Server-side handling of Annihilator mode changes requested by a player.
 */
public final class AnnihilatorControls {

    private AnnihilatorControls() {}

    /**
     * Sets the mode of the Annihilator in the given hand (0 = main hand, otherwise off hand)
     * and plays a chime pitched by the mode. Does nothing if the stack is not an Annihilator,
     * the item is in use, or the mode is already set.
     */
    public static void setMode(ServerPlayer player, int hand, int modeOrdinal) {
        InteractionHand inHand = hand == 0 ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        ItemStack stack = player.getItemInHand(inHand);
        // The mode cannot change while the item is being used.
        if (!AnnihilatorFiring.isAnnihilator(stack) || player.isUsingItem()) return;
        // byId clamps out-of-range ordinals, so a bad request picks the first or last mode instead
        // of throwing.
        AnnihilatorMode mode = AnnihilatorMode.byId(modeOrdinal);
        // A repeat request for the current mode returns here, so it plays no chime and leaves the
        // stack untouched.
        if (AnnihilatorMode.of(stack) == mode) return;
        AnnihilatorMode.set(stack, mode);
        // A null player excludes no one, so the sender hears it too. Pitch rises 0.2 per ordinal:
        // LASER 1.0, BLASTER 1.2, CHARGED 1.4.
        player.level().playSound(null, player.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME,
                SoundSource.PLAYERS, 0.5f, 1.0f + 0.2f * mode.ordinal());
    }

}
