package com.welnorex.divinity.entity;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityMountEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

/** Event hooks that keep riders held by Colossus vehicles in their seats. */
public final class ColossusEvents {
    /** Set while a logout dismount runs, so the mount veto lets it through. */
    private static boolean leaving;

    /**
     * Static hooks only; not instantiable.
     */
    private ColossusEvents() {
    }

    /** Registers the Colossus listeners and those of the related systems. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ColossusEvents::onMount);
        NeoForge.EVENT_BUS.addListener(ColossusEvents::onLogout);
        NeoForge.EVENT_BUS.addListener(ColossusEvents::onJoin);
        ColossusSpecials.register();
        ColossusGrounding.register();
        ColossusHurled.register();
        ColossusPlague.register();
        SpiderWebs.register();
        SpiderVenomFluid.register();
    }

    /** Whether {@code passenger} is held by the Colossus vehicle it rides. */
    public static boolean held(final Entity vehicle, final Entity passenger) {
        // True only if the vehicle itself reports holding this passenger.
        return (vehicle instanceof ColossusEntity colossus && colossus.holds(passenger))
                || (vehicle instanceof ColossusCarrierEntity carrier && carrier.holds(passenger))
                || (vehicle instanceof ColossusTendonEntity tendon && tendon.holds(passenger))
                || (vehicle instanceof ColossusLaunchEntity launch && launch.holds(passenger))
                || (vehicle instanceof ColossusFlingEntity fling && fling.holds(passenger));
    }

    /**
     * Whether the passenger is currently held. The client cannot check holding, so there
     * any Colossus vehicle counts.
     */
    public static boolean heldNow(final net.minecraft.world.entity.Entity passenger) {
        final Entity vehicle = passenger.getVehicle();
        if (vehicle == null) return false;
        // holds is server-only, so on the client riding any Colossus vehicle counts as held.
        if (passenger.level().isClientSide) return ours(vehicle);
        return held(vehicle, passenger);
    }

    /** Whether the vehicle is one of the Colossus vehicles. */
    public static boolean ours(final Entity vehicle) {
        return vehicle instanceof ColossusEntity || vehicle instanceof ColossusCarrierEntity
                || vehicle instanceof ColossusTendonEntity || vehicle instanceof ColossusLaunchEntity
                || vehicle instanceof ColossusFlingEntity;
    }

    private static void onMount(final EntityMountEvent event) {
        // While a logout dismount runs, every mount change is allowed.
        if (event.getLevel().isClientSide() || leaving) return;
        final Entity passenger = event.getEntityMounting();
        final Entity vehicle = event.getEntityBeingMounted();
        // Dead or removed passengers may always dismount.
        if (passenger == null || vehicle == null || !passenger.isAlive() || passenger.isRemoved()) return;
        // Remounting the same vehicle is allowed; only dismounting or switching vehicles is vetoed
        // while held.
        if (event.isDismounting()) {
            // A held passenger may not dismount
            if (held(vehicle, passenger)) event.setCanceled(true);
        } else if (passenger.getVehicle() != null && passenger.getVehicle() != vehicle
                && held(passenger.getVehicle(), passenger)) {
            // Nor may it mount anything else while held
            event.setCanceled(true);
        }
    }

    private static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
        final Player player = event.getEntity();
        final net.minecraft.world.entity.Entity vehicle = player.getVehicle();
        // Only held players need the bypass; others dismount normally.
        if (vehicle == null || !held(vehicle, player)) return;
        // The flag lets this one dismount past the veto in onMount.
        leaving = true;
        try {
            player.stopRiding();
        } finally {
            leaving = false;
        }
    }

    private static void onJoin(final EntityJoinLevelEvent event) {
        if (event.getLevel().isClientSide) return;
        if (event.getEntity() instanceof net.minecraft.world.entity.Mob mob && ColossusGiants.rising(mob)) {
            ColossusGiants.risen(mob);
        }
        // A frozen mob that joins without a vehicle gets its AI back
        if (event.getEntity() instanceof net.minecraft.world.entity.Mob freed
                && freed.getTags().contains(ColossusCarrierEntity.FROZEN_TAG)
                && !freed.isPassenger()) {
            freed.removeTag(ColossusCarrierEntity.FROZEN_TAG);
            freed.setNoAi(false);
        }
    }

}
