/*
 * Strengthens arrows fired from the Divinium bow. Once register() hooks the listener onto the
 * NeoForge event bus, each arrow newly added on the server whose weapon item is that bow gets base
 * damage 16.7 and four times its launch velocity.
 */
package com.welnorex.divinity.divinium;

import com.welnorex.divinity.registry.ModItems;

import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

public final class DiviniumBowEvents {
	private static final double BASE_ARROW_DAMAGE = 16.7D;
	private static final double SPEED_MULTIPLIER = 4.0D;

	private DiviniumBowEvents() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(DiviniumBowEvents::onEntityJoinLevel);
	}

	private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
		// Arrows reloaded from saved chunks are skipped, so their stored speed is not multiplied
		// again each time they load.
		if (event.getLevel().isClientSide() || event.loadedFromDisk()) {
			return;
		}
		if (!(event.getEntity() instanceof AbstractArrow arrow)) {
			return;
		}

		ItemStack weapon = arrow.getWeaponItem();
		if (weapon == null || weapon.isEmpty() || !weapon.is(ModItems.DIVINIUM_BOW.get())) {
			return;
		}

		arrow.setBaseDamage(BASE_ARROW_DAMAGE);
		arrow.setDeltaMovement(arrow.getDeltaMovement().scale(SPEED_MULTIPLIER));
	}
}
