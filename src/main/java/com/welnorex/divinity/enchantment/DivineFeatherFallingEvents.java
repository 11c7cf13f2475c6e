/*
 * Cancels all fall damage for any living entity whose feet slot holds an item with Divine Feather
 * Falling at level 1 or above. The enchantment level is not otherwise used. On the server, falls
 * longer than 3.5 blocks also trigger landing effects. The listener exists only after register is
 * called, and each further call adds another listener.
 */
package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * Boots with Divine Feather Falling at any level cancel all fall damage.
 */
public final class DivineFeatherFallingEvents {
    private DivineFeatherFallingEvents() {
    }

    public static void register() {
        // HIGHEST runs this before lower-priority listeners, which by default are skipped once the
        // event is cancelled.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DivineFeatherFallingEvents::onIncomingDamage);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (!event.getSource().is(DamageTypes.FALL)) {
            return;
        }

        LivingEntity wearer = event.getEntity();
        // Any level of 1 or more gives full immunity; the level does not scale the effect.
        if (getBootLevel(wearer) <= 0) {
            return;
        }

        event.setCanceled(true);

        // Landing effects are only spawned on the server.
        if (wearer.fallDistance > 3.5F && wearer.level() instanceof ServerLevel serverLevel) {
            DivineEnchantFx.divineLanding(serverLevel, wearer, wearer.fallDistance);
        }
    }

    public static int getBootLevel(LivingEntity wearer) {
        ItemStack boots = wearer.getItemBySlot(EquipmentSlot.FEET);
        if (boots.isEmpty()) {
            return 0;
        }
        Registry<Enchantment> enchantments = wearer.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        // getHolderOrThrow throws if the enchantment key is missing from the registry, unlike the
        // Optional lookup in DivineEnchantmentHelper.
        Holder.Reference<Enchantment> divineFeatherFalling = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_FEATHER_FALLING);
        return boots.getEnchantmentLevel(divineFeatherFalling);
    }
}
