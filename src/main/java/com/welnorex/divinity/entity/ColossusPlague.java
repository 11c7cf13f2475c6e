package com.welnorex.divinity.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * La pourriture du Colosseux, qui se transmet de joueur en joueur.
 * <p>
 * Toutes les deux secondes, un joueur infecté donne faim, faiblesse et nausée aux joueurs proches
 * non encore infectés, et les infecte jusqu'à la même échéance que lui.
 */
public final class ColossusPlague {

    /** Distance de contagion. */
    public static final double NEAR = 6.0D;

    /** Les joueurs infectés, et jusqu'à quand (en temps du monde). */
    private static final Map<UUID, Long> UNTIL = new HashMap<>();

    /**
     * The infection table is static and keyed by UUID, so one map covers every level.
     */
    private ColossusPlague() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(ColossusPlague::onTick);
        // Logging out drops the entry, so an infection never survives a reconnect.
        NeoForge.EVENT_BUS.addListener((PlayerEvent.PlayerLoggedOutEvent event) ->
            UNTIL.remove(event.getEntity().getUUID()));
    }

    /** Infecte {@code player} pour {@code ticks} ticks ; l'échéance la plus lointaine l'emporte. */
    public static void infect(ServerPlayer player, int ticks) {
        // Keeping the later end time means a shorter reinfection cannot cut one short. With an end
        // of 1000, time 900 and 50 ticks, 950 loses and 1000 stays.
        UNTIL.merge(player.getUUID(), player.level().getGameTime() + ticks, Math::max);
    }

    private static void onTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        // Spreads every 40 ticks of the player's own tickCount, so players do not spread in step.
        if (player.tickCount % 40 != 0) {
            return;
        }
        Long until = UNTIL.get(player.getUUID());
        if (until == null) {
            return;
        }
        long now = player.level().getGameTime();
        // An expired infection or a dead carrier removes the entry and spreads nothing.
        if (now >= until || !player.isAlive()) {
            UNTIL.remove(player.getUUID());
            return;
        }
        // Remaining ticks cap the effects: with 100 left, hunger and weakness last 100 while
        // nausea stays at 120.
        int left = (int) (until - now);
        for (Player other : player.level().getEntitiesOfClass(Player.class,
            player.getBoundingBox().inflate(NEAR),
            p -> p != player && p.isAlive() && !p.isCreative() && !p.isSpectator())) {
            // Déjà infecté : rien à transmettre.
            if (UNTIL.containsKey(other.getUUID())) {
                continue;
            }
            other.addEffect(new MobEffectInstance(MobEffects.HUNGER, Math.min(left, 300), 2));
            other.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, Math.min(left, 240), 1));
            other.addEffect(new MobEffectInstance(MobEffects.CONFUSION, 120, 0));
            if (other instanceof ServerPlayer sp) {
                // The new carrier gets the source's end time rather than a fresh duration, so a
                // chain never outlasts its origin. Non-server players get the effects but no
                // entry.
                UNTIL.put(sp.getUUID(), until);
            }
        }
    }

}
