package com.welnorex.divinity.client;

import com.welnorex.divinity.network.StolenGazePayload;

import java.lang.ref.WeakReference;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side cache of the Stolen Gaze's target (see {@link StolenGazePayload}).
 * The renderer reads it to turn the eye toward the target. A sample counts only
 * while the level it arrived in is still current, and only for a short while,
 * aged by that level's game time.
 */
public final class StolenGazeClient {
    /** Ticks after which a sample stops counting. */
    private static final int FORGET_TICKS = 60;

    /**
     * Holds one shared sample; each payload overwrites all of these fields.
     */
    private static boolean has;
    private static double x, y, z;
    private static long receivedAt;
    private static WeakReference<ClientLevel> level = new WeakReference<>(null);

    private StolenGazeClient() {}

    public static void handle(StolenGazePayload payload) {
        Minecraft mc = Minecraft.getInstance();
        has = payload.has();
        x = payload.x();
        y = payload.y();
        z = payload.z();
        // Held weakly so an old level is not kept alive after a switch. target() compares levels
        // by identity.
        level = new WeakReference<>(mc.level);
        receivedAt = mc.level != null ? mc.level.getGameTime() : 0;
    }

    /** The target, or {@code null} when none was received recently in the current level. */
    @Nullable
    public static Vec3 target() {
        ClientLevel current = Minecraft.getInstance().level;
        if (!has || current == null || current != level.get()) return null;

        long age = current.getGameTime() - receivedAt;
        // A negative age means game time went backwards since the sample, so the sample counts as
        // stale. 60 ticks is three seconds at 20 ticks per second.
        if (age < 0 || age > FORGET_TICKS) return null;
        return new Vec3(x, y, z);
    }
}
