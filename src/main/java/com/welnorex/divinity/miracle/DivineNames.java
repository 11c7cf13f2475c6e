package com.welnorex.divinity.miracle;

import com.welnorex.divinity.ascension.AscensionAnnouncer;
import com.welnorex.divinity.ascension.AscensionStage;
import com.welnorex.divinity.ascension.AscensionState;
import com.welnorex.divinity.ascension.Twilight;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.scores.PlayerTeam;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Recolors god's name tags by stage so you can tell your god from a mortal
 * across the room; the true deity shows dark gray during twilight.
 */
@EventBusSubscriber(modid = "divinity")
public final class DivineNames {

    /**
     * Never instantiated; every member is static and reached through event subscriptions.
     */
    private DivineNames() {}

    /** The god's tag colour, or null for mortals. */
    public static ChatFormatting colour(Player player) {
        var stage = AscensionState.getStage(player);
        // A null colour tells every caller to leave the name exactly as it is.
        if (stage == AscensionStage.MORTAL) return null;
        if (stage == AscensionStage.TRUE_DEITY && Twilight.isActive(player))
            return ChatFormatting.DARK_GRAY;
        return AscensionAnnouncer.colour(stage);
    }

    @SubscribeEvent
    public static void onName(PlayerEvent.NameFormat event) {
        var colour = colour(event.getEntity());
        if (colour != null)
            event.setDisplayname(event.getDisplayname().copy().withStyle(colour));
    }

    @SubscribeEvent
    public static void onTabName(PlayerEvent.TabListNameFormat event) {
        var colour = colour(event.getEntity());
        if (colour == null) return;
        // An earlier handler may have left no tab name, so fall back to the plain player name.
        Component base = event.getDisplayName() != null
                ? event.getDisplayName() : event.getEntity().getName();
        // The tab list normally carries team prefixes and suffixes.
        // Recolouring must not throw those away.
        PlayerTeam team = event.getEntity().getTeam() instanceof PlayerTeam pt ? pt : null;
        // withStyle needs a mutable component, hence the copy of base.
        MutableComponent coloured = base.copy().withStyle(colour);
        event.setDisplayName(team == null ? coloured : Component.empty()
                .append(team.getPlayerPrefix())
                .append(coloured)
                .append(team.getPlayerSuffix()));
    }

    // Tab rows and display names are only resent on refresh.
    private static final Map<Player, ChatFormatting> SHOWN_SERVER = new WeakHashMap<>();
    /**
     * Client and integrated server run in one JVM, so each side needs its own map. Weak keys let
     * departed players drop out.
     */
    private static final Map<Player, ChatFormatting> SHOWN_CLIENT = new WeakHashMap<>();

    /** Re-renders the name only when the colour actually changed, checked
     *  every ten ticks. */
    @SubscribeEvent
    public static void onTick(PlayerTickEvent.Post event) {
        var player = event.getEntity();
        // Colour changes show up to ten ticks late.
        if (player.tickCount % 10 != 0) return;
        var colour = colour(player);
        var seen = (player.level().isClientSide() ? SHOWN_CLIENT : SHOWN_SERVER);
        // Mortals map to null, so containsKey separates "already shown as mortal" from "never
        // shown".
        if (seen.containsKey(player) && seen.get(player) == colour) return;
        seen.put(player, colour);
        player.refreshDisplayName();
        // Only the server sends tab list rows.
        if (player instanceof ServerPlayer server)
            server.refreshTabListName();
    }
}
