package com.welnorex.divinity.entity;

import com.welnorex.divinity.compat.sable.SableCompat;
import com.welnorex.divinity.network.AncientCreeperFxPayload;

import java.util.Arrays;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fire-and-forget server → client effects for the ancient giant creepers.
 *
 * <p>Each effect is carried by one packet to only the players near it and drawn on the client.
 */
public final class AncientCreeperFx {

    /** Range at which ordinary effects are sent. */
    private static final double NEAR_RANGE = 192.0;
    /** Range for long-range effects (the final breath). */
    private static final double FAR_RANGE = 512.0;
    /** Range for the Great Cataclysm. */
    private static final double GREAT_RANGE = 1024.0;
    /** Distance from the detonation point at which {@link #lift} samples the ground. */
    private static final double LIFT_RING = 8.0;
    /** Deepest drop {@link #lift} looks for. */
    private static final double LIFT_MOST = 256.0;

    private AncientCreeperFx() {}

    public static void blast(ServerLevel level, Vec3 at, float size) {
        // The leading number picks the effect on the client and must match what the client's
        // payload reader expects for it.
        send(level, at, NEAR_RANGE, new AncientCreeperFxPayload(
                AncientCreeperFxPayload.KIND_BLAST, at, Vec3.ZERO, size, 0f));
    }

    /** A shell effect from {@code from} to {@code to}, lasting {@code ticks}, of size {@code size}. */
    public static void shell(ServerLevel level, Vec3 from, Vec3 to, int ticks, float size) {
        send(level, from, NEAR_RANGE, new AncientCreeperFxPayload(
                AncientCreeperFxPayload.KIND_SHELL, from, to, size, ticks));
    }

    /** A ring effect at {@code at} of {@code radius}, growing at {@code speed}. */
    public static void ring(ServerLevel level, Vec3 at, float radius, float speed) {
        send(level, at, NEAR_RANGE, new AncientCreeperFxPayload(
                AncientCreeperFxPayload.KIND_RING, at, Vec3.ZERO, radius, speed));
    }

    /** The final breath effect, lasting {@code ticks}. */
    public static void finalBreath(ServerLevel level, Vec3 at, int ticks) {
        send(level, at, FAR_RANGE, new AncientCreeperFxPayload(
                AncientCreeperFxPayload.KIND_FINAL_BREATH, at, Vec3.ZERO, 1f, ticks));
    }

    /**
     * A launch shockwave effect. {@code form} selects its shape; {@code yaw} orients it.
     * Sent to players within the normal range plus its radius.
     */
    public static void shockwave(ServerLevel level, Vec3 at, float radius, float speed,
                                 float strength, int form, float yaw) {
        // The range is widened by the radius so players near the wave's outer edge still receive
        // it.
        send(level, at, NEAR_RANGE + radius, new AncientCreeperFxPayload(
                AncientCreeperFxPayload.KIND_SHOCKWAVE, at, new Vec3(strength, form, yaw), radius, speed));
    }

    /** A fireball's flash and fire bloom. */
    public static void fireBlast(ServerLevel level, Vec3 at, float size) {
        send(level, at, NEAR_RANGE, new AncientCreeperFxPayload(
                AncientCreeperFxPayload.KIND_FIRE_BLAST, at, Vec3.ZERO, size, 0f));
    }

    /**
     * The Great Cataclysm's detonation, carrying the ground drop measured by {@link #lift}.
     */
    public static void greatCataclysm(ServerLevel level, Vec3 ground, float scale, float crater,
                                      float lethal, float reach) {
        send(level, ground, GREAT_RANGE, new AncientCreeperFxPayload(
                AncientCreeperFxPayload.KIND_GREAT_CATACLYSM, ground,
                new Vec3(lethal, reach, lift(level, ground)), scale, crater));
    }

    /**
     * How far the ground drops below {@code at}, sampled on eight bearings around it.
     *
     * <p>The drops are sorted and the third-smallest is taken, so a single bearing that
     * catches a tree or falls into a hole doesn't decide the result.
     */
    public static double lift(ServerLevel level, Vec3 at) {
        double[] drop = new double[8];
        for (int i = 0; i < drop.length; i++) {
            double bearing = (Math.PI * 2.0) * i / drop.length;
            // Samples start 1 block above at, 8 blocks out, on bearings 45° apart.
            Vec3 from = new Vec3(at.x + Math.cos(bearing) * LIFT_RING, at.y + 1.0, at.z + Math.sin(bearing) * LIFT_RING);
            BlockHitResult hit = SableCompat.clip(level, new ClipContext(
                    from, from.subtract(0, LIFT_MOST, 0), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.ANY, CollisionContext.empty()));
            // A miss counts as LIFT_MOST. Ground above at.y counts as 0, not negative.
            drop[i] = hit.getType() == HitResult.Type.MISS ? LIFT_MOST : Math.max(0, at.y - hit.getLocation().y);
        }
        Arrays.sort(drop);
        // This is index 2 of 8 after an ascending sort. For example, drops {0,0,1,2,3,3,4,256}
        // give 1.
        return drop[drop.length / 4];
    }

    private static void send(ServerLevel level, Vec3 at, double range, AncientCreeperFxPayload packet) {
        // No player is excluded; everyone within range gets the packet.
        PacketDistributor.sendToPlayersNear(
                level, null, at.x, at.y, at.z, range, packet);
    }
}
