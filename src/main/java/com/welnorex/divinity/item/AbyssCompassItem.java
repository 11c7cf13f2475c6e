package com.welnorex.divinity.item;

import com.welnorex.divinity.registry.ModItems;
import com.welnorex.divinity.worldgen.AbyssDimensions;
import com.welnorex.divinity.worldgen.BelowGatewayLocator;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.Structure;

/**
 * The Abyss's finders: the {@link Target#CASTLE Castle Compass} points at the nearest
 * castle and the {@link Target#OUBLIETTE Oubliette Compass} at the Oubliette.
 *
 * <p>When held in the Abyss while not yet pointing anywhere, the compass searches for
 * its target and stores it as a fixed {@link LodestoneTracker} aim. A pointing compass
 * glows.</p>
 */
public final class AbyssCompassItem extends Item {

    /** The structure this compass finds. */
    public enum Target { CASTLE, OUBLIETTE }

    /** Both castle pieces share this tag, so one search answers for them. */
    private static final TagKey<Structure> CASTLES =
            TagKey.create(Registries.STRUCTURE,
                    ResourceLocation.fromNamespaceAndPath("divinity", "castle_compass_targets"));

    /** Search radius, in chunks, for the nearest castle. */
    private static final int SEARCH_RADIUS_CHUNKS = 16;

    private final Target target;

    public AbyssCompassItem(Target target, Properties properties) {
        super(properties);
        this.target = target;
    }

    public Target target() {
        return target;
    }

    /** The global position this compass currently tracks, if any. */
    public static Optional<GlobalPos> pointsTo(ItemStack stack) {
        // A stack without the tracker component points nowhere.
        var tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        return tracker == null ? Optional.empty() : tracker.target();
    }

    /** A tracking compass shines. */
    @Override
    public boolean isFoil(ItemStack stack) {
        // The glint shows as soon as a tracker holds a target.
        return pointsTo(stack).isPresent() || super.isFoil(stack);
    }

    /** When to search again, per player, after a fruitless try. */
    private static final Map<UUID, Long> NEXT_SEARCH = new HashMap<>();

    /** Ticks between attempts, so a search does not run every tick. */
    private static final int CHECK_TICKS = 20;

    /** How long to let a player wait before trying again after a miss. */
    private static final int FAILED_SEARCH_PAUSE = 600;

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // Setting the tracker changes the stack's components; re-equipping only on slot or item
        // change keeps the held compass from bobbing when it is aimed.
        return slotChanged || !oldStack.is(newStack.getItem());
    }

    /**
     * In the Abyss, a held compass that as yet points nowhere searches for its target
     * once and keeps that aim wherever it then goes.
     */
    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only the server side with a server player ever searches, so the aim is decided once and
        // reaches the client through the stack's components.
        if (!(level instanceof ServerLevel server) || !(entity instanceof ServerPlayer player)) {
            return;
        }
        // Outside the Abyss nothing happens, and a compass that already points never searches
        // again, even after leaving the Abyss.
        if (!server.dimension().equals(AbyssDimensions.THE_ABYSS) || pointsTo(stack).isPresent()) {
            return;
        }
        // Only a compass in hand looks — and not every tick, since a search is
        // no cheap thing to ask the world of.
        if (!(selected || player.getOffhandItem() == stack)
                || (server.getGameTime() + player.getId()) % CHECK_TICKS != 0) {
            // Adding the entity id spreads players over different ticks; with CHECK_TICKS 20, a
            // player with id 7 checks only when game time mod 20 is 13.
            return;
        }

        // A recent miss waits out a pause rather than searching again and again.
        long now = server.getGameTime();
        // A player with no entry may search at once.
        long nextTry = NEXT_SEARCH.getOrDefault(player.getUUID(), 0L);
        // A wait more than one pause ahead is ignored, so a game time that jumped backwards cannot
        // hold searching off indefinitely.
        if (now < nextTry && (nextTry - now) <= FAILED_SEARCH_PAUSE) {
            return;
        }

        BlockPos found = locate(server, player);
        if (found == null) {
            // Only a castle search can miss, because the Oubliette branch of locate always builds
            // a position; a miss waits 600 ticks, about 30 seconds at 20 ticks per second.
            NEXT_SEARCH.put(player.getUUID(), now + FAILED_SEARCH_PAUSE);
            return;
        }
        // A hit clears the pause so the map entry does not linger.
        NEXT_SEARCH.remove(player.getUUID());

        // With tracking off, the aim does not depend on a lodestone block standing at the target.
        stack.set(DataComponents.LODESTONE_TRACKER,
                new LodestoneTracker(Optional.of(GlobalPos.of(server.dimension(), found)), false));
        // Signal the player with the colour of the compass's target.
        CompassSignal.turned(player, stack,
                target == Target.CASTLE ? 14732543 : 9234175);
    }

    /**
     * Creates a compass of the given kind, already aimed at its target as seen from
     * {@code from} if one is found.
     */
    public static ItemStack settled(ServerLevel level, BlockPos from, Target target) {
        ItemStack stack = new ItemStack(target == Target.CASTLE
                ? ModItems.CASTLE_COMPASS.get() : ModItems.OUBLIETTE_COMPASS.get());
        // If no castle lies within the search radius, the compass is returned without an aim.
        BlockPos found = locate(level, from, target);
        if (found != null) {
            stack.set(DataComponents.LODESTONE_TRACKER,
                    new LodestoneTracker(Optional.of(GlobalPos.of(level.dimension(), found)), false));
        }
        return stack;
    }

    /** Nearest castle, or the Oubliette position — whichever this compass seeks. */
    private BlockPos locate(ServerLevel level, Player player) {
        return locate(level, player.blockPosition(), target);
    }

    private static BlockPos locate(ServerLevel level, BlockPos from, Target target) {
        return switch (target) {
            // Null when no tagged castle lies within SEARCH_RADIUS_CHUNKS of the start.
            case CASTLE -> level.findNearestMapStructure(CASTLES, from, SEARCH_RADIUS_CHUNKS, false);
            case OUBLIETTE -> {
                ChunkPos chunk = BelowGatewayLocator.locate(level);
                // The chunk's middle block, for example chunk x 3 gives block x 56, at the fixed
                // height 760.
                yield new BlockPos(chunk.getMiddleBlockX(), 760, chunk.getMiddleBlockZ());
            }
        };
    }
}
