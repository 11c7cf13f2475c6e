package com.welnorex.divinity.enchantment;

import java.util.UUID;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.OwnableEntity;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;

/** Shared check for whether a divine ability used by {@code user} may affect a target. */
public final class DivineTargeting {
    private DivineTargeting() {}

    public static boolean canAffect(Entity user, Entity target) {
        if (target == null || !target.isAlive() || target.isSpectator()) return false;
        // Without a known user, only the target's own state is checked.
        if (user == null) return true;

        if (target == user) return false;
        // Entities sharing the same root vehicle are never affected.
        if (user.getRootVehicle() == target.getRootVehicle()) return false;
        if (user.isAlliedTo(target)) return false;
        // Tamed or owned entities of the user are excluded.
        if (target instanceof OwnableEntity ownable) {
            UUID owner = ownable.getOwnerUUID();
            if (owner != null && owner.equals(user.getUUID())) return false;
        }
        // Marker armor stands have no hitbox and are never affected.
        if ((Object) target instanceof ArmorStand stand && stand.isMarker()) return false;
        // Player-on-player use follows the same team and PvP rule as normal attacks.
        return !(user instanceof Player attacker && target instanceof Player victim && !attacker.canHarmPlayer(victim));
    }
}
