package com.welnorex.divinity.item;

import com.welnorex.divinity.entity.AbyssWatcherEntity;
import com.welnorex.divinity.network.StolenGazePayload;
import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Server side of the Stolen Gaze: pushes the Gaze's target to the holder's
 * client, and while the Gaze is held in the Abyss, periodically unfolds
 * {@link AbyssWatcherEntity} watchers near the holder.
 */
@EventBusSubscriber(modid = "divinity")
public final class StolenGazeEvents {

    private StolenGazeEvents() {}

    /** Rides on {@code PlayerPersisted} so the find reward fires exactly once. */
    private static final String TAG_SEEN = "DivinityStolenGazeSeen";

    /** How often the pull is re-pushed to the client, in ticks. */
    private static final int UPDATE_TICKS = 20;

    /** Ticks until the first watcher once the countdown starts. */
    private static final int HUNT_FIRST = 24_000 / 20;
    /** Gap to the next watcher: minimum plus a random spread, in ticks. */
    private static final int HUNT_MIN = 24_000 / 10;
    private static final int HUNT_SPREAD = 24_000 / 10;
    /** No new watcher while this many are alive around the player. */
    private static final int HUNT_CAP = 3;
    /** Radius for counting nearby watchers. */
    private static final double HUNT_AROUND = 40.0D;

    /**
     * Per-player Gaze state, keyed by UUID. An entry appears only once a player first holds the
     * Gaze. It is dropped on logout and cleared when the server stops, so nothing carries across
     * sessions.
     */
    private static final Map<UUID, Holder> HOLDERS = new ConcurrentHashMap<>();

    /**
     * Lives as long as its map entry. Putting the Gaze away keeps it, so a hunt countdown resumes
     * where it stopped when the Gaze is taken up again.
     */
    private static final class Holder {
        /** Whether this player still carries the Gaze, last we checked. */
        boolean held;
        /**
         * What the client was last told: whether it has a target, and which one.
         */
        boolean sentHas;
        Vec3 sent = Vec3.ZERO;
        long sentAt = Long.MIN_VALUE;
        /** Ticks until the next watcher; negative while the countdown has not started. */
        int huntIn = -1;
    }

    /** Whether this player carries the Gaze, either hand. */
    public static boolean isHolding(Player player) {
        return player.getMainHandItem().is(ModItems.STOLEN_GAZE.get())
                || player.getOffhandItem().is(ModItems.STOLEN_GAZE.get());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        UUID id = player.getUUID();
        Holder h = HOLDERS.get(id);

        // A dead holder counts as not holding. A player who never held the Gaze gets no entry
        // here.
        if (!isHolding(player) || !player.isAlive()) {
            // Dropped or stowed: silence the compass and mark the Gaze as not held.
            if (h != null) {
                // Only an earlier "has target" push needs clearing; otherwise the client already
                // shows nothing.
                if (h.sentHas) {
                    PacketDistributor.sendToPlayer(player,
                            new StolenGazePayload(false, 0, 0, 0));
                    h.sentHas = false;
                }
                h.held = false;
            }
            return;
        }
        if (h == null) {
            h = new Holder();
            HOLDERS.put(id, h);
        }

        // Freshly taken up: play the one-time find chord. Checked before the
        // turn, so the pickup itself does not read as a turn.
        boolean justTaken = !h.held;
        if (justTaken) {
            h.held = true;
            firstGaze(player);
        }
        ServerLevel level = player.serverLevel();
        long now = level.getGameTime();

        Vec3 target = StolenGazeItem.target(player);
        // A change is the target appearing or vanishing, or moving more than half a block (0.25 is
        // 0.5 squared), so tiny drift does not count as a turn.
        boolean changed = (target == null) != !h.sentHas
                || (target != null && target.distanceToSqr(h.sent) > 0.25D);
        // `!justTaken`: the pickup itself stays silent, every real turn after is heard.
        if (changed && !justTaken && target != null) {
            // When both hands hold a Gaze, the main-hand one is used.
            ItemStack gaze = player.getMainHandItem().is(ModItems.STOLEN_GAZE.get())
                    ? player.getMainHandItem() : player.getOffhandItem();
            CompassSignal.turned(player, gaze, 15255146);
        }
        // Pushes at least every 20 ticks even without a change. `now < h.sentAt` forces a push if
        // the game clock reads lower than at the last send.
        if (changed || now - h.sentAt >= UPDATE_TICKS || now < h.sentAt) {
            if (target != null) {
                PacketDistributor.sendToPlayer(player,
                        new StolenGazePayload(true, target.x, target.y, target.z));
                h.sent = target;
            } else {
                PacketDistributor.sendToPlayer(player,
                        new StolenGazePayload(false, 0, 0, 0));
            }
            h.sentHas = target != null;
            h.sentAt = now;
        }

        // The hunt is checked once a second.
        if (player.tickCount % UPDATE_TICKS == 0) hunt(level, player, h);
    }

    /**
     * Counts down to the next watcher near the holder; only in the Abyss, not
     * on Peaceful, and only for players in survival.
     */
    private static void hunt(ServerLevel level, ServerPlayer player, Holder h) {
        if (!level.dimension().equals(AbyssDimensions.THE_ABYSS)
                || level.getDifficulty() == Difficulty.PEACEFUL
                || !player.gameMode.isSurvival()) return;
        // HUNT_FIRST is 1200 ticks, so the first watcher comes one minute after the countdown
        // starts.
        if (h.huntIn < 0) h.huntIn = HUNT_FIRST;
        h.huntIn -= UPDATE_TICKS;
        if (h.huntIn > 0) return;
        // Enough watchers around this player already.
        int around = level.getEntitiesOfClass(AbyssWatcherEntity.class,
                player.getBoundingBox().inflate(HUNT_AROUND),
                LivingEntity::isAlive).size();
        if (around >= HUNT_CAP) {
            // a short pause rather than forgetting the charge outright
            h.huntIn = 30 * UPDATE_TICKS;
            return;
        }
        // If no watcher could be placed, retry soon.
        AbyssWatcherEntity watcher = AbyssWatcherEntity.unfoldNear(level, player, 10.0, 18.0);
        // After a placed watcher the gap is 2400 plus 0..2399 ticks. A failed placement retries
        // after 200 ticks.
        h.huntIn = watcher != null ? HUNT_MIN + level.random.nextInt(HUNT_SPREAD) : 10 * UPDATE_TICKS;
    }

    /** Plays the find's chord and marks it, once per player. */
    private static void firstGaze(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Write the compound back so a compound that was missing and freshly made is kept.
        CompoundTag persisted = data.getCompound("PlayerPersisted");
        if (persisted.getBoolean(TAG_SEEN)) return;
        persisted.putBoolean(TAG_SEEN, true);
        data.put("PlayerPersisted", persisted);
        player.playNotifySound(SoundEvents.AMETHYST_BLOCK_RESONATE, SoundSource.PLAYERS, 1.0F, 0.5F);
        player.playNotifySound(SoundEvents.SOUL_ESCAPE.value(), SoundSource.PLAYERS, 1.0F, 0.5F);
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // The hunt timer is per session.
        HOLDERS.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        HOLDERS.clear();
    }
}
