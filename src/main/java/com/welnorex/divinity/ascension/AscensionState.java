package com.welnorex.divinity.ascension;

import com.welnorex.divinity.client.AscensionFormation;
import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

public final class AscensionState {
    private AscensionState() {
        // static utility
    }

    public static AscensionStage getStage(Player player) {
        // The stage is stored as its int id, so an unrecognised stored value reads as MORTAL.
        return AscensionStage.fromId(player.getData(ModAttachments.ASCENSION_STAGE.get()));
    }

    public static void setStage(Player player, AscensionStage stage) {
        player.setData(ModAttachments.ASCENSION_STAGE.get(), stage.id());
    }

    public static boolean isAtLeast(Player player, AscensionStage stage) {
        return getStage(player).isAtLeast(stage);
    }

    /**
     * This is true for DEITY and every stage above it, including CREATIVITY and TRUE_DEITY.
     */
    public static boolean isDeity(Player player) {
        return isAtLeast(player, AscensionStage.DEITY);
    }

    /**
     * Whether an altar is raising the player through an ascension now. The client answers from the
     * altars it has seen; the client class is touched only on a client-side level.
     */
    public static boolean isAscending(Player player) {
        if (player.level().isClientSide) return AscensionFormation.of(player) != null;
        return player instanceof ServerPlayer serverPlayer && AscensionRitual.isHeld(serverPlayer);
    }

    public static boolean isDivineVisionEnabled(Player player) {
        return player.getData(ModAttachments.DIVINE_VISION_ENABLED.get());
    }

    public static void setDivineVisionEnabled(Player player, boolean enabled) {
        player.setData(ModAttachments.DIVINE_VISION_ENABLED.get(), enabled);
    }
}
