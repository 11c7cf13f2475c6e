package com.welnorex.divinity.entity;

import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.network.PanoptesVisionPayload;
import com.welnorex.divinity.worldgen.AbyssDimensions;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The mark a Panoptes eye leaves on a player.
 *
 * <p>The mark lives in the player's persistent data and records the eye and
 * the marking tower's position and dimension. Marking sends a
 * {@link PanoptesVisionPayload} to the player. While marked in the Abyss,
 * outside peaceful difficulty, a Watcher unfolds near the player every so
 * often, unless enough Watchers are already around.</p>
 *
 * <p>The mark fades when the player leaves the tower's dimension or range, or
 * when the eye is seen dead in a loaded chunk. Creative, spectator and
 * true-deity players are not hunted.</p>
 */
@EventBusSubscriber(modid = "divinity")
public final class PanoptesMark {

    private PanoptesMark() {}

    /**
     * Key of the mark compound in persistent data. Its presence alone counts as marked; it holds
     * Eye, X, Z and Dim.
     */
    public static final String TAG_MARK = "DivinityPanoptesMark";

    /** The gaze holds to here (blocks, horizontal). */
    public static final double LEAVE_RANGE = 176.0;

    /** Ticks between hunts: HUNT_MIN plus up to HUNT_SPREAD. */
    private static final int HUNT_MIN = 2400;
    private static final int HUNT_SPREAD = 2400;
    /** The first hunt comes after HUNT_FIRST_MIN plus up to as much again. */
    private static final int HUNT_FIRST_MIN = 1200;
    /**
     * The hunt is skipped while this many living Watchers are within HUNT_AROUND blocks of the
     * player's bounding box.
     */
    private static final int HUNT_CAP = 3;
    private static final double HUNT_AROUND = 40.0;

    /**
     * Game time of each player's next hunt, keyed by player UUID. This is not saved: logout and
     * unmark drop the entry, and hunt recreates it with a first-window delay.
     */
    private static final Map<UUID, Long> NEXT_HUNT = new ConcurrentHashMap<>();

    // -------------------------------------------------------------- marks -

    public static boolean isMarked(Player player) {
        return player.getPersistentData().contains(TAG_MARK);
    }

    /** The eye behind the mark, or null. */
    @Nullable
    public static UUID markedBy(Player player) {
        CompoundTag tag = player.getPersistentData().getCompound(TAG_MARK);
        // When unmarked, getCompound gives an empty compound, so this returns null.
        return tag.hasUUID("Eye") ? tag.getUUID("Eye") : null;
    }

    /** Horizontal distance to the marking tower; infinity when unmarked. */
    public static double distanceToMarker(Player player) {
        CompoundTag tag = player.getPersistentData().getCompound(TAG_MARK);
        // A missing X yields infinity, so fades treats the mark as out of range.
        if (!tag.contains("X")) return Double.POSITIVE_INFINITY;
        double dx = player.getX() - tag.getDouble("X");
        double dz = player.getZ() - tag.getDouble("Z");
        return Math.sqrt(dx * dx + dz * dz);
    }

    public static void mark(ServerPlayer player, UUID eye, Vec3 tower) {
        // Checked before the tag is overwritten. Re-marking replaces eye and tower, but keeps the
        // running hunt timer and sends the vision with fresh set to false.
        boolean fresh = !isMarked(player);
        CompoundTag tag = new CompoundTag();
        tag.putUUID("Eye", eye);
        tag.putDouble("X", tower.x);
        tag.putDouble("Z", tower.z);
        tag.putString("Dim", player.level().dimension().location().toString());
        player.getPersistentData().put(TAG_MARK, tag);
        PacketDistributor.sendToPlayer(player, new PanoptesVisionPayload(fresh));
        if (fresh) {
            // The first hunt comes 1200 to 2399 ticks after a fresh mark.
            NEXT_HUNT.put(player.getUUID(), player.serverLevel().getGameTime()
                    + HUNT_FIRST_MIN + player.getRandom().nextInt(HUNT_FIRST_MIN));
        }
    }

    public static void unmark(Player player) {
        player.getPersistentData().remove(TAG_MARK);
        NEXT_HUNT.remove(player.getUUID());
    }

    /** Clears the mark from every online player this eye was watching. */
    public static void unmarkAll(ServerLevel level, UUID eye) {
        // Only online players are checked. An offline player's mark is judged by fades on their
        // next checked tick.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (eye.equals(markedBy(player))) unmark(player);
        }
    }

    // --------------------------------------------------------- lifecycle -

    @SubscribeEvent
    public static void onClone(PlayerEvent.Clone event) {
        // Carry the mark over to the new player entity.
        CompoundTag old = event.getOriginal().getPersistentData();
        // The compound is copied so the old and new entities do not share one tag. The hunt timer
        // is keyed by UUID and needs no carrying over.
        if (old.contains(TAG_MARK)) {
            event.getEntity().getPersistentData().put(TAG_MARK,
                    old.getCompound(TAG_MARK).copy());
        }
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Only the hunt timer is dropped; the mark stays in persistent data.
        NEXT_HUNT.remove(event.getEntity().getUUID());
    }

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        // The mark is checked once every 20 ticks.
        if (player.tickCount % 20 != 0) return;
        CompoundTag data = player.getPersistentData();
        if (!data.contains(TAG_MARK)) return;

        // The eye closes itself the moment the mark stops making sense.
        if (fades(level, player)) { unmark(player); return; }

        // fades runs before these checks, so creative, spectator and dead players still lose a
        // stale mark; they are only spared the hunt.
        if (!player.isAlive() || player.isCreative() || player.isSpectator()) return;
        if (AscensionState.getStage(player) == AscensionStage.TRUE_DEITY) return;

        hunt(level, player);
    }

    private static boolean fades(ServerLevel level, ServerPlayer player) {
        CompoundTag tag = player.getPersistentData().getCompound(TAG_MARK);
        if (!tag.hasUUID("Eye")) return true;
        // The dimension is compared as the stored id string, so any dimension change ends the
        // mark.
        if (!level.dimension().location().toString().equals(tag.getString("Dim"))) return true;
        if (distanceToMarker(player) > LEAVE_RANGE) return true;

        // While the eye's chunk is not loaded the mark holds; only a loaded
        // chunk without a living eye ends it.
        ChunkPos chunk = new ChunkPos(BlockPos.containing(
                tag.getDouble("X"), 0, tag.getDouble("Z")));
        // The chunk comes from the stored tower X/Z. The eye is looked up by UUID in this level
        // only; null or a non-eye entity also ends the mark.
        if (level.areEntitiesLoaded(chunk.toLong())) {
            Entity eye = level.getEntity(tag.getUUID("Eye"));
            return !(eye instanceof PanoptesEyeEntity) || !eye.isAlive();
        }
        return false;
    }

    /**
     * The blink. Once the hunt window has passed, a Watcher unfolds near the
     * player, unless too many are already around.
     */
    private static void hunt(ServerLevel level, ServerPlayer player) {
        if (level.getDifficulty() == Difficulty.PEACEFUL) return;
        if (!level.dimension().equals(AbyssDimensions.THE_ABYSS)) return;
        long now = level.getGameTime();
        Long next = NEXT_HUNT.get(player.getUUID());
        // After a relog or restart the map has no entry, so the wait starts over rather than
        // hunting at once.
        if (next == null) {
            // No timer yet (e.g. after relogging): start with the first window.
            NEXT_HUNT.put(player.getUUID(), now + HUNT_FIRST_MIN
                    + level.random.nextInt(HUNT_FIRST_MIN));
            return;
        }
        if (now < next) return;

        int crowd = level.getEntitiesOfClass(AbyssWatcherEntity.class,
                player.getBoundingBox().inflate(HUNT_AROUND), Entity::isAlive).size();
        // At the cap, the hunt is checked again in 600 ticks.
        if (crowd >= HUNT_CAP) {
            NEXT_HUNT.put(player.getUUID(), now + 600);
            return;
        }
        // A spawned Watcher sets the next hunt 2400 to 4799 ticks away; a failed one retries in
        // 200.
        AbyssWatcherEntity watcher = AbyssWatcherEntity.unfoldNear(level, player, 10.0, 18.0);
        // If no Watcher could unfold, retry sooner.
        NEXT_HUNT.put(player.getUUID(), now + (watcher == null
                ? 200L : HUNT_MIN + level.random.nextInt(HUNT_SPREAD)));
    }
}
