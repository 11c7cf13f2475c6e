package com.welnorex.divinity.ascension;

import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * One read of an entity's divine stage for rules that apply to players and
 * other entities alike. Players answer from their ascension state; other
 * entities count as mortal. Non-player entities also carry a separate
 * bloodline stage attachment.
 */
public final class DivineEntityState {
    private DivineEntityState() {
    }

    /**
     * Only players carry a stage here. Every other entity is MORTAL, so stage-based rules treat
     * mobs as mortal.
     */
    public static AscensionStage getStage(LivingEntity entity) {
        if (entity instanceof Player player) {
            return AscensionState.getStage(player);
        }
        return AscensionStage.MORTAL;
    }

    /**
     * Bloodline is the reverse: players are always MORTAL, and other entities read the stored id.
     */
    public static AscensionStage bloodline(LivingEntity entity) {
        if (entity instanceof Player) {
            return AscensionStage.MORTAL;
        }
        return AscensionStage.fromId(entity.getData(ModAttachments.DIVINE_BLOODLINE_STAGE.get()));
    }

    /**
     * Players are skipped, so no bloodline stage is ever written to them.
     */
    public static void setBloodlineStage(LivingEntity entity, AscensionStage stage) {
        if (entity instanceof Player) {
            return;
        }
        entity.setData(ModAttachments.DIVINE_BLOODLINE_STAGE.get(), stage.id());
    }

    public static boolean isDeity(LivingEntity entity) {
        return getStage(entity).isAtLeast(AscensionStage.DEITY);
    }
}
