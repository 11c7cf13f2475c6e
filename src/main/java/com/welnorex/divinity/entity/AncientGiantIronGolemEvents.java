/*
 * Adjusts the Ancient Giant Iron Golem through three listeners that register adds. A late target
 * listener restores a royal creeper that another listener cleared. A mount listener keeps held
 * passengers on board, and a logout listener makes the golem release a player it carries.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.royalvariations.RoyalVariationsCompat;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.living.LivingChangeTargetEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public final class AncientGiantIronGolemEvents {
    private AncientGiantIronGolemEvents() {
    }

    public static void register() {
        // LOWEST priority makes this run after other listeners, so it sees and can undo their
        // clearing of the target.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, AncientGiantIronGolemEvents::onLivingChangeTarget);
        NeoForge.EVENT_BUS.addListener(AncientGiantIronGolemEvents::onEntityMount);
        NeoForge.EVENT_BUS.addListener(AncientGiantIronGolemEvents::onPlayerLoggedOut);
    }

    private static void onLivingChangeTarget(LivingChangeTargetEvent event) {
        if (!(event.getEntity() instanceof AncientGiantIronGolemEntity golem)) {
            return;
        }
        // Only a change that ends with no target is reconsidered; any non-null replacement is left
        // as set.
        if (event.getNewAboutToBeSetTarget() != null) {
            return;
        }

        LivingEntity original = event.getOriginalAboutToBeSetTarget();
        if (original != null
                && RoyalVariationsCompat.isRoyalCreeper(original)
                && golem.canAttack(original)) {
            event.setNewAboutToBeSetTarget(original);
        }
    }

    private static void onEntityMount(EntityMountEvent event) {
        if (!event.isDismounting()
                || !(event.getEntityBeingMounted() instanceof AncientGiantIronGolemEntity golem)) {
            return;
        }

        // A dismount is blocked only for a passenger that is alive, not removed and held by the
        // golem; any other passenger may leave.
        Entity passenger = event.getEntityMounting();
        if (passenger != null
                && passenger.isAlive()
                && !passenger.isRemoved()
                && golem.isHolding(passenger)) {
            event.setCanceled(true);
        }
    }

    private static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity().getVehicle() instanceof AncientGiantIronGolemEntity golem) {
            golem.forceReleaseHeld();
        }
    }
}
