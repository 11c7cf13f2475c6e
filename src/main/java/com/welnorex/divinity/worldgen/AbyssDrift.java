/*
 * Slows long falls in the abyss toward a gentle descent. Players are tracked in one set per side:
 * the client steers the local player's velocity once the fall is fast enough, while the server
 * marks players past a fall distance and cancels their fall distance and landing damage. Other
 * living entities are slowed on the server without being tracked. A player leaves a set on
 * landing, on becoming exempt, on being outside the abyss, or on leaving the level; nothing runs
 * until register hooks the four handlers.
 */
package com.welnorex.divinity.worldgen;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class AbyssDrift {
	// Falling faster than this starts the drift.
	public static final double ENGAGE_SPEED = -1.25D;
	// Fall distance after which the server counts a player as drifting.
	private static final float ENGAGE_DISTANCE = 12.0F;
	// Vertical speed that drifters are eased toward.
	private static final double DRIFT_TARGET = -0.62D;
	// Speed is relaxed toward the drift target by this fraction each tick.
	private static final double DRIFT_PULL = 0.18D;

	/**
	 * Concurrent sets keyed by UUID, so the client and server threads can each use their own set
	 * within one process.
	 */
	private static final Set<UUID> CLIENT_DRIFTING = ConcurrentHashMap.newKeySet();
	private static final Set<UUID> SERVER_DRIFTING = ConcurrentHashMap.newKeySet();

	private AbyssDrift() {
	}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(AbyssDrift::onPlayerTick);
		NeoForge.EVENT_BUS.addListener(AbyssDrift::onEntityTick);
		NeoForge.EVENT_BUS.addListener(AbyssDrift::onLeave);
		NeoForge.EVENT_BUS.addListener(AbyssDrift::onFall);
	}

	/**
	 * Answers from the client set only, which holds at most the local player.
	 */
	public static boolean isDrifting(Player player) {
		return CLIENT_DRIFTING.contains(player.getUUID());
	}

	private static boolean exempt(LivingEntity entity) {
		return entity.isPassenger()
				|| entity.isInWater()
				|| entity.isInLava()
				|| entity.onClimbable()
				|| entity.isFallFlying()
				|| entity.isNoGravity()
				|| entity.hasEffect(MobEffects.SLOW_FALLING)
				|| entity.hasEffect(MobEffects.LEVITATION)
				|| entity instanceof Player player && (player.getAbilities().flying || player.isSpectator());
	}

	private static void onPlayerTick(PlayerTickEvent.Post event) {
		Player player = event.getEntity();
		boolean client = player.level().isClientSide();
		Set<UUID> drifting = client ? CLIENT_DRIFTING : SERVER_DRIFTING;
		UUID id = player.getUUID();
		// Any of these conditions ends the drift at once, so a grounded, exempt or departed player
		// is not kept in the set.
		if (!player.level().dimension().equals(AbyssDimensions.THE_ABYSS) || exempt(player) || player.onGround()) {
			drifting.remove(id);
			return;
		}
		if (client) {
			// Only the local player is steered on the client.
			if (!player.isLocalPlayer()) {
				return;
			}
			Vec3 motion = player.getDeltaMovement();
			if (!drifting.contains(id)) {
				// A fall faster than -1.25 engages the drift. Once engaged, it continues until the
				// vertical speed rises above -0.05, so easing toward -0.62 cannot switch the drift
				// off by itself.
				if (motion.y >= ENGAGE_SPEED) {
					return;
				}
				drifting.add(id);
			} else if (motion.y > -0.05D) {
				drifting.remove(id);
				return;
			}
			// Eases toward -0.62: from -2.0 the speed becomes -2.0 + 1.38 × 0.18 = -1.7516; from
			// -0.3 it becomes -0.3576, so slow falls are sped up as well.
			player.setDeltaMovement(motion.x, motion.y + (DRIFT_TARGET - motion.y) * DRIFT_PULL, motion.z);
			player.resetFallDistance();
			return;
		}
		// The server never changes velocity; once fallDistance reaches 12 it marks the player and
		// zeroes the distance on every airborne tick.
		if (!drifting.contains(id)) {
			if (player.fallDistance < ENGAGE_DISTANCE) {
				return;
			}
			drifting.add(id);
		}
		player.resetFallDistance();
	}

	private static void onEntityTick(EntityTickEvent.Post event) {
		Entity entity = event.getEntity();
		if (entity instanceof Player || !(entity instanceof LivingEntity living)) {
			return;
		}
		if (entity.level().isClientSide() || !entity.level().dimension().equals(AbyssDimensions.THE_ABYSS) || living.onGround() || exempt(living)) {
			return;
		}
		Vec3 motion = living.getDeltaMovement();
		// Mobs are pulled while falling faster than -1.25, or while fallDistance exceeds 12 and
		// they fall faster than -0.3; each pull zeroes the distance, so the second case needs
		// another 12 blocks of fall.
		if (motion.y < ENGAGE_SPEED || living.fallDistance > ENGAGE_DISTANCE && motion.y < -0.3D) {
			living.setDeltaMovement(motion.x, motion.y + (DRIFT_TARGET - motion.y) * DRIFT_PULL, motion.z);
			living.resetFallDistance();
		}
	}

	// Players drifting on the server land without fall damage.
	private static void onFall(LivingFallEvent event) {
		LivingEntity entity = event.getEntity();
		// Only the server set decides, so a player marked during this fall lands with both the
		// distance and the damage multiplier at zero.
		if (!entity.level().isClientSide() && entity instanceof Player player && SERVER_DRIFTING.contains(player.getUUID())) {
			event.setDistance(0.0F);
			event.setDamageMultiplier(0.0F);
		}
	}

	private static void onLeave(EntityLeaveLevelEvent event) {
		if (event.getEntity() instanceof Player player) {
			(event.getLevel().isClientSide() ? CLIENT_DRIFTING : SERVER_DRIFTING).remove(player.getUUID());
		}
	}
}
