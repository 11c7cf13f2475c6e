package com.welnorex.divinity.entity;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Tracks living creatures a Colossus has hurled: who threw them, whether they are airborne, and
 * the velocity they are observed to travel at, so their flight can be predicted and found.
 */
public final class ColossusHurled {

	/** Speed, in blocks per tick, regarded as fast. */
	public static final double FAST = 2.0;

	/** Ticks a creature still on the ground stays tracked before its flight is dropped. */
	private static final int LIFT = 20;
	/** Longest a flight is tracked, in ticks. */
	public static final int MOST = 200;
	private static final double LEAP = 24.0;

	private static final class Flight {
		@Nullable private final UUID by; // the Colossus that threw it, if any
		private final long since; // game time the flight began
		private Vec3 at; // last observed position
		private Vec3 velocity; // smoothed from the observed movement
		private boolean aloft; // has left the ground, or rides a fling

		private Flight(@Nullable UUID by, long since, Vec3 at, Vec3 velocity) {
			this.by = by; this.since = since; this.at = at; this.velocity = velocity;
		}
	}

	/**
	 * Keyed by the entity instance itself, so another entity with the same UUID is a separate key.
	 */
	private static final java.util.Map<LivingEntity, Flight> FLYING =
			new IdentityHashMap<>();

	private ColossusHurled() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(ColossusHurled::onTick);
		// Cleared when the server stops so no entities from a stopped world stay referenced.
		NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> FLYING.clear());
	}

	/** Starts tracking {@code victim}, hurled by {@code by} along {@code velocity}. */
	public static void hurl(LivingEntity victim, @Nullable ColossusEntity by, Vec3 velocity) {
		if (!(victim.level() instanceof ServerLevel level) || !victim.isAlive()) return;
		Flight f = new Flight(by == null ? null : by.getUUID(), level.getGameTime(), victim.position(), velocity);
		// A fling rider is aloft from the start; anyone else must leave the ground within LIFT
		// ticks.
		f.aloft = victim.getVehicle() instanceof ColossusFlingEntity;
		// Hurling an already tracked creature replaces its flight and restarts the time.
		FLYING.put(victim, f);
	}

	/** Stops tracking {@code victim}. */
	public static void landed(LivingEntity victim) {
		FLYING.remove(victim);
	}

	/** Whether {@code e} is a tracked creature that is airborne. */
	public static boolean flying(LivingEntity e) {
		Flight f = FLYING.get(e);
		return f != null && f.aloft;
	}

	/** The id of the Colossus that hurled {@code e}, or null. */
	@Nullable
	public static UUID by(LivingEntity e) {
		Flight f = FLYING.get(e);
		return f == null ? null : f.by;
	}

	/** Where {@code e}'s centre is expected to be after {@code ticks}, along its tracked velocity. */
	public static Vec3 ahead(LivingEntity e, double ticks) {
		Flight f = FLYING.get(e);
		Vec3 c = e.getBoundingBox().getCenter();
		if (f == null) return c; // not tracked: where it is now
		// Gravity applies unless it rides a fling or has none.
		double fall = e.getVehicle() instanceof ColossusFlingEntity || e.isNoGravity()
				? 0.0 : 0.04 * ticks * ticks;
		return c.add(f.velocity.scale(ticks)).subtract(0.0, fall, 0.0);
	}

	/** Airborne tracked creatures in {@code level} within {@code radius} of {@code at}. */
	public static List<LivingEntity> near(ServerLevel level, Vec3 at, double radius) {
		List<LivingEntity> out = new ArrayList<>();
		if (FLYING.isEmpty()) return out;
		for (var en : FLYING.entrySet()) {
			LivingEntity e = en.getKey();
			if (!en.getValue().aloft || e.level() != level || !e.isAlive()) continue;
			// Squared distances avoid a square root: radius 10 accepts distances up to 100.
			if (e.position().distanceToSqr(at) <= radius * radius) out.add(e);
		}
		return out;
	}

	private static void onTick(ServerTickEvent.Post event) {
		if (FLYING.isEmpty()) return;
		Iterator<Map.Entry<LivingEntity, Flight>> it = FLYING.entrySet().iterator();
		while (it.hasNext()) {
			var en = it.next();
			LivingEntity e = en.getKey();
			Flight f = en.getValue();
			// Gone, dead, or tracked too long.
			if (e.isRemoved() || !e.isAlive() || e.level().getGameTime() - f.since > MOST) {
				it.remove();
				continue;
			}
			Vec3 now = e.position();
			// This tick's step since the last observation.
			Vec3 move = now.subtract(f.at);
			f.at = now;

			// Riding a fling counts as aloft; riding anything else ends the flight.
			Entity vehicle = e.getVehicle();
			if (vehicle instanceof ColossusFlingEntity) {
				f.aloft = true;
			} else if (vehicle != null) {
				it.remove();
				continue;
			} else {
				boolean support = e.onGround() || e.isInWater() || e.isInLava() || e.onClimbable();
				if (!support) {
					f.aloft = true;
				} else {
					// Landed after flying, or never left the ground in time.
					if (f.aloft || e.level().getGameTime() - f.since > LIFT) {
						it.remove();
						continue;
					}
					// A step longer than 0.2 blocks (0.04 squared) counts as aloft even while
					// supported.
					if (move.lengthSqr() > 0.04) f.aloft = true;
				}
			}
			// Blend the observed step into the velocity, ignoring teleports and standstill.
			if (f.aloft && move.lengthSqr() < LEAP * LEAP && move.lengthSqr() > 1.0e-6)
				f.velocity = f.velocity.scale(0.5).add(move.scale(0.5));
		}
	}

}
