package com.welnorex.divinity.miracle;

import com.welnorex.divinity.amplification.DivineAwakeningAbilities;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.registry.ModAttachments;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.entity.living.LivingConversionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The dispatcher of the miracle bound to the miracle key. The chosen miracle is stored on the
 * player (attachment {@code DIVINE_MIRACLE}), the running one in {@code DIVINE_MIRACLE_ACTIVE};
 * the channeled miracles themselves are handled by {@link HolyLight}.
 */
@EventBusSubscriber(modid = "divinity")
public final class DivineMiracles {
    private DivineMiracles() {}

    /** The miracle chosen by this player — {@code null} when none is chosen or the stage doesn't allow it. */
    public static DivineMiracle chosen(Player player) {
        // The stage is checked on every read: a player who falls below the stage keeps the stored
        // id but has no chosen miracle.
        DivineMiracle miracle = DivineMiracle.byId(player.getData(ModAttachments.DIVINE_MIRACLE.get()));
        if (miracle == null || !miracle.availableTo(AscensionState.getStage(player))) return null;
        return miracle;
    }

    /** The miracle in action — {@code null} when none is running. */
    public static DivineMiracle active(Player player) {
        return DivineMiracle.byId(player.getData(ModAttachments.DIVINE_MIRACLE_ACTIVE.get()));
    }

    /**
     * The choice from the selection menu: binds the miracle only if the player's stage allows it
     * (0 = none), stopping what runs when the choice changes.
     */
    public static void select(ServerPlayer player, int id) {
        DivineMiracle miracle = DivineMiracle.byId(id);
        // 0 is always accepted and clears the choice; unavailable ids are ignored.
        if (id != 0 && (miracle == null || !miracle.availableTo(AscensionState.getStage(player)))) return;
        // Choosing the running miracle again leaves it running.
        if (player.getData(ModAttachments.DIVINE_MIRACLE.get()) != id) {
            stop(player);
            player.setData(ModAttachments.DIVINE_MIRACLE.get(), id);
        }
        // choosing a miracle turns the awakening laser off
        if (id != 0) DivineAwakeningAbilities.setLaserActive(player, false);
    }

    /** Key press or release from the client. Returns whether a chosen miracle took the key. */
    public static boolean onKey(ServerPlayer player, boolean pressed) {
        DivineMiracle miracle = chosen(player);
        // A miracle still running from before is stopped too.
        if (miracle == null) { // unbound, or not available at this stage
            stop(player);
            return false;
        }
        if (!pressed) {
            // A release always ends a running miracle; the key is still reported as taken.
            stop(player);
            return true;
        }
        // Shaping and dead or spectating players take the key without starting anything here.
        if (miracle.channeled() && player.isAlive() && !player.isSpectator()) {
            player.setData(ModAttachments.DIVINE_MIRACLE_ACTIVE.get(), miracle.id());
            HolyLight.begin(player, miracle);
        }
        return true;
    }

    /** Ends the miracle in action, clearing the attachment. */
    public static void stop(ServerPlayer player) {
        DivineMiracle was = active(player);
        if (was != null) {
            // Cleared before end, so a stop reached again from inside end finds nothing running
            // and ends nothing twice.
            player.setData(ModAttachments.DIVINE_MIRACLE_ACTIVE.get(), 0);
            HolyLight.end(player, was);
        }
    }

    /**
     * End of the tick: keeps the miracle in action going while the player is alive, not a
     * spectator, still has it chosen and isn't mortal; otherwise stops it.
     */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) return;
        DivineMiracle was = active(player);
        if (was == null) return;
        // chosen returns null once the stage no longer allows the miracle, which also stops it
        // here.
        if (!player.isAlive() || player.isSpectator() || chosen(player) != was
                || AscensionState.getStage(player) == AscensionStage.MORTAL) {
            stop(player);
            return;
        }
        switch (was) {
            case BLESSING -> HolyLight.bless(player);
            case GRACE_RAY -> HolyLight.ray(player);
            // Only channeled miracles are ever set active, so nothing else reaches this.
            default -> {}
        }
    }

    /** Conversions are passed on to {@link HolyLight}. */
    @SubscribeEvent
    public static void onConverted(LivingConversionEvent.Post event) {
        HolyLight.converted(event.getEntity(), event.getOutcome());
    }

    /** A dimension change stops the miracle in action. */
    @SubscribeEvent
    public static void onChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) stop(player);
    }

    /** Each server level's lights are settled once per level tick. */
    @SubscribeEvent
    public static void onLevelTick(LevelTickEvent.Post event) {
        if (event.getLevel() instanceof ServerLevel level) HolyLight.settle(level);
    }

    /** An entity leaving a server level is forgotten by {@link HolyLight}. */
    @SubscribeEvent
    public static void onLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().isClientSide()) return;
        HolyLight.forget(event.getEntity());
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // The running miracle is stopped before Shaping forgets the player.
            stop(player);
            Shaping.forget(player);
        }
    }

}
