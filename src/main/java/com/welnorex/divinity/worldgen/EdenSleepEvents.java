/*
 * Clears any sleep problem for players in the Eden dimension so that they can sleep there;
 * register attaches this listener to the NeoForge event bus.
 */
package com.welnorex.divinity.worldgen;

import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;

public final class EdenSleepEvents {
	private EdenSleepEvents() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(EdenSleepEvents::onCanSleep);
	}

	private static void onCanSleep(CanPlayerSleepEvent event) {
		if (event.getEntity().level().dimension().equals(EdenDimensions.EDEN)) {
			event.setProblem(null);
		}
	}
}
