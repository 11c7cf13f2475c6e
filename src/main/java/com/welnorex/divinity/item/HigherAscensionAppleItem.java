/*
 * An always-foil food that raises a player one ascension stage, toward CREATIVITY or TRUE_DEITY.
 * Use is refused while an ascension is already running. When eating finishes on the server, the
 * player's current stage decides the outcome. At or past the target, nothing happens. Exactly at
 * the prerequisite, the matching ascension begins. Any other stage plays the failure visuals and
 * deals lethal damage.
 */
package com.welnorex.divinity.item;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.DeityAscensionEvents;
import com.welnorex.divinity.ascension.DeityTransformationVisuals;
import com.welnorex.divinity.registry.ModDamageTypes;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class HigherAscensionAppleItem extends AlwaysFoilItem {
	/**
	 * The constructor rejects MORTAL and DEITY as targets.
	 */
	private final AscensionStage targetStage;

	public HigherAscensionAppleItem(AscensionStage targetStage, Item.Properties properties) {
		super(properties);
		if (targetStage == AscensionStage.MORTAL || targetStage == AscensionStage.DEITY) {
			throw new IllegalArgumentException("HigherAscensionAppleItem requires CREATIVITY or TRUE_DEITY");
		}
		this.targetStage = targetStage;
	}

	@Override
	public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
		// Checked on both sides, so neither side starts eating. The message is sent only from the
		// server, so it appears once.
		if (AscensionState.isAscending(player)) {
			if (!level.isClientSide) {
				player.displayClientMessage(Component.translatable("message.divinity.ascension.already_transforming"), true);
			}
			return InteractionResultHolder.fail(player.getItemInHand(hand));
		}
		return super.use(level, player, hand);
	}

	@Override
	public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity livingEntity) {
		// The parent's result is returned on every path, so the apple is consumed whatever happens
		// next.
		ItemStack result = super.finishUsingItem(stack, level, livingEntity);
		if (!level.isClientSide && livingEntity instanceof ServerPlayer player) {
			AscensionStage current = AscensionState.getStage(player);
			// For example, a TRUE_DEITY apple has CREATIVITY as its prerequisite. A DEITY player
			// eating it therefore reaches the fatal branch.
			AscensionStage prerequisite = prerequisiteOf(targetStage);
			// A player already at or past the target gets nothing more and takes no harm.
			if (current.isAtLeast(targetStage)) {
				return result;
			}
			if (current == prerequisite) {
				if (targetStage == AscensionStage.CREATIVITY) {
					DeityAscensionEvents.tryBeginCreativityAscension(player);
				} else if (targetStage == AscensionStage.TRUE_DEITY) {
					DeityAscensionEvents.tryBeginTrueDeityAscension(player);
				}
				return result;
			}
			// Eating the apple without the previous stage is fatal.
			DeityTransformationVisuals.failedAscension(player, targetStage);
			// Float.MAX_VALUE damage of the failed-ascension type, applied after the failure
			// visuals.
			player.hurt(ModDamageTypes.failedAscension(player), Float.MAX_VALUE);
		}
		return result;
	}

	private static AscensionStage prerequisiteOf(AscensionStage target) {
		return switch (target) {
			case CREATIVITY -> AscensionStage.DEITY;
			case TRUE_DEITY -> AscensionStage.CREATIVITY;
			default -> AscensionStage.MORTAL;
		};
	}
}
