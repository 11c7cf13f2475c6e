/*
 * Builds VoidGuardianFxPayload messages for the guardian fight's visuals and sends them to every
 * player within a radius of a chosen point. Each public method picks a payload kind, an origin,
 * and a radius: NEAR_RANGE (96 blocks) for local effects and FAR_RANGE (160) for arena-wide ones.
 * It then packs its arguments into the payload's fixed slots: a start and end vector, two floats,
 * a guardian entity id and a second id. Every method funnels into send. The class holds only
 * constants, so the methods share no state and can be called in any order, given a ServerLevel.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.network.VoidGuardianFxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Visual effects of the Guardian of the Void, sent to nearby players as
 * {@link VoidGuardianFxPayload}s.
 */
public final class VoidGuardianFx {

    /** Broadcast radius for local effects. */
    private static final double NEAR_RANGE = 96.0;
    /** Broadcast radius for arena-wide effects. */
    private static final double FAR_RANGE = 160.0;

    /**
     * Only static methods are offered; the private constructor keeps the class from being
     * instantiated.
     */
    private VoidGuardianFx() {}

    /**
     * Centred on the destination, so players near where the guardian lands receive it even if they
     * were out of range of the start point.
     */
    public static void blink(ServerLevel level, VoidGuardianEntity guardian, Vec3 from, Vec3 to) {
        send(level, to, NEAR_RANGE, VoidGuardianFxPayload.KIND_BLINK,
                from, to, 0, 0, guardian.getId(), -1);
    }

    /**
     * The guardian's position serves as both origin and start vector, and the int tick count is
     * widened into the first float slot; ints up to 16,777,216 convert exactly.
     */
    public static void strikeCharge(ServerLevel level, VoidGuardianEntity guardian, int ticks) {
        send(level, guardian.position(), NEAR_RANGE, VoidGuardianFxPayload.KIND_STRIKE_CHARGE,
                guardian.position(), Vec3.ZERO, ticks, 0, guardian.getId(), -1);
    }

    public static void strikeDash(ServerLevel level, VoidGuardianEntity guardian,
                                  Vec3 from, Vec3 to, int ticks) {
        // Centred on the dash's start rather than its end, unlike blink.
        send(level, from, NEAR_RANGE, VoidGuardianFxPayload.KIND_STRIKE_DASH,
                from, to, ticks, 0, guardian.getId(), -1);
    }

    /**
     * No guardian is passed, so the entity slot holds -1 like every other empty id slot in this
     * class.
     */
    public static void strikeHit(ServerLevel level, Vec3 at, Vec3 toward) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_STRIKE_HIT,
                at, toward, 0, 0, -1, -1);
    }

    /**
     * The lane id rides in the second float slot, and targetId fills the last slot. Apart from
     * tetherSnap, this is the only method that passes a second entity id.
     */
    public static void lanceSummon(ServerLevel level, VoidGuardianEntity guardian, int lanceId,
                                   Vec3 at, int lifeTicks, int targetId) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_LANCE_SUMMON,
                at, Vec3.ZERO, lifeTicks, lanceId, guardian.getId(), targetId);
    }

    /**
     * Uses the same slot for lanceId as lanceSummon, so fire and impact messages carry the id the
     * summon message introduced.
     */
    public static void lanceFire(ServerLevel level, int lanceId, Vec3 at, Vec3 dir, int ticks) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_LANCE_FIRE,
                at, dir, ticks, lanceId, -1, -1);
    }

    /**
     * The boolean is encoded as a float: connected becomes 1, a miss becomes 0.
     */
    public static void lanceImpact(ServerLevel level, int lanceId, Vec3 at, Vec3 dir, boolean connected) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_LANCE_IMPACT,
                at, dir, connected ? 1 : 0, lanceId, -1, -1);
    }

    /**
     * Radius goes in the first float slot and the windup length in the second; exileFizzle reuses
     * the first slot for its radius but sends 0 in the second.
     */
    public static void exileMark(ServerLevel level, VoidGuardianEntity guardian,
                                 Vec3 at, float radius, int windupTicks) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_EXILE_MARK,
                at, Vec3.ZERO, radius, windupTicks, guardian.getId(), -1);
    }

    public static void exileBanish(ServerLevel level, Vec3 from, Vec3 to) {
        send(level, from, NEAR_RANGE, VoidGuardianFxPayload.KIND_EXILE_BANISH,
                from, to, 0, 0, -1, -1);
    }

    public static void exileFizzle(ServerLevel level, Vec3 at, float radius) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_EXILE_FIZZLE,
                at, Vec3.ZERO, radius, 0, -1, -1);
    }

    /**
     * Uses FAR_RANGE, unlike sealReject, which reaches only NEAR_RANGE.
     */
    public static void seal(ServerLevel level, VoidGuardianEntity guardian,
                            Vec3 anchor, float radius, int ticks) {
        send(level, anchor, FAR_RANGE, VoidGuardianFxPayload.KIND_SEAL,
                anchor, Vec3.ZERO, radius, ticks, guardian.getId(), -1);
    }

    public static void sanctuary(ServerLevel level, Vec3 spot, float radius, int durationTicks) {
        send(level, spot, FAR_RANGE, VoidGuardianFxPayload.KIND_SANCTUARY,
                spot, Vec3.ZERO, radius, durationTicks, -1, -1);
    }

    /**
     * A point-only notice: both float slots are 0 and no entity is attached.
     */
    public static void sanctuaryShelter(ServerLevel level, Vec3 notice) {
        send(level, notice, NEAR_RANGE, VoidGuardianFxPayload.KIND_SHELTER,
                notice, Vec3.ZERO, 0, 0, -1, -1);
    }

    public static void novaCharge(ServerLevel level, VoidGuardianEntity guardian, int ticks) {
        send(level, guardian.position(), NEAR_RANGE, VoidGuardianFxPayload.KIND_NOVA_CHARGE,
                guardian.position(), Vec3.ZERO, ticks, 0, guardian.getId(), -1);
    }

    /**
     * Sends 0 in the second float slot, so it matches the overload below called with targetScale
     * 0.
     */
    public static void neantCharge(ServerLevel level, VoidGuardianEntity guardian, Vec3 anchor, int ticks) {
        send(level, anchor, FAR_RANGE, VoidGuardianFxPayload.KIND_NEANT_CHARGE,
                anchor, Vec3.ZERO, ticks, 0, guardian.getId(), -1);
    }

    public static void neantCharge(ServerLevel level, VoidGuardianEntity guardian, Vec3 anchor,
                                   int ticks, float targetScale) {
        send(level, anchor, FAR_RANGE, VoidGuardianFxPayload.KIND_NEANT_CHARGE,
                anchor, Vec3.ZERO, ticks, targetScale, guardian.getId(), -1);
    }

    /**
     * nova and neant share one slot layout (max radius, then speed) and differ only in the kind
     * value.
     */
    public static void nova(ServerLevel level, Vec3 anchor, float maxRadius, float speed) {
        send(level, anchor, FAR_RANGE, VoidGuardianFxPayload.KIND_NOVA,
                anchor, Vec3.ZERO, maxRadius, speed, -1, -1);
    }

    public static void neant(ServerLevel level, Vec3 anchor, float maxRadius, float speed) {
        send(level, anchor, FAR_RANGE, VoidGuardianFxPayload.KIND_NEANT,
                anchor, Vec3.ZERO, maxRadius, speed, -1, -1);
    }

    public static void deflect(ServerLevel level, Vec3 at, Vec3 attackerPos) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_DEFLECT,
                at, attackerPos, 0, 0, -1, -1);
    }

    /**
     * Local stun burst at the chest point, tied to the guardian's id; awaken uses the same layout
     * but reaches FAR_RANGE.
     */
    public static void stun(ServerLevel level, VoidGuardianEntity guardian, Vec3 chest) {
        send(level, chest, NEAR_RANGE, VoidGuardianFxPayload.KIND_STUN,
                chest, Vec3.ZERO, 0, 0, guardian.getId(), -1);
    }

    public static void awaken(ServerLevel level, VoidGuardianEntity guardian, Vec3 chest) {
        send(level, chest, FAR_RANGE, VoidGuardianFxPayload.KIND_AWAKEN,
                chest, Vec3.ZERO, 0, 0, guardian.getId(), -1);
    }

    /**
     * The new phase number is sent as a float in the first slot.
     */
    public static void phase(ServerLevel level, VoidGuardianEntity guardian, int newPhase) {
        send(level, guardian.position(), FAR_RANGE, VoidGuardianFxPayload.KIND_PHASE,
                guardian.position(), Vec3.ZERO, newPhase, 0, guardian.getId(), -1);
    }

    /**
     * decade is widened into the first float slot and the yaw in degrees fills the second; no
     * entity id is sent, so the guardian need not still exist.
     */
    public static void death(ServerLevel level, Vec3 chest, int decade, float yawDeg) {
        send(level, chest, FAR_RANGE, VoidGuardianFxPayload.KIND_DEATH,
                chest, Vec3.ZERO, decade, yawDeg, -1, -1);
    }

    public static void sealReject(ServerLevel level, Vec3 at) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_SEAL_REJECT,
                at, Vec3.ZERO, 0, 0, -1, -1);
    }

    /**
     * Arena-wide, whereas the sealReject call above reaches only nearby players.
     */
    public static void sealBreak(ServerLevel level, Vec3 at) {
        send(level, at, FAR_RANGE, VoidGuardianFxPayload.KIND_SEAL_BREAK,
                at, Vec3.ZERO, 0, 0, -1, -1);
    }

    /**
     * aegisDrop and aegisReform share one layout and differ only in kind.
     */
    public static void aegisDrop(ServerLevel level, VoidGuardianEntity guardian, Vec3 chest) {
        send(level, chest, NEAR_RANGE, VoidGuardianFxPayload.KIND_AEGIS_DROP,
                chest, Vec3.ZERO, 0, 0, guardian.getId(), -1);
    }

    public static void aegisReform(ServerLevel level, VoidGuardianEntity guardian, Vec3 chest) {
        send(level, chest, NEAR_RANGE, VoidGuardianFxPayload.KIND_AEGIS_REFORM,
                chest, Vec3.ZERO, 0, 0, guardian.getId(), -1);
    }

    /**
     * The reflection's index goes in the second float slot and the line vector in the end slot.
     */
    public static void reflection(ServerLevel level, VoidGuardianEntity guardian, int index,
                                  Vec3 at, Vec3 line, int lineTicks) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_REFLECTION,
                at, line, lineTicks, index, guardian.getId(), -1);
    }

    public static void constellation(ServerLevel level, VoidGuardianEntity guardian, Vec3 center,
                                     int holds, int variant) {
        send(level, center, FAR_RANGE, VoidGuardianFxPayload.KIND_CONSTELLATION,
                center, Vec3.ZERO, holds, variant, guardian.getId(), -1);
    }

    /**
     * closed is encoded as 1 or 0 in the first float slot, as in lanceImpact.
     */
    public static void constellationHit(ServerLevel level, Vec3 at, boolean closed) {
        send(level, at, NEAR_RANGE, VoidGuardianFxPayload.KIND_CONSTELLATION_HIT,
                at, Vec3.ZERO, closed ? 1 : 0, 0, -1, -1);
    }

    /**
     * Second float is the safe-lane delay here, while horizonAir below carries a frame delay in
     * the same slot.
     */
    public static void horizon(ServerLevel level, VoidGuardianEntity guardian, Vec3 center,
                               int rings, int safeLaneDelay) {
        send(level, center, FAR_RANGE, VoidGuardianFxPayload.KIND_HORIZON,
                center, Vec3.ZERO, rings, safeLaneDelay, guardian.getId(), -1);
    }

    public static void horizonAir(ServerLevel level, VoidGuardianEntity guardian, Vec3 center,
                                  int rings, int delayFrames) {
        send(level, center, FAR_RANGE, VoidGuardianFxPayload.KIND_HORIZON_AIR,
                center, Vec3.ZERO, rings, delayFrames, guardian.getId(), -1);
    }

    /**
     * The duration is sent in frames rather than ticks, unlike sanctuary.
     */
    public static void sanctuaryAir(ServerLevel level, Vec3 spot, float radius, int durationFrames) {
        send(level, spot, FAR_RANGE, VoidGuardianFxPayload.KIND_SANCTUARY_AIR,
                spot, Vec3.ZERO, radius, durationFrames, -1, -1);
    }

    public static void riposte(ServerLevel level, VoidGuardianEntity guardian,
                               Vec3 chest, int cleaveTicks) {
        send(level, chest, NEAR_RANGE, VoidGuardianFxPayload.KIND_RIPOSTE,
                chest, Vec3.ZERO, cleaveTicks, 0, guardian.getId(), -1);
    }

    /**
     * Centred on the viewpoint, which is also the start vector; the intro length is sent as a
     * float.
     */
    public static void arrive(ServerLevel level, VoidGuardianEntity guardian, Vec3 viewpoint, int introTicks) {
        send(level, viewpoint, FAR_RANGE, VoidGuardianFxPayload.KIND_ARRIVE,
                viewpoint, Vec3.ZERO, introTicks, 0, guardian.getId(), -1);
    }

    public static void dissolve(ServerLevel level, VoidGuardianEntity guardian, Vec3 viewpoint, int flightTicks) {
        send(level, viewpoint, FAR_RANGE, VoidGuardianFxPayload.KIND_DISSOLVE,
                viewpoint, Vec3.ZERO, flightTicks, 0, guardian.getId(), -1);
    }

    /**
     * Both id slots are used: the guardian's id and bossId.
     */
    public static void tetherSnap(ServerLevel level, VoidGuardianEntity guardian,
                                  Vec3 hand, Vec3 chest, int bossId) {
        // Origin is the midpoint of hand and chest: for hand (0, 64, 0) and chest (10, 70, 4) it
        // is (5, 67, 2), so players near either end within FAR_RANGE are reached.
        Vec3 viewpoint = hand.add(chest).scale(0.5);
        send(level, viewpoint, FAR_RANGE, VoidGuardianFxPayload.KIND_TETHER_SNAP,
                hand, chest, 0, 0, guardian.getId(), bossId);
    }

    /** {@code type} selects the client-side effect; the remaining values are its parameters. */
    private static void send(ServerLevel level, Vec3 at, double range, int type, Vec3 start, Vec3 end,
                             float f1, float f2, int entity, int target) {
        // Passing null as the excluded player means no player within range of the point in this
        // level is skipped.
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, range,
                new VoidGuardianFxPayload(type, start, end, f1, f2, entity, target));
    }
}
