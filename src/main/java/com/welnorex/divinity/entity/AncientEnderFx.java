package com.welnorex.divinity.entity;

import com.welnorex.divinity.network.AncientEnderFxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side dispatcher for the Ancient Giant Enderman's field effects. Every
 * method sends one {@link AncientEnderFxPayload} to the players near the effect
 * site. Effects meant to be seen from across the arena use the wider
 * {@link #FAR_RANGE} or {@link #HOLE_RANGE}; close effects use {@link #NEAR_RANGE}.
 */
public final class AncientEnderFx {
    /**
     * Radius in blocks around the send point within which players receive the payload. Most blink,
     * rift, meteor, gravity, lance and shockwave effects use this one.
     */
    private static final double NEAR_RANGE = 160.0;
    private static final double FAR_RANGE = 320.0;
    /**
     * The widest radius. Only the great hole and the colossus death and roar use it.
     */
    private static final double HOLE_RANGE = 480.0;

    private AncientEnderFx() {}

    /** Blink departure at {@code from}, facing {@code yaw}. */
    public static void blinkOut(ServerLevel level, Vec3 from, float yaw) {
        // The kind number and the slot each argument lands in (p0, p1, f0, f1, link) make up the
        // payload's layout. Changing either here changes what the payload carries for that effect.
        // An int such as ticks widens to float exactly only up to 16,777,216. A link of -1 means
        // no entity is attached.
        send(level, from, NEAR_RANGE, AncientEnderFxPayload.KIND_BLINK_OUT, from, Vec3.ZERO, yaw, 0, -1);
    }

    /** Blink destination marker; {@code ticks} = remaining warn duration. */
    public static void blinkMark(ServerLevel level, Vec3 at, int ticks) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_BLINK_MARK, at, Vec3.ZERO, ticks, 0, -1);
    }

    /** Blink arrival; {@code strike} is sent as 1 when a strike follows, else 0. */
    public static void blinkIn(ServerLevel level, Vec3 at, boolean strike) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_BLINK_IN, at, Vec3.ZERO,
                strike ? 1f : 0f, 0, -1);
    }

    /** Void blast of the given {@code size}. */
    public static void voidBlast(ServerLevel level, Vec3 at, float size) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_VOID_BLAST, at, Vec3.ZERO, size, 0, -1);
    }

    /** Rift warning along {@code from -> to}, open for {@code openTicks}, erupting after {@code eruptDelay}. */
    public static void rift(ServerLevel level, Vec3 from, Vec3 to, int openTicks, int eruptDelay) {
        send(level, from, NEAR_RANGE, AncientEnderFxPayload.KIND_RIFT, from, to, openTicks, eruptDelay, -1);
    }

    /** Rift eruption along {@code from -> to}. */
    public static void riftErupt(ServerLevel level, Vec3 from, Vec3 to) {
        send(level, from, NEAR_RANGE, AncientEnderFxPayload.KIND_RIFT_ERUPT, from, to, 0, 0, -1);
    }

    /** Meteor falling from {@code sky} to {@code ground} over {@code ticks}; sent around the ground point. */
    public static void meteor(ServerLevel level, Vec3 sky, Vec3 ground,
                              int ticks, float size) {
        // The range is measured from the ground point, not from the sky point, so players near the
        // impact get the effect even when the sky point is far above them. The sky point still
        // travels in p0.
        send(level, ground, NEAR_RANGE, AncientEnderFxPayload.KIND_METEOR, sky,
                ground, ticks, size, -1);
    }

    /** Dark zone at {@code at} for {@code ticks} with the given {@code strength}. */
    public static void darken(ServerLevel level, Vec3 at, int ticks, float strength) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_DARKEN, at, Vec3.ZERO, ticks, strength, -1);
    }

    /** Gravity lift over {@code radius} for {@code ticks}. */
    public static void gravityLift(ServerLevel level, Vec3 at, float radius, int ticks) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_GRAVITY_LIFT, at, Vec3.ZERO, radius, ticks, -1);
    }

    /** Gravity crush over {@code radius}. */
    public static void gravityCrush(ServerLevel level, Vec3 at, float radius) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_GRAVITY_CRUSH, at, Vec3.ZERO, radius, 0, -1);
    }

    /** Singularity forming at {@code hands}, thrown toward {@code target}. */
    public static void singularityForm(ServerLevel level, Vec3 hands, Vec3 target,
                                       int gatherTicks, int throwTicks) {
        send(level, hands, FAR_RANGE, AncientEnderFxPayload.KIND_SINGULARITY_FORM, hands, target,
                gatherTicks, throwTicks, -1);
    }

    /** Active singularity for {@code ticks} with the given {@code radius}. */
    public static void singularity(ServerLevel level, Vec3 at, int ticks, float radius) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_SINGULARITY, at, Vec3.ZERO, ticks, radius, -1);
    }

    /** Singularity collapse of the given {@code size}. */
    public static void collapse(ServerLevel level, Vec3 at, float size) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_COLLAPSE, at, Vec3.ZERO, size, 0, -1);
    }

    /** Stasis bubble for {@code ticks} with the given {@code radius}. */
    public static void stasis(ServerLevel level, Vec3 at, int ticks, float radius) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_STASIS, at, Vec3.ZERO, ticks, radius, -1);
    }

    /** Stasis ended. */
    public static void stasisEnd(ServerLevel level, Vec3 at) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_STASIS_END, at, Vec3.ZERO, 0, 0, -1);
    }

    /** Lance launched from {@code at} along {@code velocity} after {@code delay}, flying {@code flightTicks}. */
    public static void lance(ServerLevel level, Vec3 at, Vec3 velocity, int delay, int flightTicks) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_LANCE, at, velocity, delay, flightTicks, -1);
    }

    /** Shockwave up to {@code radius} at the given {@code speed}. */
    public static void shockwave(ServerLevel level, Vec3 at, float radius, float speed) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_SHOCKWAVE, at, Vec3.ZERO, radius, speed, -1);
    }

    /** Awakening step {@code phase}. */
    public static void awaken(ServerLevel level, Vec3 at, int phase) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_AWAKEN, at, Vec3.ZERO, phase, 0, -1);
    }

    /** Sky-rift strike of the given {@code size} for {@code ticks}. */
    public static void skyRift(ServerLevel level, Vec3 at, float size, int ticks) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_SKY_RIFT, at, Vec3.ZERO,
                size, ticks, -1);
    }

    /** Portal at {@code at}. */
    public static void portal(ServerLevel level, Vec3 at) {
        send(level, at, NEAR_RANGE, AncientEnderFxPayload.KIND_PORTAL, at, Vec3.ZERO, 0, 0, -1);
    }

    /** Swipe from {@code shoulder}, facing {@code yaw}, on the given {@code side}. */
    public static void swipe(ServerLevel level, Vec3 shoulder, float yaw, float side) {
        send(level, shoulder, NEAR_RANGE, AncientEnderFxPayload.KIND_SWIPE, shoulder, Vec3.ZERO, yaw, side, -1);
    }

    /** Beam from {@code from} to {@code to} for {@code ticks}, linked to the giant. */
    public static void beam(ServerLevel level, int giantId, Vec3 from, Vec3 to, int ticks) {
        send(level, from, NEAR_RANGE, AncientEnderFxPayload.KIND_BEAM, from, to, ticks, 0, giantId);
    }

    /** Dive from {@code from} to {@code to} over {@code ticks}, linked to the giant. */
    public static void dive(ServerLevel level, int giantId, Vec3 from, Vec3 to, int ticks) {
        // Kind numbers are ids, not source order. Dive is 23 and death is 22.
        send(level, from, FAR_RANGE, AncientEnderFxPayload.KIND_DIVE, from, to, ticks, 0, giantId);
    }

    /** Death at {@code at}. */
    public static void death(ServerLevel level, Vec3 at) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_DEATH, at, Vec3.ZERO, 0, 0, -1);
    }

    // --- Colossus -------------------------------------------------

    /** Colossus blink departure at {@code feet}, facing {@code yaw}. */
    public static void colossusBlinkOut(ServerLevel level, int colossusId, Vec3 feet, float yaw) {
        send(level, feet, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_BLINK_OUT, feet, Vec3.ZERO,
                yaw, 0, colossusId);
    }

    /** Colossus blink destination marker; {@code ticks} = remaining warn duration. */
    public static void colossusBlinkMark(ServerLevel level, Vec3 feet, int ticks) {
        send(level, feet, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_BLINK_MARK, feet, Vec3.ZERO, ticks, 0, -1);
    }

    /** Colossus blink arrival; {@code strike} is sent as 1 when a strike follows, else 0. */
    public static void colossusBlinkIn(ServerLevel level, Vec3 chest, boolean strike) {
        send(level, chest, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_BLINK_IN, chest, Vec3.ZERO,
                strike ? 1f : 0f, 0, -1);
    }

    /** Colossus beam from {@code from} to {@code to} for {@code ticks}. */
    public static void colossusBeam(ServerLevel level, int colossusId, Vec3 from, Vec3 to, int ticks) {
        send(level, from, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_BEAM, from, to, ticks, 0, colossusId);
    }

    /** Colossus swipe; {@code reach} travels in the x component of the second vector. */
    public static void colossusSwipe(ServerLevel level, Vec3 shoulder, float yaw, float side, float reach) {
        // The second vector carries only a scalar here. Reach goes in x, and y and z stay zero.
        send(level, shoulder, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_SWIPE, shoulder, new Vec3(reach, 0, 0),
                yaw, side, -1);
    }

    /** Telekinetic hold; {@code seizedId} travels in the x component of the second vector. */
    public static void telekinesis(ServerLevel level, int colossusId, Vec3 at, int seizedId, int ticks) {
        // The seized entity's id goes into a double x component. Any int converts to double
        // exactly.
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_TELEKINESIS, at, new Vec3(seizedId, 0, 0),
                ticks, 0, colossusId);
    }

    /** Clod held by the colossus; {@code blockId} travels in the x component of the second vector. */
    public static void clodHeld(ServerLevel level, int colossusId, Vec3 at,
                                int ticks, float radius, int blockId) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_CLOD_HELD, at, new Vec3(blockId, 0, 0),
                ticks, radius, colossusId);
    }

    /** Clod thrown from {@code from} to {@code to}; {@code blockId} is sent as the link id. */
    public static void clodThrown(ServerLevel level, Vec3 from, Vec3 to, int ticks, float radius, int blockId) {
        // The link slot carries the block id here, not the colossus id that clodHeld sends.
        send(level, from, FAR_RANGE, AncientEnderFxPayload.KIND_CLOD_THROWN, from, to, ticks, radius, blockId);
    }

    /** Great hole gather phase for {@code ticks}. */
    public static void greatHoleGather(ServerLevel level, int colossusId, Vec3 at, int ticks) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_GREAT_HOLE_GATHER, at, Vec3.ZERO, ticks, 0, colossusId);
    }

    /** Great hole active for {@code ticks} with the given {@code pull}. */
    public static void greatHole(ServerLevel level, Vec3 at, int ticks, float pull) {
        send(level, at, HOLE_RANGE, AncientEnderFxPayload.KIND_GREAT_HOLE, at, Vec3.ZERO, ticks, pull, -1);
    }

    /** Great hole implosion with {@code lethal} and {@code reach} ranges. */
    public static void greatHoleImplode(ServerLevel level, Vec3 at, float lethal, float reach) {
        send(level, at, HOLE_RANGE, AncientEnderFxPayload.KIND_GREAT_HOLE_IMPLODE, at, Vec3.ZERO, lethal, reach, -1);
    }

    /** Great hole broken. */
    public static void greatHoleBreak(ServerLevel level, Vec3 at) {
        send(level, at, HOLE_RANGE, AncientEnderFxPayload.KIND_GREAT_HOLE_BREAK, at, Vec3.ZERO, 0, 0, -1);
    }

    /** Colossus dive from {@code from} to {@code to} over {@code ticks}. */
    public static void colossusDive(ServerLevel level, int colossusId, Vec3 from, Vec3 to, int ticks) {
        send(level, from, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_DIVE, from, to, ticks, 0, colossusId);
    }

    /** Colossus scream step {@code phase}. */
    public static void colossusScream(ServerLevel level, Vec3 at, int phase) {
        send(level, at, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_SCREAM, at, Vec3.ZERO, phase, 0, -1);
    }

    /** Colossus death at {@code chest}. */
    public static void colossusDeath(ServerLevel level, int colossusId, Vec3 chest) {
        send(level, chest, HOLE_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_DEATH, chest, Vec3.ZERO, 0, 0, colossusId);
    }

    /** Colossus roar at the chest for {@code radius} blocks. */
    public static void colossusRoar(ServerLevel level, int colossusId, Vec3 chest, float radius) {
        send(level, chest, HOLE_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_ROAR, chest, Vec3.ZERO, radius, 0, colossusId);
    }

    /** Colossus summon at {@code ground} for {@code ticks}. */
    public static void colossusSummon(ServerLevel level, int colossusId, Vec3 ground, int ticks) {
        send(level, ground, FAR_RANGE, AncientEnderFxPayload.KIND_COLOSSUS_SUMMON, ground, Vec3.ZERO, ticks, 0, colossusId);
    }

    private static void send(ServerLevel level, Vec3 around, double range, int kind,
                             Vec3 p0, Vec3 p1, float f0, float f1, int link) {
        // A null excluded player means every player within range receives the payload.
        PacketDistributor.sendToPlayersNear(level, null, around.x, around.y, around.z, range,
                new AncientEnderFxPayload(kind, p0, p1, f0, f1, link));
    }
}
