package com.welnorex.divinity.item;

import com.welnorex.divinity.worldgen.EndVaults;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/**
 * The End treasure compass: in The End it lodestones to the nearest
 * unplundered End vault and lets go of a target once that vault is plundered.
 *
 * <p>Every two seconds a compass held in the main or off hand of a player in
 * The End searches for a new target when it has none. A short search runs
 * first; a wider one runs only if that finds nothing. Failed searches pause
 * further searching for that player for a while.
 */
public final class EndTreasureCompassItem extends Item {

    // The near search covers AUTO_RINGS with AUTO_CHECKS; the far search,
    // tried only when the near one fails, covers SEARCH_RINGS with SEARCH_CHECKS.
    private static final int SEARCH_RINGS = 8;
    private static final int SEARCH_CHECKS = 64;
    private static final int AUTO_RINGS = 3;
    private static final int AUTO_CHECKS = 16;
    /**
     * 40 ticks is two seconds at 20 ticks per second.
     */
    private static final int CHECK_TICKS = 40;
    private static final int FAILED_SEARCH_PAUSE = 600;
    /**
     * Keyed by player, not by stack, so every compass a player carries shares one pause. Entries
     * are kept across worlds while the game runs.
     */
    private static final Map<UUID, Long> NEXT_SEARCH = new HashMap<>();
    private static final Map<UUID, Long> NEXT_FAR_SEARCH = new HashMap<>();
    private static final int FAILED_FAR_SEARCH_PAUSE = 6000;

    public EndTreasureCompassItem(Properties properties) {
        super(properties);
    }

    /** The vault this compass points to, if it has one. */
    public static Optional<GlobalPos> pointsTo(ItemStack stack) {
        LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        return tracker == null ? Optional.empty() : tracker.target();
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (!(level instanceof ServerLevel levelServer) || !(entity instanceof ServerPlayer player)) return;
        if (!level.dimension().equals(Level.END)) return;
        // Adding the entity id spreads players over different ticks, so they do not all search on
        // the same one.
        if ((level.getGameTime() + player.getId()) % CHECK_TICKS != 0) return;
        // The off hand is compared by identity, so only this very stack counts as held there.
        boolean held = selected || player.getOffhandItem() == stack;

        Optional<GlobalPos> target = pointsTo(stack);
        // A target in another dimension counts as no target and gets overwritten by the next
        // search.
        if (target.isPresent() && target.get().dimension().equals(Level.END)) {
            BlockPos at = target.get().pos();
            ChunkPos chunk = new ChunkPos(at);
            EndVaults vaults = EndVaults.get(levelServer.getServer());
            // Not plundered yet: keep pointing at it.
            if (!vaults.isPlundered(chunk)) return;
            // Plundered: drop the target. A held compass looks for the next one.
            stack.remove(DataComponents.LODESTONE_TRACKER);
            if (held && mayAutoSeek(player, levelServer)) seekNearThenFar(stack, levelServer, player);
            return;
        }

        if (held && mayAutoSeek(player, levelServer)) seekNearThenFar(stack, levelServer, player);
    }

    private static void seekNearThenFar(ItemStack stack, ServerLevel level, ServerPlayer player) {
        if (seek(stack, level, player, AUTO_RINGS, AUTO_CHECKS)) return;
        long now = level.getGameTime();
        Long next = NEXT_FAR_SEARCH.get(player.getUUID());
        // A wait of more than one pause is ignored. This covers game time having moved backwards
        // since the entry was stored, so a player is never blocked for longer than the pause.
        if (next != null && now < next && next - now <= FAILED_FAR_SEARCH_PAUSE) return;
        // A failed near search has already set the short pause. A successful far search clears it
        // again inside seek.
        if (seek(stack, level, player, SEARCH_RINGS, SEARCH_CHECKS)) {
            NEXT_FAR_SEARCH.remove(player.getUUID());
        } else {
            NEXT_FAR_SEARCH.put(player.getUUID(), now + FAILED_FAR_SEARCH_PAUSE);
        }
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Stack changes alone, such as the target being set or removed, never replay the equip
        // animation.
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    private static boolean mayAutoSeek(Player player, ServerLevel level) {
        Long next = NEXT_SEARCH.get(player.getUUID());
        long now = level.getGameTime();
        // The same rule applies here: a stored time more than one pause ahead is treated as stale.
        return next == null || now >= next || next - now > FAILED_SEARCH_PAUSE;
    }

    private static boolean seek(ItemStack stack, ServerLevel level, ServerPlayer player, int rings, int checks) {
        Optional<BlockPos> found = EndVaults.nearestUnplundered(level, player.blockPosition(), rings, checks);
        if (found.isEmpty()) {
            NEXT_SEARCH.put(player.getUUID(), level.getGameTime() + FAILED_SEARCH_PAUSE);
            return false;
        }
        NEXT_SEARCH.remove(player.getUUID());
        // tracked=false keeps the target even though no lodestone block exists there.
        stack.set(DataComponents.LODESTONE_TRACKER,
                new LodestoneTracker(Optional.of(GlobalPos.of(Level.END, found.get())), false));
        CompassSignal.turned(player, stack, 0xFFD173);
        return true;
    }
}
