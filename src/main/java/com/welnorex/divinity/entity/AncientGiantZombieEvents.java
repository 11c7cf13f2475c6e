/*
 * Keeps players held by the Ancient Giant Zombie from leaving it. register adds a mount listener
 * that cancels the dismount of a living, unremoved passenger the giant holds. It also adds a
 * logout listener that makes the giant release a player still riding it.
 */
package com.welnorex.divinity.entity;

import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AncientGiantZombieEvents {
    private AncientGiantZombieEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(AncientGiantZombieEvents::onEntityMount);
        NeoForge.EVENT_BUS.addListener(AncientGiantZombieEvents::onPlayerLoggedOut);
    }

    private static void onEntityMount(EntityMountEvent event) {
        if (!event.isDismounting()
                || !(event.getEntityBeingMounted() instanceof AncientGiantZombieEntity giant)) {
            return;
        }

        Entity passenger = event.getEntityMounting();
        if (passenger != null
                && passenger.isAlive()
                && !passenger.isRemoved()
                && giant.isHolding(passenger)) {
            event.setCanceled(true);
        }
    }

    /**
     * Only a player whose vehicle is the giant triggers the release; other logouts do nothing.
     */
    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().getVehicle() instanceof AncientGiantZombieEntity giant) {
            giant.forceReleaseHeld();
        }
    }
}
