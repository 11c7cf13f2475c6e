package com.welnorex.divinity.miracle;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.registry.ModTags;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.GameMasterBlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Shared gate and stack-building rules for the palette. The server
 *  grant path and the client preview must agree on both answers, or the
 *  palette shows items the server won't hand over (or hides ones it would). */
public final class PaletteRules {

    private PaletteRules() {}

    /** Only non-spectating gods at the creativity or true deity stage may use it. */
    public static boolean canUse(Player player) {
        if (player == null || player.isSpectator()) return false;
        var stage = AscensionState.getStage(player);
        return stage == AscensionStage.CREATIVITY || stage == AscensionStage.TRUE_DEITY;
    }

    /** Will we hand this over? One rule for both sides: the
     *  `#palette_forbidden` denylist, no game-master blocks, enabled
     *  features, and (server only) the creative contents are the law. */
    public static boolean allowed(ItemStack stack, Level level) {
        // Null, empty or level-less requests are always refused.
        if (stack == null || stack.isEmpty() || level == null) return false;
        if (stack.is(ModTags.Items.PALETTE_FORBIDDEN)) return false;
        if (stack.getItem() instanceof GameMasterBlockItem) return false;
        if (!stack.isItemEnabled(level.enabledFeatures())) return false;
        // On a client level the creative-contents check is skipped, so only the earlier rules
        // decide there.
        return !(level instanceof ServerLevel server)
                || CreativeContents.contains(server.getServer(), stack);
    }

    /** A copy of the stack with its count clamped between 1 and the
     *  item's max stack size. */
    public static ItemStack give(ItemStack stack, int amount) {
        ItemStack give = stack.copy();
        // Clamped between 1 and the max stack size: amount 0 gives 1, and 100 on a 64-stack item
        // gives 64. The copy leaves the caller's stack unchanged.
        give.setCount(Math.max(1, Math.min(amount, give.getMaxStackSize())));
        return give;
    }
}
