/*
 * Awards mod advancements by path through a single manual criterion and keeps a per-player count
 * of plundered vaults. The count is stored as a player data attachment, and reaching the threshold
 * grants "end_pirate".
 */
package com.welnorex.divinity.advancement;

import com.welnorex.divinity.Divinity;
import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;

public final class DivinityAdvancements {
    /**
     * Criterion name passed to every award; each advancement granted this way needs a criterion
     * with exactly this name, or awarding it has no effect.
     */
    private static final String MANUAL_CRITERION = "trigger";

    /**
     * Number of plundered vaults needed for the "end_pirate" advancement.
     */
    public static final int PIRATE_VAULTS = 25;

    private DivinityAdvancements() {
    }

    public static void award(ServerPlayer player, String path) {
        AdvancementHolder advancement = get(player, path);
        if (advancement != null) {
            player.getAdvancements().award(advancement, MANUAL_CRITERION);
        }
    }

    /**
     * Adds one to the stored count on each call. For example, a stored 24 becomes 25, which meets
     * the threshold and awards the advancement. Calls after that keep counting and retry the
     * award.
     */
    public static void vaultPlundered(ServerPlayer player) {
        int plundered = player.getData(ModAttachments.PLUNDERED_VAULTS) + 1;
        player.setData(ModAttachments.PLUNDERED_VAULTS, plundered);
        if (plundered >= PIRATE_VAULTS) {
            award(player, "end_pirate");
        }
    }

    /**
     * Returns null when the player has no server or no advancement has the id divinity:<path>, and
     * award then does nothing.
     */
    private static AdvancementHolder get(ServerPlayer player, String path) {
        if (player.getServer() == null) {
            return null;
        }
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath(Divinity.MOD_ID, path);
        return player.getServer().getAdvancements().get(id);
    }
}
