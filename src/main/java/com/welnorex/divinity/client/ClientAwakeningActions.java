package com.welnorex.divinity.client;

import com.welnorex.divinity.amplification.AncientAwakeningAttributes;
import com.welnorex.divinity.registry.ModAttachments;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ComputeFovModifierEvent;

/**
 * Client timing of the Awakening's action value: the value is read from the synced
 * {@code AWAKENING_ACTION} attachment, and each change restarts a client-side clock whose elapsed
 * time drives a pose. The laser has its own clock, driven by the laser-active attachment.
 */
@EventBusSubscriber(modid = "divinity", value = Dist.CLIENT)
public final class ClientAwakeningActions {
    /**
     * Lengths in ticks of the timed one-shot actions: burst (2), hurl (6) and throw (5).
     */
    public static final int BURST_TICKS = 14;
    public static final int HURL_TICKS = 12;
    public static final int THROW_TICKS = 10;

    /** {@code value} = action; {@code startTick} = when it began (the windup reads from here). */
    private record Seen(int value, long startTick) {
    }

    private static final Map<Integer, Seen> SEEN = new HashMap<>();
    /** Separate clock for the laser, keyed by player id. */
    private static final Map<Integer, Seen> LASER = new HashMap<>();

    private ClientAwakeningActions() {
    }

    private static Seen seen(Player player) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Without a level a throwaway value is returned and nothing is stored.
            return new Seen(0, 0);
        }
        int value = player.getData(ModAttachments.AWAKENING_ACTION.get());
        Seen seen = SEEN.get(player.getId());
        if (seen == null) {
            // First sighting: the timed one-shot actions (2, 5, 6) count as already finished, so
            // meeting a player mid-action doesn't replay them.
            int action = value & 0xf;
            boolean oneShot = action == 2 || action == 6 || action == 5;
            // 1000 exceeds every timed length (at most 14), so action() reports these as 0
            // straight away.
            seen = new Seen(value, level.getGameTime() - (oneShot ? 1000 : 0));
            SEEN.put(player.getId(), seen);
        } else if (seen.value != value) {
            // New action value: restart the phase clock from the client's own clock.
            seen = new Seen(value, level.getGameTime());
            SEEN.put(player.getId(), seen);
        }
        return seen;
    }

    /** Ticks the laser has been active; 0 when it isn't. */
    public static float laserElapsed(Player player, float partialTick) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null || !laser(player)) {
            return 0;
        }
        Seen seen = LASER.get(player.getId());
        if (seen == null || seen.value == 0) {
            // Start (or restart, off-then-on) the beam clock the instant it's seen active.
            seen = new Seen(1, level.getGameTime());
            LASER.put(player.getId(), seen);
        }
        // Clamped to 0 in case the game time is behind the stored start.
        return Math.max(0, level.getGameTime() - seen.startTick + partialTick);
    }

    public static int action(Player player) {
        Seen seen = seen(player);
        int action = seen.value & 0xf;
        // The timed actions end on the client once their own length has passed.
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return 0;
        }
        // The test is inclusive, so a burst reads as active for ages 0 through 14, which is 15
        // ticks.
        long age = level.getGameTime() - seen.startTick;
        return switch (action) {
            case 2 -> age <= BURST_TICKS ? action : 0;
            case 5 -> age <= THROW_TICKS ? action : 0;
            case 6 -> age <= HURL_TICKS ? action : 0;
            // Untimed actions last until the synced value changes.
            default -> action;
        };
    }

    /** Ticks the current action has been playing, from the client's own clock. */
    public static float elapsed(Player player, float partialTick) {
        Seen seen = seen(player);
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return 0;
        }
        return Math.max(0, level.getGameTime() - seen.startTick + partialTick);
    }

    /** Whether the synced laser-active attachment is set for this player. */
    public static boolean laser(Player player) {
        return player.getData(ModAttachments.DIVINE_AWAKENING_LASER_ACTIVE.get());
    }

    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            // Left the world: drop both timer maps.
            SEEN.clear();
            LASER.clear();
            return;
        }
        for (Player player : level.players()) {
            // Checking every tick starts the clock on the tick the value changes, not when the
            // player is next rendered.
            seen(player); // keep the phase clock current for anyone using it
            if (laser(player)) {
                // Keep the beam clock running; dropping it otherwise makes the next activation
                // restart from zero.
                laserElapsed(player, 0);
            } else {
                LASER.remove(player.getId());
            }
        }
        // Every 200 ticks, entries whose id is no longer a player in this level are dropped, so
        // the maps don't keep departed players.
        if (level.getGameTime() % 200 == 0) {
            SEEN.keySet().removeIf(id -> !(level.getEntity(id) instanceof Player));
            LASER.keySet().removeIf(id -> !(level.getEntity(id) instanceof Player));
        }
    }

    @SubscribeEvent
    public static void onComputeFov(ComputeFovModifierEvent event) {
        Player player = event.getPlayer();
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        float walkSpeed = player.getAbilities().getWalkingSpeed();
        if (speed == null || walkSpeed <= 0) {
            return;
        }
        // Only acts while the charge movement modifier is present.
        AttributeModifier lock = speed.getModifier(AncientAwakeningAttributes.CHARGE_MOVEMENT_ID);
        if (lock == null) {
            return;
        }
        // Cancel the FOV change the charge movement modifier causes, by comparing the speed-based
        // FOV factor with and without it.
        double with = speed.getValue();
        // The modifier is taken off only long enough to read the speed without it, then put
        // straight back.
        speed.removeModifier(lock.id());
        double without = speed.getValue();
        speed.addTransientModifier(lock);
        // FOV factor (speed / walkSpeed + 1) / 2. For example, walkSpeed 0.1, with 0.05 and
        // without 0.1 give 0.75 and 1.0, so the modifier is scaled by 1.0 / 0.75 ≈ 1.33.
        float fWith = (float) ((with / walkSpeed + 1.0) / 2.0);
        float fWithout = (float) ((without / walkSpeed + 1.0) / 2.0);
        // Avoids dividing by a factor at or near zero.
        if (fWith > 0.001f && Float.isFinite(fWithout)) {
            event.setNewFovModifier(event.getNewFovModifier() * fWithout / fWith);
        }
    }
}
