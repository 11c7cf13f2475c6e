/*
 * Sends the Ancient Giant Golem's visual effects from the server to nearby players. Each public
 * method builds one AncientGolemFxPayload through send, which delivers it within the chosen range
 * of a point. Charge, tether, hold and roar effects are centred on the golem's position at send
 * time and carry its entity id. Impact, slam, sweep and break-free effects sit at a given point
 * with id -1. Each method decides what the payload's floats and ids mean for its kind.
 */
package com.welnorex.divinity.entity;

import com.welnorex.divinity.network.AncientGolemFxPayload;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server-side dispatcher for the Ancient Giant Golem's field effects. Every
 * method sends one {@link AncientGolemFxPayload} to the players near the effect
 * site, within {@link #NEAR_RANGE} or the wider {@link #FAR_RANGE}.
 */
public final class AncientGolemFx {
    /** Close-range effects. */
    private static final double NEAR_RANGE = 128.0;
    /** Effects meant to be seen from further away. */
    private static final double FAR_RANGE = 220.0;

    private AncientGolemFx() {
    }

    /**
     * The charge is placed at the golem's position when sent, with ticks in the first float and
     * the golem's id as the first entity id.
     */
    public static void punchCharge(ServerLevel level, AncientGiantIronGolemEntity golem, int ticks) {
        send(level, golem.position(), NEAR_RANGE, AncientGolemFxPayload.KIND_PUNCH_CHARGE,
                golem.position(), Vec3.ZERO, ticks, 0f, golem.getId(), -1);
    }

    /** Punch from {@code fist} toward {@code end} with the given {@code speed} and {@code radius}. */
    public static void punch(ServerLevel level, AncientGiantIronGolemEntity golem, Vec3 fist, Vec3 end, float speed, float radius) {
        send(level, fist, FAR_RANGE, AncientGolemFxPayload.KIND_PUNCH,
                fist, end, speed, radius, golem.getId(), -1);
    }

    public static void clapCharge(ServerLevel level, AncientGiantIronGolemEntity golem, int ticks) {
        send(level, golem.position(), NEAR_RANGE, AncientGolemFxPayload.KIND_CLAP_CHARGE,
                golem.position(), Vec3.ZERO, ticks, 0f, golem.getId(), -1);
    }

    public static void clap(ServerLevel level, AncientGiantIronGolemEntity golem, Vec3 at, float radius, float speed) {
        send(level, at, FAR_RANGE, AncientGolemFxPayload.KIND_CLAP,
                at, Vec3.ZERO, radius, speed, golem.getId(), -1);
    }

    /**
     * Only this effect fills the second entity id: e0 names the golem and e1 the grabbed victim,
     * so both ends of the tether are identified.
     */
    public static void grabTether(ServerLevel level, AncientGiantIronGolemEntity golem, int victimId, int ticks) {
        send(level, golem.position(), NEAR_RANGE, AncientGolemFxPayload.KIND_GRAB_TETHER,
                golem.position(), Vec3.ZERO, ticks, 0f, golem.getId(), victimId);
    }

    public static void grabHold(ServerLevel level, AncientGiantIronGolemEntity golem, int ticks) {
        send(level, golem.position(), NEAR_RANGE, AncientGolemFxPayload.KIND_GRAB_HOLD,
                golem.position(), Vec3.ZERO, ticks, 0f, golem.getId(), -1);
    }

    public static void grabImpact(ServerLevel level, Vec3 at, float radius) {
        send(level, at, FAR_RANGE, AncientGolemFxPayload.KIND_GRAB_IMPACT,
                at, Vec3.ZERO, radius, 0f, -1, -1);
    }

    /**
     * The int ticks widens to a float in the second slot. A float holds whole numbers exactly up
     * to 2^24, so 40 ticks arrives as 40.0.
     */
    public static void slam(ServerLevel level, Vec3 at, float radius, int ticks) {
        send(level, at, FAR_RANGE, AncientGolemFxPayload.KIND_SLAM,
                at, Vec3.ZERO, radius, ticks, -1, -1);
    }

    public static void sweep(ServerLevel level, Vec3 at, float radius) {
        send(level, at, NEAR_RANGE, AncientGolemFxPayload.KIND_SWEEP,
                at, Vec3.ZERO, radius, 0f, -1, -1);
    }

    public static void roar(ServerLevel level, AncientGiantIronGolemEntity golem) {
        send(level, golem.position(), FAR_RANGE, AncientGolemFxPayload.KIND_ROAR,
                golem.position(), Vec3.ZERO, 0f, 0f, golem.getId(), -1);
    }

    public static void breakFree(ServerLevel level, Vec3 at) {
        send(level, at, NEAR_RANGE, AncientGolemFxPayload.KIND_BREAK_FREE,
                at, Vec3.ZERO, 0f, 0f, -1, -1);
    }

    /**
     * Players within range of at receive the packet. Passing null as the excluded player leaves
     * out no one in that range.
     */
    private static void send(ServerLevel level, Vec3 at, double range, int kind,
                             Vec3 a, Vec3 b, float f0, float f1, int e0, int e1) {
        PacketDistributor.sendToPlayersNear(level, null, at.x, at.y, at.z, range,
                new AncientGolemFxPayload(kind, a, b, f0, f1, e0, e1));
    }
}
