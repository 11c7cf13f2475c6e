package com.welnorex.divinity.enchantment;

import com.welnorex.divinity.registry.ModEnchantments;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

/**
 * Fire-only armor protection for the chest slot: cancels fire damage and extinguishes the wearer;
 * levels above one also heal from the prevented damage.
 */
public final class DivineFireProtectionEvents {
    /** Each level above one heals this fraction of prevented fire damage. */
    private static final double HEAL_FRACTION_PER_LEVEL_ABOVE_ONE = 0.25;
    /** Minimum gap between passive heals while on fire (ticks). */
    private static final long HEAL_COOLDOWN_TICKS = 10L;
    /**
     * Keyed weakly by entity so stamps for entities no longer referenced elsewhere can be dropped;
     * each value is the game time of that wearer's last heal.
     */
    private static final Map<LivingEntity, Long> LAST_HEAL = new WeakHashMap<>();

    private DivineFireProtectionEvents() {}

    public static void register() {
        // Highest priority so the cancel lands before normal-priority listeners handle this
        // damage.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DivineFireProtectionEvents::onIncomingDamage);
        // Extinguish burning wearers at the end of each player tick.
        NeoForge.EVENT_BUS.addListener(DivineFireProtectionEvents::onPlayerTickPost);
    }

    private static void onIncomingDamage(LivingIncomingDamageEvent event) {
        LivingEntity wearer = event.getEntity();
        if (!isFireDamage(event.getSource())) {
            return;
        }
        int level = getChestLevel(wearer);
        if (level <= 0) {
            return;
        }

        // Divine Piercing hits are not cancelled.
        if (DivinePiercingEvents.isDivinePiercingHit(wearer, event.getSource())) {
            return;
        }

        // Extinguish immediately, heal from the prevented damage on a cooldown, then cancel the fire damage.
        extinguish(wearer);
        // Level one and cooldown misses still fall through to the cancel below, so prevention
        // never depends on the heal.
        if (level > 1 && event.getOriginalAmount() > 0f && readyToHeal(wearer)) {
            float before = wearer.getHealth();
            healFromPreventedFireDamage(wearer, event.getOriginalAmount(), level);
            if (wearer.level() instanceof ServerLevel srv) {
                // Passes the actual health gained, which can be less than requested, or zero,
                // because health is capped at max health.
                DivineEnchantFx.fireAbsorb(srv, wearer, wearer.getHealth() - before);
            }
        }
        event.setCanceled(true);
    }

    /**
     * {@code true} if the passive fire heal should apply (wearer not on cooldown), updating the cooldown stamp.
     */
    private static boolean readyToHeal(LivingEntity wearer) {
        long now = wearer.level().getGameTime();
        Long last = LAST_HEAL.get(wearer);
        // A stamp later than the current time, for example after moving to a level with a
        // different clock, counts as stale and allows a heal. With last = 100, now = 105 is
        // blocked and now = 110 is allowed.
        if (last != null && now - last < HEAL_COOLDOWN_TICKS && now >= last) {
            return false;
        }
        LAST_HEAL.put(wearer, now);
        return true;
    }

    private static void onPlayerTickPost(PlayerTickEvent.Post event) {
        Player player = event.getEntity();
        // Returns only when no burn indicator holds. Lava is checked because standing in it keeps
        // re-igniting the player.
        if (!player.isOnFire() && player.getRemainingFireTicks() <= 0 && !player.isInLava()) {
            return;
        }
        if (getChestLevel(player) <= 0) {
            return;
        }
        extinguish(player);
    }

    public static int getChestLevel(LivingEntity wearer) {
        ItemStack chest = wearer.getItemBySlot(EquipmentSlot.CHEST);
        if (chest.isEmpty()) {
            return 0;
        }
        Registry<Enchantment> enchantments = wearer.level().registryAccess().registryOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> divineFireProtection = enchantments.getHolderOrThrow(ModEnchantments.DIVINE_FIRE_PROTECTION);
        return chest.getEnchantmentLevel(divineFireProtection);
    }

    private static void extinguish(LivingEntity entity) {
        entity.clearFire();
        entity.setRemainingFireTicks(0);
    }

    private static void healFromPreventedFireDamage(LivingEntity wearer, float originalDamage, int level) {
        // Only levels above one add a passive heal; level one is prevention only.
        long levelsAboveOne = (long) level - 1L;
        if (levelsAboveOne <= 0L) {
            return;
        }
        // For 8 prevented damage at level 3: 8 * 0.25 * 2 = 4 health.
        double heal = originalDamage * HEAL_FRACTION_PER_LEVEL_ABOVE_ONE * levelsAboveOne;
        // Written negated so a NaN result also returns.
        if (!(heal > 0.0)) {
            return;
        }
        // Clamp to Float.MAX_VALUE before narrowing to float.
        float healAmount = (heal >= Float.MAX_VALUE) ? Float.MAX_VALUE : (float) heal;
        wearer.heal(healAmount);
    }

    private static boolean isFireDamage(DamageSource source) {
        // The tag check is backed by explicit types so these still count as fire if a datapack
        // drops them from the tag.
        return source.is(DamageTypeTags.IS_FIRE)
                || source.is(DamageTypes.IN_FIRE)
                || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.LAVA)
                || source.is(DamageTypes.HOT_FLOOR)
                || source.is(DamageTypes.CAMPFIRE)
                || source.is(DamageTypes.FIREBALL)
                || source.is(DamageTypes.UNATTRIBUTED_FIREBALL);
    }
}
