package com.welnorex.divinity.client;

import com.welnorex.divinity.entity.archetype.ArchetypeSpider;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Client-side drag on a flying player held by an {@link ArchetypeSpider}'s thread.
 *
 * <p>Runs at {@link PlayerTickEvent.Pre} for the local player while flying or fall-flying. Above
 * {@link #FREE} blocks/tick of horizontal speed, each tick keeps at most 93% of that speed, never
 * taking it below {@link #FREE}. Vertical motion is left alone.</p>
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ArchetypeThreadClient {

    private ArchetypeThreadClient() {}

    /**
     * Horizontal speed (blocks/tick) a flying player keeps for free; at or below it the thread
     * changes nothing.
     */
    private static final double FREE = 0.25;

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Pre event) {
        // Only the local player's own tick is touched, and only while it flies or fall-flies;
        // remote players and walking players pass through unchanged.
        if (!(event.getEntity() instanceof LocalPlayer player)
                || player != Minecraft.getInstance().player
                || !(player.getAbilities().flying || player.isFallFlying())) {
            return;
        }
        Vec3 v = player.getDeltaMovement();
        // Horizontal speed only; v.y plays no part in the threshold or the drag.
        double h = Math.sqrt(v.x * v.x + v.z * v.z);
        // At or below the free threshold the rope owns nothing; above it the thread drags the
        // player back toward that speed, at most 7% a tick.
        if (h <= FREE || !held(player)) return;

        // The larger factor wins, so one tick never drops speed below FREE. At h = 1.0 the scale
        // is 0.93; at h = 0.26 it is about 0.96, landing exactly on 0.25.
        double scale = Math.max(FREE / h, 0.93);
        player.setDeltaMovement(v.x * scale, v.y, v.z * scale);
    }

    /** Is this player held by the thread of a living spider nearby? */
    private static boolean held(LocalPlayer player) {
        // The box is the player's bounds grown 22 blocks each way, so a spider farther out never
        // counts as holding the player.
        double LEASH = 22.0; // search radius around the player
        for (ArchetypeSpider spider : player.level().getEntitiesOfClass(ArchetypeSpider.class,
                player.getBoundingBox().inflate(LEASH))) {
            if (spider.isAlive() && spider.tethered() == player) return true;
        }
        return false;
    }
}
