package com.welnorex.divinity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.NeoForgeMod;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * The Colossus pins a player to the ground: a transient modifier zeroes the creative-flight
 * attribute until the grounding time passes, the player logs out, or they are freed. Removing
 * the modifier is what restores the ability; the map only records how long it lasts.
 */
public final class ColossusGrounding {

	/**
	 * Fixed id of the flight modifier, used to check for, add and remove this one modifier.
	 */
	private static final ResourceLocation ID =
			ResourceLocation.fromNamespaceAndPath("divinity", "colossus_grounded");

	// player -> game time at which normal flight may return. Kept in memory only.
	private static final Map<UUID, Long> UNTIL = new HashMap<>();

	private ColossusGrounding() {}

	public static void register() {
		NeoForge.EVENT_BUS.addListener(ColossusGrounding::onTick);
		NeoForge.EVENT_BUS.addListener(ColossusGrounding::onLogout);
	}

	/** Grounds {@code player} for {@code ticks} (overlapping calls extend to the latest end). */
	public static void ground(ServerPlayer player, int ticks) {
		long until = player.level().getGameTime() + ticks;
		// A shorter grounding never cuts a longer one short: until 1000, then a call giving 900,
		// keeps 1000.
		UNTIL.merge(player.getUUID(), until, Math::max);

		AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
		// The modifier is added only once; further calls only extend the end time in the map.
		if (flight != null && !flight.hasModifier(ID)) {
			// -1 multiplies the total by zero: the ability reads as false from the moment it lands.
			flight.addTransientModifier(new AttributeModifier(
					ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
		}
		// A pinned player may not keep hovering.
		if (player.getAbilities().flying) {
			player.getAbilities().flying = false;
			player.onUpdateAbilities();
		}
	}

	/** Frees {@code player} immediately, if they are grounded. */
	public static void free(ServerPlayer player) {
		// Only a recorded player is touched, so a player who was never grounded is left alone.
		if (UNTIL.remove(player.getUUID()) != null) clear(player);
	}

	private static void onTick(PlayerTickEvent.Post event) {
		if (!(event.getEntity() instanceof ServerPlayer player)) return;
		Long until = UNTIL.get(player.getUUID());
		if (until == null) return;
		// At exactly the end tick flight is restored. At time 1000 with 142 ticks, that is tick
		// 1142.
		if (player.level().getGameTime() >= until) {
			UNTIL.remove(player.getUUID());
			clear(player);
		}
	}

	private static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
		// Drops the entry so departed players do not stay in the map.
		UNTIL.remove(event.getEntity().getUUID());
		clear(event.getEntity()); // the transient modifier does not survive a logout anyway
	}

	private static void clear(Player player) {
		AttributeInstance flight = player.getAttribute(NeoForgeMod.CREATIVE_FLIGHT);
		if (flight != null) flight.removeModifier(ID);
	}
}
