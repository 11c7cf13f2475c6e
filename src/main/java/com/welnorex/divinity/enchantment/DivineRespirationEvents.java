/*
 * Keeps a wearer of a Divine Respiration helmet from running out of air. After each player tick
 * the player's air is topped back up to its maximum. For any living entity, the drown event is
 * cancelled at highest priority with air refilled, so drowning stops before lower-priority
 * listeners run. Both paths share getHelmetLevel.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDrownEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public final class DivineRespirationEvents {
    private DivineRespirationEvents() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener(DivineRespirationEvents::onPlayerTickPost);
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DivineRespirationEvents::onLivingDrown);
    }

    private static void onPlayerTickPost(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        int maxAir = player.getMaxAirSupply();
        // Returning when air is already full means setAirSupply is only called when there is
        // something to refill.
        if (player.getAirSupply() >= maxAir) {
            return;
        }
        if (getHelmetLevel(player) <= 0) {
            return;
        }
        player.setAirSupply(maxAir);
    }

    private static void onLivingDrown(LivingDrownEvent event) {
        LivingEntity wearer = event.getEntity();
        if (getHelmetLevel(wearer) <= 0) {
            return;
        }
        wearer.setAirSupply(wearer.getMaxAirSupply());
        event.setCanceled(true);
    }

    /**
     * Any level above zero counts; an empty head slot returns 0 before the enchantment registry is
     * consulted.
     */
    public static int getHelmetLevel(LivingEntity wearer) {
        ItemStack helmet = wearer.getItemBySlot(EquipmentSlot.HEAD);
        if (helmet.isEmpty()) {
            return 0;
        }
        Registry<Enchantment> enchantments = wearer.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divineRespiration = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_RESPIRATION);
        return helmet.getEnchantmentLevel(divineRespiration);
    }
}
