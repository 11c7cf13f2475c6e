/*
 * Packs each Ancient Warden event into one shared payload shape of two vectors, two floats and two
 * entity ids, and hands it to send, which broadcasts it around a chosen point. Each method picks
 * NEAR_RANGE or FAR_RANGE and decides what each slot means for its kind, so a slot's meaning
 * depends on the kind. An id of -1 stands for no entity. The class keeps no state, and every call
 * sends one packet at once.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.network.AncientWardenFxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side senders for Ancient Warden effects: each method broadcasts one kind of
 * {@link AncientWardenFxPayload} to the players near the effect.
 */
public final class AncientWardenFx {
    private AncientWardenFx() {
    }

    /** Broadcast radius for local effects. */
    private static final double NEAR_RANGE = 96.0;

    /** Broadcast radius for large effects. */
    private static final double FAR_RANGE = 160.0;

    /** Style values passed to {@link #mark} and {@link #erupt}. */
    public static final int STYLE_TENTACLE = 0;
    public static final int STYLE_FISSURE = 1;
    public static final int STYLE_GRASP = 2;
    public static final int STYLE_TIDE = 3;

    /**
     * Melee carries only the position and swing direction; both floats are 0 and both ids are -1.
     */
    public static void melee(ServerLevel level, Vec3 at, Vec3 direction) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_MELEE, at, direction, 0.0F, 0.0F, -1, -1);
    }

    /**
     * f1 is the slam ring's maximum radius, f2 its speed, and id the warden.
     */
    public static void slam(ServerLevel level, Entity warden, Vec3 center, float maxRadius, float speed) {
        send(level, center, FAR_RANGE, AncientWardenFxPayload.KIND_SLAM, center, Vec3.ZERO, maxRadius, speed, warden.getId(), -1);
    }

    /**
     * The lock and erupt tick counts and the radius ride in vector b as (lockTicks, eruptTicks,
     * radius). markId and style travel as floats, so the id stays exact only up to 16,777,216. A
     * null follow becomes -1.
     */
    public static void mark(ServerLevel level, Entity warden, int markId, Vec3 at, int lockTicks, int eruptTicks,
            double radius, int style, Entity follow) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_MARK, at, new Vec3(lockTicks, eruptTicks, radius), markId, style, warden.getId(),
                follow == null ? -1 : follow.getId());
    }

    public static void markLock(ServerLevel level, int markId, Vec3 at) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_MARK_LOCK, at, Vec3.ZERO, markId, 0.0F, -1, -1);
    }

    /**
     * b is (radius, 1 or 0 for struck, style) and f2 is the height; markId in f1 matches the id
     * given to mark and markLock.
     */
    public static void erupt(ServerLevel level, int markId, Vec3 at, double height, double radius, boolean struck,
            int style) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_ERUPT, at, new Vec3(radius, struck ? 1.0 : 0.0, style), markId, (float) height,
                -1, -1);
    }

    public static void graspSeize(ServerLevel level, Entity warden, Vec3 at, Entity victim) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_GRASP_SEIZE, at, Vec3.ZERO, 0.0F, 0.0F, warden.getId(), victim.getId());
    }

    /**
     * severed travels in f1 as 1.0 or 0.0.
     */
    public static void graspEnd(ServerLevel level, Entity warden, Vec3 at, boolean severed) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_GRASP_END, at, Vec3.ZERO, severed ? 1.0F : 0.0F, 0.0F, warden.getId(), -1);
    }

    /**
     * The victim is optional; null is sent as -1.
     */
    public static void devour(ServerLevel level, Entity warden, Vec3 chest, Entity victim) {
        send(level, chest, NEAR_RANGE, AncientWardenFxPayload.KIND_DEVOUR, chest, Vec3.ZERO, 0.0F, 0.0F, warden.getId(),
                victim == null ? -1 : victim.getId());
    }

    public static void dig(ServerLevel level, Entity warden, Vec3 at) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_DIG, at, Vec3.ZERO, 0.0F, 0.0F, warden.getId(), -1);
    }

    /**
     * f1 carries the tick count and f2 the radius, the reverse of emerge, which puts the radius in
     * f1.
     */
    public static void emergeMark(ServerLevel level, Entity warden, Vec3 at, int ticks, double radius) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_EMERGE_MARK, at, Vec3.ZERO, ticks, (float) radius, warden.getId(), -1);
    }

    public static void emerge(ServerLevel level, Entity warden, Vec3 at, double radius) {
        send(level, at, FAR_RANGE, AncientWardenFxPayload.KIND_EMERGE, at, Vec3.ZERO, (float) radius, 0.0F, warden.getId(), -1);
    }

    /**
     * Centered on the warden's current position; f1 is the charge length in ticks and f2 the beam
     * count.
     */
    public static void sonicCharge(ServerLevel level, Entity warden, int ticks, int beams) {
        send(level, warden.position(), NEAR_RANGE, AncientWardenFxPayload.KIND_SONIC_CHARGE, warden.position(), Vec3.ZERO, ticks, beams,
                warden.getId(), -1);
    }

    /**
     * Vector b is the beam's end point, not a direction, and players are chosen only within
     * FAR_RANGE of the start.
     */
    public static void sonicBeam(ServerLevel level, Vec3 from, Vec3 to, float power) {
        send(level, from, FAR_RANGE, AncientWardenFxPayload.KIND_SONIC_BEAM, from, to, power, 0.0F, -1, -1);
    }

    /**
     * Sentinel packets carry no entity ids. sentinelId in f2 links spawn, alert, burst and fade,
     * and f1 holds the life in ticks.
     */
    public static void sentinel(ServerLevel level, int sentinelId, Vec3 at, int life) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_SENTINEL, at, Vec3.ZERO, life, sentinelId, -1, -1);
    }

    public static void sentinelAlert(ServerLevel level, int sentinelId, Vec3 at, int ticks) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_SENTINEL_ALERT, at, Vec3.ZERO, ticks, sentinelId, -1, -1);
    }

    public static void sentinelBurst(ServerLevel level, int sentinelId, Vec3 at, double radius) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_SENTINEL_BURST, at, Vec3.ZERO, (float) radius, sentinelId, -1, -1);
    }

    public static void sentinelFade(ServerLevel level, int sentinelId, Vec3 at) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_SENTINEL_FADE, at, Vec3.ZERO, 0.0F, sentinelId, -1, -1);
    }

    /**
     * Centered on the victim's position; id is the warden and other is the victim.
     */
    public static void soulDrain(ServerLevel level, Entity warden, Entity victim, int ticks) {
        send(level, victim.position(), NEAR_RANGE, AncientWardenFxPayload.KIND_SOUL_DRAIN, victim.position(), Vec3.ZERO, ticks, 0.0F, warden.getId(),
                victim.getId());
    }

    public static void harvestBreak(ServerLevel level, Entity warden, Vec3 chest) {
        send(level, chest, NEAR_RANGE, AncientWardenFxPayload.KIND_HARVEST_BREAK, chest, Vec3.ZERO, 0.0F, 0.0F, warden.getId(), -1);
    }

    /**
     * seed and segments ride in b's x and y; f1 is the radius and f2 the tick count.
     */
    public static void tideRing(ServerLevel level, Vec3 center, double radius, int ticks, int seed, int segments) {
        send(level, center, FAR_RANGE, AncientWardenFxPayload.KIND_TIDE_RING, center, new Vec3(seed, segments, 0.0), (float) radius, ticks, -1, -1);
    }

    public static void roar(ServerLevel level, Entity warden, Vec3 mouth, int phase) {
        send(level, mouth, FAR_RANGE, AncientWardenFxPayload.KIND_ROAR, mouth, Vec3.ZERO, phase, 0.0F, warden.getId(), -1);
    }

    public static void phase(ServerLevel level, Entity warden, int phase) {
        send(level, warden.position(), FAR_RANGE, AncientWardenFxPayload.KIND_PHASE, warden.position(), Vec3.ZERO, phase, 0.0F, warden.getId(), -1);
    }

    /**
     * f1 is the phase and f2 the yaw.
     */
    public static void death(ServerLevel level, Entity warden, Vec3 at, int phase, float yaw) {
        send(level, at, FAR_RANGE, AncientWardenFxPayload.KIND_DEATH, at, Vec3.ZERO, phase, yaw, warden.getId(), -1);
    }

    public static void stagger(ServerLevel level, Entity warden, Vec3 chest) {
        send(level, chest, NEAR_RANGE, AncientWardenFxPayload.KIND_STAGGER, chest, Vec3.ZERO, 0.0F, 0.0F, warden.getId(), -1);
    }

    /**
     * Centered on the heard entity, whose id goes in other.
     */
    public static void hear(ServerLevel level, Entity warden, Entity heard) {
        send(level, heard.position(), NEAR_RANGE, AncientWardenFxPayload.KIND_HEAR, heard.position(), Vec3.ZERO, 0.0F, 0.0F, warden.getId(),
                heard.getId());
    }

    public static void rise(ServerLevel level, Entity warden, Vec3 at) {
        send(level, at, FAR_RANGE, AncientWardenFxPayload.KIND_RISE, at, Vec3.ZERO, 0.0F, 0.0F, warden.getId(), -1);
    }

    /**
     * Heart packets carry no entity ids, only the heart's position and at most one float.
     */
    public static void heartAwaken(ServerLevel level, Vec3 heart) {
        send(level, heart, FAR_RANGE, AncientWardenFxPayload.KIND_HEART_AWAKEN, heart, Vec3.ZERO, 0.0F, 0.0F, -1, -1);
    }

    public static void heartExposed(ServerLevel level, Vec3 heart, int ticks) {
        send(level, heart, FAR_RANGE, AncientWardenFxPayload.KIND_HEART_EXPOSED, heart, Vec3.ZERO, ticks, 0.0F, -1, -1);
    }

    public static void heartDestroyed(ServerLevel level, Vec3 heart, double radius) {
        send(level, heart, FAR_RANGE, AncientWardenFxPayload.KIND_HEART_DESTROYED, heart, Vec3.ZERO, (float) radius, 0.0F, -1, -1);
    }

    public static void sealDissolve(ServerLevel level, Vec3 at) {
        send(level, at, NEAR_RANGE, AncientWardenFxPayload.KIND_SEAL_DISSOLVE, at, Vec3.ZERO, 0.0F, 0.0F, -1, -1);
    }

    public static void darkPulse(ServerLevel level, Entity warden, Vec3 at, double radius) {
        send(level, at, FAR_RANGE, AncientWardenFxPayload.KIND_DARK_PULSE, at, Vec3.ZERO, (float) radius, 0.0F, warden.getId(), -1);
    }

    /** Sends one effect payload of the given kind to every player within {@code range} of {@code at}. */
    private static void send(ServerLevel level, Vec3 at, double range, int kind, Vec3 a, Vec3 b, float f1, float f2,
            int id, int other) {
        // Every player within range of at gets the packet; null is passed as the excluded player,
        // so no nearby player is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, range,
                new AncientWardenFxPayload(kind, a, b, f1, f2, id, other));
    }
}
