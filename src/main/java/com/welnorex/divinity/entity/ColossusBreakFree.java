package com.welnorex.divinity.entity;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/**
 * The burst ability used against a colossus: it frees a player held by a colossus or by one of its
 * grips, tendons, carriers, launches or flings, and a player who is not riding anything is offered
 * to every living colossus within reach.
 */
public final class ColossusBreakFree {
    // how far to look for a colossus that might still be holding the player
    private static final double GRIP_REACH = 220.0;

    private ColossusBreakFree() {}

    /** @return whether anything actually let go. */
    public static boolean burst(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        boolean freed = false;

        Entity vehicle = player.getVehicle();
        // Only a vehicle that ColossusEvents.held reports as holding this player is asked to let
        // go.
        if (vehicle != null && ColossusEvents.held(vehicle, player)) {
            if (vehicle instanceof ColossusEntity c) {
                freed = c.burst(level, player);
            } else if (vehicle instanceof ColossusTendonEntity t) {
                // For a tendon, the owning colossus is asked first. The tendon lets go itself only
                // if that failed and it still holds the player.
                if (t.ownerEntity() instanceof ColossusEntity c) {
                    freed = c.burst(level, player);
                }
                if (!freed && t.holds(player)) {
                    t.loose();
                    freed = true;
                }
            } else if (vehicle instanceof ColossusCarrierEntity k) {
                freed = k.burst(player);
            } else if (vehicle instanceof ColossusLaunchEntity l) {
                freed = l.burst(player);
            } else if (vehicle instanceof ColossusFlingEntity f) {
                freed = f.burst(player);
            }
        }

        // A player riding nothing may still be held by a nearby colossus.
        if (!player.isPassenger()) {
            // Every living colossus within 220 blocks is asked, with no early exit, so all that
            // hold the player release it.
            for (ColossusEntity c : level.getEntitiesOfClass(ColossusEntity.class,
                    player.getBoundingBox().inflate(GRIP_REACH), Entity::isAlive)) {
                if (c.burst(level, player)) {
                    freed = true;
                }
            }
        }

        return freed;
    }
}
