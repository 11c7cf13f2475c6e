package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.behemoth.BehemothWave;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The behemoth's shock waves, client side.
 * <p>
 * Each wave is known only by its kind, origin and start tick. The expanding
 * front is computed here every tick against wherever the local player stands,
 * and the player (or the mount they ride) is pushed once when it reaches them.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class BehemothWaveClient {

    /** A front already this far past the player when first noticed pushes nothing. */
    private static final double TOO_LATE = 1500.0;

    private static final class Wave {
        /** 0 = cry, 1 = step, 2 = stomp, 3 = fall. */
        final int kind;
        final double x;
        final double y;
        final double z;
        final long start;
        boolean arrived;

        Wave(int kind, double x, double y, double z, long start) {
            this.kind = kind;
            this.x = x;
            this.y = y;
            this.z = z;
            this.start = start;
        }
    }

    private static final List<Wave> WAVES = new ArrayList<>();
    /**
     * Weakly held, so the wave list never keeps an unloaded level alive.
     */
    private static WeakReference<ClientLevel> wavesIn = new WeakReference<>(null);

    private BehemothWaveClient() {
    }

    static void cry(ClientLevel level, long start, double x, double y, double z) {
        add(level, new Wave(BehemothWave.CRY, x, y, z, start));
    }

    static void step(ClientLevel level, long start, double x, double y, double z) {
        add(level, new Wave(BehemothWave.STEP, x, y, z, start));
    }

    static void stomp(ClientLevel level, long start, double x, double y, double z) {
        add(level, new Wave(BehemothWave.STOMP, x, y, z, start));
    }

    static void fall(ClientLevel level, long start, double x, double y, double z) {
        add(level, new Wave(BehemothWave.FALL, x, y, z, start));
    }

    private static void add(ClientLevel level, Wave wave) {
        // Waves from another level are dropped before the new one is stored.
        if (wavesIn.get() != level) {
            WAVES.clear();
            wavesIn = new WeakReference<>(level);
        }
        WAVES.add(wave);
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || wavesIn.get() != level) {
            WAVES.clear();
            return;
        }
        LocalPlayer player = minecraft.player;
        // While paused, waves are neither pushed nor removed.
        if (WAVES.isEmpty() || minecraft.isPaused() || player == null) {
            return;
        }
        long now = level.getGameTime();
        Iterator<Wave> iterator = WAVES.iterator();
        while (iterator.hasNext()) {
            Wave wave = iterator.next();
            // The front comes from elapsed ticks, and the distance is horizontal only.
            double front = BehemothWave.front(now - wave.start);
            // A riding player is moved through the root of their mount stack.
            Entity moved = player.getRootVehicle();
            double dx = moved.getX() - wave.x;
            double dz = moved.getZ() - wave.z;
            double d = Math.sqrt(dx * dx + dz * dz);
            // Marked arrived even when no push follows, so each wave reaches the player at most
            // once.
            if (!wave.arrived && front >= d) {
                wave.arrived = true;
                // E.g. a front already 2000 blocks past the player when first seen pushes nothing.
                if (front - d <= TOO_LATE) {
                    carry(level, player, moved, wave, dx, dz, d);
                }
            }
            // Gone once it has run its full range and can no longer arrive.
            if (front > BehemothWave.runs(wave.kind) && (wave.arrived || d > BehemothWave.runs(wave.kind))) {
                iterator.remove();
            }
        }
    }

    private static void carry(ClientLevel level, LocalPlayer player, Entity moved, Wave wave,
                              double dx, double dz, double d) {
        // Only waves on the player's own layer push.
        if (player.isSpectator() || !AbyssDimensions.sameLayer(level, player.getY(), wave.y)) {
            return;
        }
        // No push while the behemoth is carrying the player.
        if (BehemothClient.carrying()) {
            return;
        }
        // Only push what this client moves.
        if (moved != player && !moved.isControlledByLocalInstance()) {
            return;
        }
        double out = BehemothWave.thrown(wave.kind, d);
        // Very close to the origin there is no direction to push along, and dividing by d would
        // blow up.
        if (out <= 0 || d < 1.0E-3) {
            return;
        }
        // Horizontal push runs straight away from the origin, scaled by out.
        moved.push(dx / d * out, BehemothWave.lifted(wave.kind, d), dz / d * out);
    }

}
