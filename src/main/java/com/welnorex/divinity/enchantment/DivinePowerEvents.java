/*
 * Boosts and marks arrows shot from weapons with Divine enchantments. When a newly spawned arrow
 * joins a server level, Divine Power scales its velocity, up to a speed cap. A flag mask of the
 * weapon's Power, Punch, Flame and active Tsunami enchantments is then queued with the arrow. At
 * the end of the server tick, each queued arrow that is still alive gets one trail effect, and the
 * queue is emptied.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.network.DivineEnchantFxPayload;
import com.welnorex.divinity.registry.ModEnchantments;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class DivinePowerEvents {

    private static final double SPEED_PER_LEVEL = 0.08;

    private static final int NATURAL_MAX_LEVEL = 5;

    /**
     * Upper bound on the arrow's velocity magnitude after boosting, in blocks per tick.
     */
    private static final double MAX_LAUNCH_SPEED = 9.0;

    /**
     * Filled as arrows join and drained every server tick, so each queued arrow gets a single
     * trail call.
     */
    private static final List<PendingTrail> PENDING_TRAILS = new ArrayList<>();

    private DivinePowerEvents() {
    }

    public static void register() {
        // Clearing on shutdown drops trails queued when the server stops.
        NeoForge.EVENT_BUS.addListener(ServerStoppingEvent.class, event -> PENDING_TRAILS.clear());
        NeoForge.EVENT_BUS.addListener(DivinePowerEvents::onEntityJoinLevel);
        NeoForge.EVENT_BUS.addListener(DivinePowerEvents::onServerTickPost);
    }

    private static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only freshly spawned arrows count; arrows reloaded from disk are skipped so a saved
        // arrow is not sped up again.
        if (event.getLevel().isClientSide() || event.loadedFromDisk()) {
            return;
        }

        if (!(event.getEntity() instanceof AbstractArrow arrow)) {
            return;
        }

        ItemStack weapon = arrow.getWeaponItem();
        if (weapon == null || weapon.isEmpty()) {
            return;
        }

        Level level = event.getLevel();
        int power = DivineEnchantmentHelper.level(level, weapon, ModEnchantments.DIVINE_POWER);
        if (power > 0) {
            // For example, if reach returns 5, the multiplier is 1 + 0.08 × 5 = 1.4.
            double speedMultiplier =
                    1.0 + SPEED_PER_LEVEL * DivineScaling.reach(power, NATURAL_MAX_LEVEL);
            Vec3 boosted = arrow.getDeltaMovement().scale(speedMultiplier);
            double speed = boosted.length();
            // Scaling by cap over speed keeps the direction. For example, a boosted speed of 12 is
            // scaled by 9 / 12 = 0.75.
            if (speed > MAX_LAUNCH_SPEED) {
                boosted = boosted.scale(MAX_LAUNCH_SPEED / speed);
            }
            arrow.setDeltaMovement(boosted);
        }

        // Trail flags: 1 = power, 2 = punch, 4 = flame, 8 = tsunami.
        int flags = 0;
        if (power > 0) {
            flags |= DivineEnchantFxPayload.ARROW_POWER;
        }
        if (DivineEnchantmentHelper.level(level, weapon, ModEnchantments.DIVINE_PUNCH) > 0) {
            flags |= DivineEnchantFxPayload.ARROW_PUNCH;
        }
        if (DivineEnchantmentHelper.level(level, weapon, ModEnchantments.DIVINE_FLAME) > 0) {
            flags |= DivineEnchantFxPayload.ARROW_FLAME;
        }
        // Tsunami trail only while the Arrow Tsunami auto-shot is running.
        if (ArrowTsunamiEvents.isAutoShotActive()
                && DivineEnchantmentHelper.level(level, weapon, ModEnchantments.ARROW_TSUNAMI) > 0) {
            flags |= DivineEnchantFxPayload.ARROW_TSUNAMI;
        }
        // At most 512 trails are queued per tick; arrows beyond that still get their boost but no
        // trail.
        if (flags != 0 && PENDING_TRAILS.size() < 512) {
            PENDING_TRAILS.add(new PendingTrail(arrow, arrow.getOwner(), flags, power));
        }
    }

    private static void onServerTickPost(ServerTickEvent.Post event) {
        if (PENDING_TRAILS.isEmpty()) {
            return;
        }
        for (PendingTrail trail : PENDING_TRAILS) {
            // Arrows removed before the tick ended get no trail.
            if (trail.arrow.isAlive()) {
                DivineEnchantFx.arrowTrail(trail.arrow, trail.shooter, trail.flags, trail.power);
            }
        }
        PENDING_TRAILS.clear();
    }

    private record PendingTrail(AbstractArrow arrow, Entity shooter, int flags, int power) {
    }
}
