package com.welnorex.divinity.entity.archetype;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.phys.Vec3;

/**
 * Server-side bookkeeping of an archetype, shared by its goals and rules.
 */
public final class ArchetypeCore {

	@Nullable
	UUID owner;

	int unfold;

	boolean shattered;

	boolean airborne;

	int ballistic;

	boolean ballisticThrow;

	@Nullable
	Vec3 lastVelocity;

	int calm;

	int stuckWings;
	int stuckChecks;
	double footX, footZ;

	@Nullable
	Vec3 landing;

	int wallTicks;

	/** Centre of the bounded area; {@code null} when unbounded. */
	@Nullable
	Vec3 realm;
	double realmFloor;

	int phase;
	int phaseTicks;
	int serial;
	int specialCooldown;
	@Nullable
	Vec3 aim;

	@Nullable
	Vec3 heading;
	@Nullable
	Vec3 origin;
	int dashTicks;

	double reach;

	/** Ticks left during which the creature moves itself. */
	int selfMotion;

	static final double REALM_HALF = 82.0;
	static final double REALM_BELOW = 24.0;
	static final double REALM_ABOVE = 88.0;

	boolean bounded() {
		return realm != null;
	}

	boolean inRealm(double x, double y, double z) {
		// A null realm counts every point as inside. Otherwise the box reaches 82 each way
		// horizontally, 24 below the floor and 88 above it; with floor 64, y may run from 40 to
		// 152.
		return realm == null || (Math.abs(x - realm.x) <= REALM_HALF && Math.abs(z - realm.z) <= REALM_HALF
				&& y >= realmFloor - REALM_BELOW && y <= realmFloor + REALM_ABOVE);
	}

	ArchetypeCore() {
	}

	public boolean selfPropelled() {
		return selfMotion > 0;
	}
}
