package com.welnorex.divinity.entity;

import com.welnorex.divinity.registry.ModBlocks;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.block.Block;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Primes ancient TNT blocks near a lightning strike. Bolts are recorded when they join the level
 * and handled at the end of the server tick: every loaded ancient TNT block in the scan box around
 * the strike is removed and replaced by a {@link PrimedAncientTnt}.
 */
@EventBusSubscriber(modid = "divinity")
public final class AncientTntEvents {
    /** Blocks scanned below the strike. */
    private static final int DOWN = 3;
    /** Blocks scanned to each side of the strike. */
    private static final int ACROSS = 2;
    /** Blocks scanned above the strike. */
    private static final int UP = 1;

    /** Bolts seen this tick, handled when the tick ends. */
    private static final List<Strike> STRUCK = new ArrayList<>();
    /**
     * Reflective handle to the bolt's visual-only flag, looked up once. A null here after
     * fieldSought means the lookup failed.
     */
    private static @Nullable Field visualOnlyField;
    private static boolean fieldSought;

    private AncientTntEvents() {
    }

    /** One recorded strike: the level, the struck position and the player who caused it, if any. */
    private record Strike(ServerLevel level, BlockPos at, @Nullable ServerPlayer cause) {
    }

    /**
     * Record a newly spawned bolt that can do damage. Cancelled joins, bolts loaded from disk and
     * visual-only bolts are ignored.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onJoin(EntityJoinLevelEvent event) {
        // Runs at LOWEST priority so that cancellations by other handlers are seen before the bolt
        // is recorded.
        if (event.isCanceled()
            || !(event.getEntity() instanceof LightningBolt bolt)
            || !(event.getLevel() instanceof ServerLevel level)
            || event.loadedFromDisk()
            || visualOnly(bolt)) {
            return;
        }
        STRUCK.add(new Strike(level, bolt.blockPosition(), bolt.getCause()));
    }

    /** Prime every ancient TNT block around the strikes recorded this tick. */
    @SubscribeEvent
    public static void onTick(ServerTickEvent.Post event) {
        if (STRUCK.isEmpty()) {
            return;
        }
        // Works on a copy and clears the list first. Strikes recorded while this batch runs then
        // wait for the next tick instead of joining the list being iterated.
        List<Strike> struck = new ArrayList<>(STRUCK);
        STRUCK.clear();

        Block tnt = ModBlocks.ANCIENT_TNT.get();
        for (Strike strike : struck) {
            ServerLevel level = strike.level();
            // A strike recorded in another server's level is dropped, not handled by this one.
            if (level.getServer() != event.getServer()) {
                continue;
            }
            BlockPos at = strike.at();
            // The box is 5 by 5 across and runs from 3 below to 1 above the strike, giving 125
            // positions per strike.
            for (BlockPos pos : BlockPos.betweenClosed(
                at.offset(-ACROSS, -DOWN, -ACROSS),
                at.offset(ACROSS, UP, ACROSS)
            )) {
                // Skip unloaded positions so the scan never loads chunks.
                if (!level.isLoaded(pos) || !level.getBlockState(pos).is(tnt)) {
                    continue;
                }
                // betweenClosed reuses one mutable position, so a fixed copy is taken before it is
                // handed on.
                BlockPos here = pos.immutable();
                // The block is removed before the primed entity is created, so the two never exist
                // at once.
                level.removeBlock(here, false);
                PrimedAncientTnt.prime(level, here, strike.cause(), 900, true);
            }
        }
    }

    /** Pending strikes don't carry over to another server. */
    @SubscribeEvent
    public static void onStopped(ServerStoppedEvent event) {
        STRUCK.clear();
    }

    private static boolean visualOnly(LightningBolt bolt) {
        // The lookup runs only once. A failed lookup is remembered as well, so it is never
        // retried.
        if (!fieldSought) {
            fieldSought = true;
            try {
                Field field = LightningBolt.class.getDeclaredField("visualOnly");
                field.setAccessible(true);
                visualOnlyField = field;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                visualOnlyField = null;
            }
        }
        if (visualOnlyField == null) {
            // Unknown whether the bolt can damage, so treat every bolt as visual only.
            return true;
        }
        try {
            return visualOnlyField.getBoolean(bolt);
        } catch (IllegalAccessException | RuntimeException exception) {
            // A failing read counts as visual only, so the bolt is ignored.
            return true;
        }
    }
}
